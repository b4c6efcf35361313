package oracle.jbo.common;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A Hashtable whose values are held through weak references: an entry goes away once its
 * value is no longer used elsewhere. Keys are held strongly until then.
 * get, put, remove, size, elements and keys see only the live values.
 */
public class WeakHashtable extends Hashtable
{
    private final transient ReferenceQueue mQueue = new ReferenceQueue();

    /** The weak reference to a value, knowing its key so that the entry can be expunged. */
    private static final class ValueRef extends WeakReference
    {
        final Object mKey;

        ValueRef(Object key, Object value, ReferenceQueue q)
        {
            super(value, q);
            // The key is kept here so that expunge can find the entry once the value is gone.
            mKey = key;
        }
    }

    public WeakHashtable()
    {
        super();
    }

    public WeakHashtable(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * This runs first in each access. It drops the entries whose value was collected and queued.
     */
    private void expunge()
    {
        ValueRef ref;
        while ((ref = (ValueRef)mQueue.poll()) != null)
        {
            // The entry is removed only if it still holds this reference. A put that replaced the
            // value after it was queued is kept.
            if (super.get(ref.mKey) == ref)
            {
                super.remove(ref.mKey);
            }
        }
    }

    private static Object deref(Object stored)
    {
        // No entry and a collected value both read as null.
        return (stored == null) ? null : ((ValueRef)stored).get();
    }

    public synchronized Object get(Object key)
    {
        expunge();
        return deref(super.get(key));
    }

    public synchronized Object put(Object key, Object value)
    {
        expunge();
        // Every put wraps the value in a new reference. The old value is returned only if it is
        // still live.
        return deref(super.put(key, new ValueRef(key, value, mQueue)));
    }

    public synchronized Object remove(Object key)
    {
        expunge();
        return deref(super.remove(key));
    }

    public synchronized boolean containsKey(Object key)
    {
        // A key whose value was collected reads as absent even before expunge removes it.
        return get(key) != null;
    }

    public synchronized boolean contains(Object value)
    {
        expunge();
        for (Iterator it = super.values().iterator(); it.hasNext(); )
        {
            // Live values are compared with equals. Collected ones never match.
            Object v = deref(it.next());
            if (v != null && v.equals(value))
            {
                return true;
            }
        }
        return false;
    }

    public boolean containsValue(Object value)
    {
        // This goes through contains, so both methods use the same live-value check.
        return contains(value);
    }

    public synchronized int size()
    {
        expunge();
        return super.size();
    }

    public synchronized boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * @return the live values, as they are now
     */
    public synchronized Enumeration elements()
    {
        expunge();
        // The live values are copied under the lock. The enumeration holds them strongly and does
        // not change with the table.
        Vector live = new Vector(super.size());
        for (Iterator it = super.values().iterator(); it.hasNext(); )
        {
            Object v = deref(it.next());
            if (v != null)
            {
                live.addElement(v);
            }
        }
        return live.elements();
    }

    /**
     * @return the keys whose values are live, as they are now
     */
    public synchronized Enumeration keys()
    {
        expunge();
        Vector live = new Vector(super.size());
        for (Iterator it = super.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = (Map.Entry)it.next();
            // Only keys whose value is still live are listed.
            if (deref(e.getValue()) != null)
            {
                live.addElement(e.getKey());
            }
        }
        return live.elements();
    }
}
