package oracle.jbo.common;

import java.util.ArrayList;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.Key;
import oracle.jbo.NavigationEvent;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowSetListener;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.ScrollEvent;
import oracle.jbo.UpdateEvent;

/**
 * Base of row set iterators: the iterator's name and current row, and its listeners with the
 * delivery of events to them. Row set listeners ({@link RowSetListener}) hear about the
 * rows and the range; management listeners ({@link RowSetManagementListener}) about the
 * iterator being closed or reset.
 */
public abstract class RowSetIteratorHelper
{
    /** The row set listeners; null when there are none. */
    protected ArrayList listeners;

    /** The management listeners; null when there are none. */
    protected ArrayList mgmtListeners;

    /** The current row, or null. */
    protected Row mCurrentRow;

    private String mName;

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Adds a row set listener; one already added is not added again.
     */
    public void addListener(Object listener)
    {
        // Adds, removes and the copies taken for delivery all lock this object, so a copy never
        // sees a list half changed.
        synchronized (this)
        {
            if (listeners == null)
            {
                listeners = new ArrayList();
            }
            // contains compares with equals, so a listener equal to one already in the list is
            // skipped as well.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(Object listener)
    {
        synchronized (this)
        {
            if (listeners != null)
            {
                listeners.remove(listener);
            }
        }
    }

    public boolean hasListeners()
    {
        // The field is read once into a local, so the null test and the isEmpty check use the same
        // list.
        ArrayList l = listeners;
        return l != null && !l.isEmpty();
    }

    /**
     * @return the row set listeners (the list itself), or null when none was ever added
     */
    public ArrayList getListenersList()
    {
        // Changes made through this list skip the duplicate check in addListener.
        return listeners;
    }

    public void addManagementListener(RowSetManagementListener listener)
    {
        synchronized (this)
        {
            if (mgmtListeners == null)
            {
                mgmtListeners = new ArrayList();
            }
            if (!mgmtListeners.contains(listener))
            {
                mgmtListeners.add(listener);
            }
        }
    }

    public void removeManagementListener(RowSetManagementListener listener)
    {
        synchronized (this)
        {
            if (mgmtListeners != null)
            {
                mgmtListeners.remove(listener);
            }
        }
    }

    public boolean hasManagementListeners()
    {
        ArrayList l = mgmtListeners;
        return l != null && !l.isEmpty();
    }

    /**
     * @return a copy of the listeners, so that a listener may remove itself while an event is
     *         delivered
     */
    private Object[] rowSetListeners()
    {
        synchronized (this)
        {
            // The copy is taken under the lock and delivered outside it. A listener may then add
            // or remove listeners without a ConcurrentModificationException.
            return (listeners == null) ? new Object[0] : listeners.toArray();
        }
    }

    private Object[] managementListeners()
    {
        synchronized (this)
        {
            return (mgmtListeners == null) ? new Object[0] : mgmtListeners.toArray();
        }
    }

    protected void fireRangeRefreshed(RangeRefreshEvent event)
    {
        Object[] l = rowSetListeners();
        // A listener that throws stops delivery to every listener after it in the copy.
        for (int i = 0; i < l.length; i++)
        {
            // addListener accepts any Object, so entries that are not RowSetListener are skipped
            // here and in the other row set events.
            if (l[i] instanceof RowSetListener)
            {
                ((RowSetListener)l[i]).rangeRefreshed(event);
            }
        }
    }

    protected void fireRangeScrolled(ScrollEvent event)
    {
        Object[] l = rowSetListeners();
        for (int i = 0; i < l.length; i++)
        {
            if (l[i] instanceof RowSetListener)
            {
                ((RowSetListener)l[i]).rangeScrolled(event);
            }
        }
    }

    protected void fireRowInserted(InsertEvent event)
    {
        Object[] l = rowSetListeners();
        for (int i = 0; i < l.length; i++)
        {
            if (l[i] instanceof RowSetListener)
            {
                ((RowSetListener)l[i]).rowInserted(event);
            }
        }
    }

    protected void fireRowDeleted(DeleteEvent event)
    {
        Object[] l = rowSetListeners();
        for (int i = 0; i < l.length; i++)
        {
            if (l[i] instanceof RowSetListener)
            {
                ((RowSetListener)l[i]).rowDeleted(event);
            }
        }
    }

    protected void fireRowUpdated(UpdateEvent event)
    {
        Object[] l = rowSetListeners();
        for (int i = 0; i < l.length; i++)
        {
            if (l[i] instanceof RowSetListener)
            {
                ((RowSetListener)l[i]).rowUpdated(event);
            }
        }
    }

    protected void fireNavigationEvent(NavigationEvent event)
    {
        Object[] l = rowSetListeners();
        for (int i = 0; i < l.length; i++)
        {
            if (l[i] instanceof RowSetListener)
            {
                ((RowSetListener)l[i]).navigated(event);
            }
        }
    }

    /**
     * addManagementListener accepts only RowSetManagementListener, so unlike the row set events
     * there is no instanceof test before the cast.
     */
    protected void fireMgmtIteratorClosed(RowSetManagementEvent event)
    {
        Object[] l = managementListeners();
        for (int i = 0; i < l.length; i++)
        {
            ((RowSetManagementListener)l[i]).iteratorClosed(event);
        }
    }

    protected void fireMgmtIteratorReset(RowSetManagementEvent event)
    {
        Object[] l = managementListeners();
        for (int i = 0; i < l.length; i++)
        {
            ((RowSetManagementListener)l[i]).iteratorReset(event);
        }
    }

    /**
     * Makes the key of the values that the list holds for the key attributes.
     *
     * @param values  the values, by attribute name
     * @param keyDefs the key attributes
     */
    public static Key createKey(AttributeList values, AttributeDef[] keyDefs)
    {
        // No key attributes gives an empty key, not null.
        if (keyDefs == null)
        {
            return new Key(new Object[0]);
        }
        Object[] keyValues = new Object[keyDefs.length];
        for (int i = 0; i < keyDefs.length; i++)
        {
            // Key values follow the order of keyDefs, not the order of the list.
            keyValues[i] = values.getAttribute(keyDefs[i].getName());
        }
        return new Key(keyValues);
    }
}
