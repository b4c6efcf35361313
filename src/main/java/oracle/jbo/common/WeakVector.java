package oracle.jbo.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A list that holds its elements through weak references, so that being listed does not keep
 * an element alive. {@link #elementAt} returns null for an element that has been collected;
 * such entries are dropped when elements are added or removed.
 */
public class WeakVector
{
    /**
     * The list holds WeakReference objects only, never the elements themselves.
     */
    private final ArrayList mRefs;

    public WeakVector()
    {
        this(10);
    }

    public WeakVector(int initialCapacity)
    {
        mRefs = new ArrayList(initialCapacity);
    }

    public synchronized int size()
    {
        return mRefs.size();
    }

    /**
     * @return the element, or null when it has been collected
     */
    public synchronized Object elementAt(int index)
    {
        // The index also counts collected entries not yet purged. Null can come back for any index
        // below size().
        return ((WeakReference)mRefs.get(index)).get();
    }

    public synchronized void addElement(Object obj)
    {
        // Purging first drops collected entries, which shifts the indexes of the elements after
        // them.
        purge();
        mRefs.add(new WeakReference(obj));
    }

    /**
     * Removes the first occurrence of the object (compared with ==).
     *
     * @return true when it was listed
     */
    public synchronized boolean removeElement(Object obj)
    {
        boolean found = false;
        for (int i = 0; i < mRefs.size(); i++)
        {
            // Elements are compared with ==. removeElement(null) removes the first entry that has
            // been collected.
            if (((WeakReference)mRefs.get(i)).get() == obj)
            {
                mRefs.remove(i);
                found = true;
                break;
            }
        }
        purge();
        return found;
    }

    public synchronized boolean contains(Object obj)
    {
        for (int i = 0; i < mRefs.size(); i++)
        {
            // contains(null) is true when some listed element has been collected.
            if (((WeakReference)mRefs.get(i)).get() == obj)
            {
                return true;
            }
        }
        return false;
    }

    public synchronized void removeAllElements()
    {
        mRefs.clear();
    }

    private void purge()
    {
        // The loop walks backward so that a removal does not shift entries still to be checked.
        for (int i = mRefs.size() - 1; i >= 0; i--)
        {
            if (((WeakReference)mRefs.get(i)).get() == null)
            {
                mRefs.remove(i);
            }
        }
    }
}
