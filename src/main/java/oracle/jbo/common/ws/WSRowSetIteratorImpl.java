package oracle.jbo.common.ws;

import java.io.Serializable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.ViewObject;

/**
 * A working set's stand-in for a row set iterator, named by its view object, row set and iterator
 * names (the view object alone stands for its default iterator).
 */
public class WSRowSetIteratorImpl implements WSObject, Serializable {
    private static final long serialVersionUID = 1L;

    private final int mId;
    private final String mViewObjectName;
    private final String mRowSetName;
    private final String mIteratorName;

    /**
     * Transient, so it is null after deserialization until resolve binds it again.
     */
    private transient RowSetIterator mRowSetIterator;

    /**
     * @param id the id of this object within its working set.
     * @param voName the name of the view object instance.
     * @param rsName the name of the row set, or null for the view object itself.
     * @param rsiName the name of the iterator of that row set, or null for the row set itself.
     */
    public WSRowSetIteratorImpl(int id, String voName, String rsName, String rsiName) {
        mId = id;
        mViewObjectName = voName;
        mRowSetName = rsName;
        mIteratorName = rsiName;
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the server iterator this object is bound to, or null.
     */
    public RowSetIterator getRowSetIteratorImpl() {
        return mRowSetIterator;
    }

    public Object getImplObject() {
        return mRowSetIterator;
    }

    /**
     * Clears the old binding first, so a failed lookup or a null module leaves null rather than a
     * stale iterator.
     */
    void resolve(ApplicationModule am) {
        mRowSetIterator = null;
        ViewObject vo = (am == null) ? null : am.findViewObject(mViewObjectName);
        // With no row set name the view object itself, as its default iterator, is bound, and any
        // iterator name is not used.
        if (vo == null || mRowSetName == null) {
            mRowSetIterator = vo;
            return;
        }
        RowSet rs = vo.findRowSet(mRowSetName);
        // A missing row set gives null; with no iterator name the row set itself is bound.
        mRowSetIterator = (rs != null && mIteratorName != null) ? rs.findRowSetIterator(mIteratorName) : rs;
    }
}
