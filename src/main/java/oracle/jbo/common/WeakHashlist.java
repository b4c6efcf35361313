package oracle.jbo.common;

import java.util.Enumeration;

/**
 * A table of weakly held values by key (see {@link WeakHashtable}) that also hands out a copy
 * of its values as a {@link WeakVector}; callers pair every {@link #getList()} with a
 * {@link #doneList()}.
 */
public class WeakHashlist
{
    /**
     * Every access goes through this object's lock, on top of the table's own.
     */
    private final WeakHashtable mTable;

    public WeakHashlist(int initialCapacity)
    {
        mTable = new WeakHashtable(initialCapacity);
    }

    public synchronized Object put(Object key, Object value)
    {
        return mTable.put(key, value);
    }

    public synchronized Object get(Object key)
    {
        return mTable.get(key);
    }

    public synchronized Object remove(Object key)
    {
        return mTable.remove(key);
    }

    public synchronized void clear()
    {
        mTable.clear();
    }

    /**
     * @return the live values, as they are now
     */
    public synchronized Enumeration elements()
    {
        // The table already returns a copy, so this enumeration does not change with later puts.
        return mTable.elements();
    }

    /**
     * @return the keys of the live values, as they are now
     */
    public synchronized Enumeration keys()
    {
        return mTable.keys();
    }

    /**
     * @return the live values as a list, for walking by index; call {@link #doneList()} when
     *         done with it
     */
    public synchronized WeakVector getList()
    {
        // The list is filled under the lock, so later put or remove calls do not change it. It
        // holds the values weakly, so elementAt can still return null for a value collected after
        // this call.
        WeakVector list = new WeakVector(mTable.size());
        for (Enumeration e = mTable.elements(); e.hasMoreElements(); )
        {
            list.addElement(e.nextElement());
        }
        return list;
    }

    /**
     * Ends the use of a list that {@link #getList()} gave. The list is a copy, so there is
     * nothing to release.
     */
    public void doneList()
    {
    }
}
