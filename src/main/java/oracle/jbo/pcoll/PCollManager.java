package oracle.jbo.pcoll;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.PCollException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;

/**
 * The persistent collections of a transaction and their store. The store is a PersistManager of
 * the class named at construction ("None" for no store: the collections then stay in memory),
 * working on a connection of its own that the helper gives. Its table is named after the manager
 * (the application module) with a number that makes it unique among the stores on the database.
 * <p>
 * Element ids are unique in the manager; collection ids are unique in its table.
 */
public class PCollManager
{
    /** The class name that stands for no store. */
    static final String NO_PERSIST_MANAGER = "None";

    private final PCollManagerHelper mHelper;
    private final String mPersistManagerClassName;
    private String mName;
    private PersistManager mPersistManager;
    private Connection mConnection;
    private boolean mOpen;

    private String mTableName;
    private boolean mNameResolved;
    private boolean mResolving;
    /** The store whose table close(1) kept, taken up again by reopen. */
    private PersistManager mKeptPersistManager;

    private long mLastObjId;
    private int mLastCollId;

    /**
     * @param name the name the store's table is made from.
     * @param pmgrClassName the PersistManager class of the store, or "None".
     */
    public PCollManager(PCollManagerHelper helper, String name, String pmgrClassName)
    {
        mHelper = helper;
        mName = name;
        mPersistManagerClassName = pmgrClassName;
        mPersistManager = createPersistManager();
        mOpen = true;
    }

    private PersistManager createPersistManager()
    {
        // A null class name counts as "None"; the collections then never write out.
        if (mPersistManagerClassName == null || mPersistManagerClassName.equals(NO_PERSIST_MANAGER))
        {
            return null;
        }
        try
        {
            // A class that can't be loaded or made also leaves the manager without a store,
            // instead of failing the constructor.
            PersistManager pm = (PersistManager)JBOClass.forName(mPersistManagerClassName).newInstance();
            pm.setPCollManager(this);
            return pm;
        }
        catch (Exception ex)
        {
            // collections stay in memory
            if (Diagnostic.isOn())
            {
                Diagnostic.println("PCollManager: cannot make persist manager " + mPersistManagerClassName);
                Diagnostic.printStackTrace(ex);
            }
            return null;
        }
    }

    public boolean isOpen()
    {
        return mOpen;
    }

    /**
     * Sets the name the store's table is made from (used when the table is named).
     */
    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Opens the manager again after close. The store of a table kept by close(1) is taken up again
     * when the table can still be held; otherwise a new store is made (its table is named when it
     * is first written to).
     */
    public synchronized void reopen(String name)
    {
        mName = name;
        mOpen = true;
        // The kept store is taken only once; it is cleared here whether or not it can be used
        // again.
        PersistManager kept = mKeptPersistManager;
        mKeptPersistManager = null;
        if (kept != null)
        {
            mPersistManager = kept;
            try
            {
                // The kept store is reused only with a connection and when it can hold its old
                // table name again. Any other outcome, including an exception, falls through to a
                // new store.
                if (ensureConnection() != null && kept.holdTableName(mTableName, false))
                {
                    return;
                }
            }
            catch (RuntimeException ex)
            {
                if (Diagnostic.isOn())
                {
                    Diagnostic.printStackTrace(ex);
                }
            }
        }
        mPersistManager = createPersistManager();
        // A new store starts with no table name; resolveName picks one later.
        mTableName = null;
        mNameResolved = false;
    }

    /**
     * Closes the store and forgets its connection (its owner releases it).
     * @param flags bit 1 keeps the store's table for reopen.
     */
    public synchronized void close(int flags)
    {
        if (!mOpen)
        {
            return;
        }
        try
        {
            // Without a connection nothing was written, so the store is not closed.
            if (mPersistManager != null && mConnection != null)
            {
                mPersistManager.close(flags);
                // Only a store whose table was named is kept for reopen.
                if ((flags & 1) != 0 && mNameResolved)
                {
                    mKeptPersistManager = mPersistManager;
                }
            }
        }
        finally
        {
            // This runs even when the store's close throws, so the manager always ends closed.
            mOpen = false;
            mConnection = null;
            mPersistManager = null;
        }
    }

    /**
     * @return the store's connection, or null when it has none yet.
     */
    public Connection getConnection()
    {
        return mConnection;
    }

