package oracle.jbo.common;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;

/**
 * One property that the framework reads: its name and its default. A value is picked up from
 * the environment of the caller (when one is given), then from the system properties, and
 * otherwise the default is used.
 */
public class PropertyMetadata
{
    /**
     * Must be declared above the constants: static fields are set up in text order, and every
     * constructor puts into this map, which would still be null if it came later.
     */
    private static final HashMap mByName = new HashMap();

    // ---- metadata manager (MOM) and JNDI ----
    public static final PropertyMetadata INITIAL_CONTEXT_FACTORY =
        new PropertyMetadata(Context.INITIAL_CONTEXT_FACTORY, null);
    public static final PropertyMetadata MOM_CONTEXT_FACTORY =
        new PropertyMetadata("jbo.mom.contextfactory", "oracle.jbo.mom.xml.XMLInitialContextFactory");
    public static final PropertyMetadata MOM_INITIAL_CONTEXT =
        new PropertyMetadata("XMLContext", "oracle.jbo.mom.xml.XMLContextImpl");
    public static final PropertyMetadata ENV_DEF_MGR_LISTENER =
        new PropertyMetadata("jbo.def.mgr.listener", null);
    public static final PropertyMetadata ENV_USE_GLOBAL_SUB_MAP =
        new PropertyMetadata("jbo.use.global.substitution.map", "false");
    public static final PropertyMetadata JBO_PROJECT =
        new PropertyMetadata("jbo.project", null);
    public static final PropertyMetadata GLOBAL_SUBSTITUTION =
        new PropertyMetadata("jbo.global.substitution", null);
    public static final PropertyMetadata JBO_323_COMPATIBLE =
        new PropertyMetadata("jbo.323.compatible", "false");
    public static final PropertyMetadata JBO_903_COMPATIBLE =
        new PropertyMetadata("jbo.903.compatible", "false");
    public static final PropertyMetadata IS_LAZY_LOADING_TRUE =
        new PropertyMetadata("jbo.lazy.loading", "true");

    // ---- application module ----
    public static final PropertyMetadata ENV_AMPOOL_RESET_NON_TRANSACTIONAL_STATE =
        new PropertyMetadata("jbo.ampool.resetnontransactionalstate", "true");
    public static final PropertyMetadata ENV_PASSIVATION_STORE =
        new PropertyMetadata("jbo.passivationstore", null);
    public static final PropertyMetadata ENV_MAX_PASSIVATION_STACK_SIZE =
        new PropertyMetadata("jbo.maxpassivationstacksize", "10");
    public static final PropertyMetadata ENV_PASSIVATION_SAVE_FOR_LATER =
        new PropertyMetadata("jbo.passivation.saveforlater", "false");
    public static final PropertyMetadata ENV_SNAPSHOT_STORE_UNDO =
        new PropertyMetadata("jbo.snapshotstore.undo", "persistent");
    public static final PropertyMetadata JBO_SERVER_USE_NULLDBTRANSACTION =
        new PropertyMetadata("jbo.server.usenulldbtransaction", "true");
    public static final PropertyMetadata ENV_LOAD_COMP_LAZILY =
        new PropertyMetadata("jbo.load.components.lazily", "false");
    public static final PropertyMetadata ENV_OBJ_MARSHALLER =
        new PropertyMetadata("jbo.objectmarshaller", null);

