package oracle.jbo.common.ws;

import java.io.Serializable;

import oracle.jbo.ApplicationModule;

/**
 * A working set's stand-in for a view object instance, named by its instance name.
 */
public class WSViewObjectImpl implements WSObject, Serializable {
    private static final long serialVersionUID = 1L;

    private final int mId;
    private final String mViewObjectName;

    /**
     * Transient, so it is null after deserialization until resolve binds it again.
     */
    private transient Object mViewObject;

    /**
     * @param id the id of this object within its working set.
     * @param voName the name of the view object instance.
     */
    public WSViewObjectImpl(int id, String voName) {
        mId = id;
        mViewObjectName = voName;
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the server view object this one stands for, or null before it is bound.
     */
    public Object getImplObject() {
        return mViewObject;
    }

    /**
     * A null module, or a name the module does not find, leaves the object unbound.
     */
    void resolve(ApplicationModule am) {
        mViewObject = (am == null) ? null : am.findViewObject(mViewObjectName);
    }
}
