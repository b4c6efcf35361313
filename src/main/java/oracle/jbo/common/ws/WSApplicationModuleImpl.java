package oracle.jbo.common.ws;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import oracle.jbo.ApplicationModule;

/**
 * A working set: the client's stand-in for an application module together with the objects it
 * keeps (iterators, view objects, nested working sets), each under its id. The client sends it
 * with a request; the server binds it to its module ({@link #resolve}) and then runs a round:
 * {@link #doInit} picks the active objects (those bound to a live server object), the module
 * sends their state, {@link #doWork} and {@link #doFinish} end the round.
 */
public class WSApplicationModuleImpl implements WSObject, Serializable {
    private static final long serialVersionUID = 1L;

    private final int mId;
    private final String mAMFullName;
    /**
     * The objects travel with the working set and may include the set itself under its own id.
     * That is why the loops skip it.
     */
    private final HashMap mObjects = new HashMap();

    /**
     * The module and round state are not sent. After deserialization they are null until resolve
     * and doInit.
     */
    private transient ApplicationModule mAppModule;
    private transient HashMap mActiveObjects;

    /**
     * @param id the id of this working set.
     * @param amFullName the full name of the application module it stands for, as the root
     *                   module finds it.
     */
    public WSApplicationModuleImpl(int id, String amFullName) {
        mId = id;
        mAMFullName = amFullName;
    }

    public int getId() {
        return mId;
    }

    public String getAMFullName() {
        return mAMFullName;
    }

    /**
     * @return the objects of this working set by id (Integer to {@link WSObject}); the client adds
     *         its objects here.
     */
    public HashMap getObjects() {
        return mObjects;
    }

    /**
     * @return the objects of the running round by id, or null outside a round.
     */
    public HashMap getActiveObjects() {
        return mActiveObjects;
    }

    /**
     * @return the application module this working set is bound to, or null before it is bound.
     */
    public ApplicationModule getApplicationModuleImpl() {
        return mAppModule;
    }

    public Object getImplObject() {
        return mAppModule;
    }

    /**
     * Binds this working set and its objects to the given module: iterators and view objects to
     * the module's, nested working sets to the module's nested modules of their names.
     */
    public void resolve(ApplicationModule am) {
        mAppModule = am;
        Iterator it = mObjects.values().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Skipping itself keeps resolve from recursing without end.
            if (obj == this) {
                continue;
            }
            if (obj instanceof WSRowSetIteratorImpl) {
                ((WSRowSetIteratorImpl)obj).resolve(am);
            } else if (obj instanceof WSViewObjectImpl) {
                ((WSViewObjectImpl)obj).resolve(am);
            } else if (obj instanceof WSApplicationModuleImpl) {
                WSApplicationModuleImpl child = (WSApplicationModuleImpl)obj;
                // A null module unbinds the nested working sets too.
                child.resolve((am == null) ? null : am.findApplicationModule(child.getAMFullName()));
            }
        }
    }

    /**
     * Starts a round: the active objects are those bound to a server object.
     */
    public void doInit() {
        // Each call replaces the active map. Values that are not WSObject, or whose server object
        // is null, stay out of the round.
        mActiveObjects = new HashMap();
        Iterator it = mObjects.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
            Object obj = entry.getValue();
            // The set itself counts as active once it is bound, because its impl object is the
            // module.
            if (obj instanceof WSObject && ((WSObject)obj).getImplObject() != null) {
                mActiveObjects.put(entry.getKey(), obj);
            }
        }
    }

    /**
     * Called once the module has sent the state of the active objects: nested working sets that
     * are active start their own round.
     */
    public void doWork() {
        // Before doInit, or after a full doFinish, there is nothing to do.
        if (mActiveObjects == null) {
            return;
        }
        Iterator it = mActiveObjects.values().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Only nested working sets start a round here. They must have been resolved first, or
            // none of their objects are active.
            if (obj != this && obj instanceof WSApplicationModuleImpl) {
                ((WSApplicationModuleImpl)obj).doInit();
            }
        }
    }

    /**
     * Ends a round.
     * @param dirtyOnly only the changed objects are finished and the round goes on; otherwise the
     *                  round of this working set and of its nested ones ends.
     */
    public void doFinish(boolean dirtyOnly) {
        // With dirtyOnly the round stays open, so the active map is kept for the next step.
        if (dirtyOnly || mActiveObjects == null) {
            return;
        }
        Iterator it = mActiveObjects.values().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            // Nested rounds end before this one drops its map.
            if (obj != this && obj instanceof WSApplicationModuleImpl) {
                ((WSApplicationModuleImpl)obj).doFinish(false);
            }
        }
        // Until the next doInit, later doWork and doFinish calls do nothing.
        mActiveObjects = null;
    }
}