    // ---- transaction and connection ----
    public static final PropertyMetadata ENV_LOCKING_MODE =
        new PropertyMetadata("jbo.locking.mode", "pessimistic");
    public static final PropertyMetadata ENV_MAX_CURSORS =
        new PropertyMetadata("jbo.max.cursors", "50");
    public static final PropertyMetadata ENV_VALIDATION_THRESHOLD =
        new PropertyMetadata("jbo.validation.threshold", "1");
    public static final PropertyMetadata ENV_USE_PERS_COLL =
        new PropertyMetadata("jbo.use.pers.coll", "true");
    public static final PropertyMetadata ENV_PERS_MAX_ROWS_PER_NODE =
        new PropertyMetadata("jbo.pers.max.rows.per.node", "70");
    public static final PropertyMetadata ENV_PERS_MAX_ACTIVE_NODES =
        new PropertyMetadata("jbo.pers.max.active.nodes", "30");
    public static final PropertyMetadata ENV_PCOLL_MGR =
        new PropertyMetadata("jbo.pcoll.mgr", null);
    public static final PropertyMetadata INTERNAL_CONNECTION_PARAMS =
        new PropertyMetadata("jbo.server.internal_connection", null);
    public static final PropertyMetadata ENV_TXN_HANDLE_AFTER_POST_EXC =
        new PropertyMetadata("jbo.txn.handleafterpostexc", "false");
    public static final PropertyMetadata ENV_BC4J_CONNECT_FAILOVER =
        new PropertyMetadata("jbo.connectfailover", "true");
    public static final PropertyMetadata ENV_DISCONNECT_LEVEL =
        new PropertyMetadata("jbo.disconnect.level", "0");

    // ---- SQL builder and query ----
    public static final PropertyMetadata PN_SQLTYPEMAP =
        new PropertyMetadata("jbo.TypeMapEntries", null);
    public static final PropertyMetadata USE_DEFINE_COLUMN_LENGTH =
        new PropertyMetadata("jbo.use.define.column.length", "skipDefines");
    public static final PropertyMetadata JDBC_DATA_BYTES_CONVERSION =
        new PropertyMetadata("jbo.jdbc.bytes.conversion", "jbo");
    public static final PropertyMetadata ENV_VIEWLINK_MODE =
        new PropertyMetadata("jbo.viewlink.consistent", "DEFAULT");
    public static final PropertyMetadata PN_ASSOC_WHERE_EARLY_SET =
        new PropertyMetadata("jbo.assoc.where.early.set", "false");

    /** The property's name. */
    public final String pName;
    /** The value used when the property is set nowhere; may be null. */
    public final String pDefault;

    /**
     * Private, so the only properties are the constants below.
     */
    private PropertyMetadata(String name, String defaultValue)
    {
        pName = name;
        pDefault = defaultValue;
        // Locks the same object as findProperty, since HashMap is not safe for concurrent use.
        synchronized (mByName)
        {
            // A second constant with the same name would replace the first in the lookup.
            mByName.put(name, this);
        }
    }

    /**
     * @return the metadata of the named property, or null when it is not one of the
     *         constants of this class
     */
    static PropertyMetadata findProperty(String name)
    {
        synchronized (mByName)
        {
            return (PropertyMetadata)mByName.get(name);
        }
    }

    public String getName()
    {
        return pName;
    }

    public String getDefault()
    {
        return pDefault;
    }

    /**
     * @return the system property's value, or the default when it is not set
     */
    public String getProperty()
    {
        // Ignores any caller environment; only system properties and the default count.
        return getProperty(null);
    }

    /**
     * @return the value from the environment, else from the system properties, else the
     *         default
     */
    public String getProperty(Hashtable env)
    {
        // Example: with env {"jbo.max.cursors" = 100}, ENV_MAX_CURSORS gives "100". With no env
        // and no system property it gives "50".
        if (env != null)
        {
            Object val = env.get(pName);
            if (val != null)
            {
                // toString lets the environment hold non-String values, such as Integer.
                return val.toString();
            }
        }
        String val = MOMProperties.getProperty(pName);
        // A system property set to "" is returned as is, not replaced by the default.
        return (val != null) ? val : pDefault;
    }

    /**
     * @return true when the value (see {@link #getProperty()}) is "true", ignoring case
     */
    public boolean getPropertyAsBoolean()
    {
        String val = getProperty();
        // Only "true", after trimming and ignoring case, counts: " TRUE " is true, but "yes" or
        // "1" is false. A null default with nothing set is false. The caller's environment is
        // never looked at here.
        return val != null && "true".equalsIgnoreCase(val.trim());
    }
}