    /**
     * @return the store's connection, got from the helper on first use (without auto-commit); null
     *         when the helper has none.
     */
    public synchronized Connection ensureConnection()
    {
        // The helper is asked only while no connection is held. A null from it means it is asked
        // again on the next call.
        if (mConnection == null && mHelper != null)
        {
            Connection conn;
            try
            {
                conn = mHelper.getPersistManagerConnection();
            }
            catch (RuntimeException ex)
            {
                if (Diagnostic.isOn())
                {
                    Diagnostic.printStackTrace(ex);
                }
                conn = null;
            }
            if (conn != null)
            {
                try
                {
                    // Writes stay pending until the store commits; PCollection commits after each
                    // passivated node. A failure here is only logged, and the connection is still
                    // kept.
                    conn.setAutoCommit(false);
                }
                catch (SQLException ex)
                {
                    if (Diagnostic.isOn())
                    {
                        Diagnostic.printStackTrace(ex);
                    }
                }
            }
            mConnection = conn;
        }
        return mConnection;
    }

    /**
     * @return the store, or null when the manager has none.
     */
    PersistManager getPersistManager()
    {
        return mPersistManager;
    }

    /**
     * @return the store when elements can be written to it now (it has a connection); else null.
     */
    PersistManager getUsablePersistManager()
    {
        // This also gets the connection on first use. A closed manager gives no store.
        if (!mOpen || mPersistManager == null || ensureConnection() == null)
        {
            return null;
        }
        return mPersistManager;
    }

    /**
     * Names the store's table: the first name of the manager's name and a number that the store
     * can hold.
     */
    public synchronized void resolveName()
    {
        // mResolving keeps a nested call, made while a name is being tried, from trying names
        // itself.
        if (mNameResolved || mResolving || mPersistManager == null)
        {
            return;
        }
        mResolving = true;
        try
        {
            String base = getTableNameBase();
            // Names end in 1 to 999. The first one the store can hold wins; if none can, the call
            // fails.
            for (int i = 1; i < 1000; i++)
            {
                String tabName = base + i;
                // The store gets the name before it tries to hold it.
                mPersistManager.setTableName(tabName);
                if (mPersistManager.holdTableName(tabName, true))
                {
                    mTableName = tabName;
                    mNameResolved = true;
                    return;
                }
            }
            PCollException.throwException(CSMessageBundle.class, "28004", new Object[] { base }, null);
        }
        finally
        {
            mResolving = false;
        }
    }

    /**
     * The manager's name in upper case with its other characters than letters and digits made
     * '_', and room left for a number and the suffixes of the store's objects (_SEQ, _ky, ...).
     */
    private String getTableNameBase()
    {
        // An empty or null name falls back to PCOLL, which also keeps charAt(0) below in range.
        String name = (mName == null || mName.length() == 0) ? "PCOLL" : mName;
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Only ASCII letters and digits are kept, so "My App.Am" gives "MY_APP_AM".
            buf.append((c < 128 && Character.isLetterOrDigit(c)) ? Character.toUpperCase(c) : '_');
        }
        // A leading digit or underscore gets a P in front: "1AM" becomes "P1AM".
        if (!Character.isLetter(buf.charAt(0)))
        {
            buf.insert(0, 'P');
        }
        // With 30 characters the base is cut to 22. Then 22 + '_' + up to 3 digits + a 4-character
        // suffix such as _SEQ makes 30.
        int max = mPersistManager.getMaxTabNameLength() - 8;
        if (max > 0 && buf.length() > max)
        {
            buf.setLength(max);
        }
        buf.append('_');
        return buf.toString();
    }

    /**
     * Makes a collection whose elements are kept in nodes of at most maxRowsPerNode elements, with
     * at most maxActiveNodes nodes in memory (-1 for no limit).
     */
    public synchronized PCollection createCollection(String name, int maxRowsPerNode, int maxActiveNodes)
    {
        // Collection ids start at 1 and are never reused within this manager.
        return new PCollection(this, name, ++mLastCollId, maxRowsPerNode, maxActiveNodes);
    }

    /**
     * @return a new element id.
     */
    public synchronized long getNextObjId()
    {
        // Element ids start at 1 and count up, unlike node ids.
        return ++mLastObjId;
    }

    /**
     * Makes the ids given from now on greater than the id (an id taken from elsewhere).
     */
    public synchronized void useObjIdUpto(long id)
    {
        // This only raises the counter; an id at or below the last one given changes nothing.
        if (id > mLastObjId)
        {
            mLastObjId = id;
        }
    }
}
