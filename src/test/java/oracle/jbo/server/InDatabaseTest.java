package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import oracle.jbo.common.JBOClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Inside the database's own JVM (the system property oracle.server.version set), on the
 * oracle.aurora.rdbms stand-in.
 */
public class InDatabaseTest
{
    /**
     * These properties are saved before each test and restored after it, so tests run later in the
     * same JVM do not act as if inside the database.
     */
    private static final String[] PROPS = { "oracle.server.version", "jbo.shared.datahandle" };
    private final String[] mSaved = new String[PROPS.length];

    @Before
    public void enterDatabase()
    {
        for (int i = 0; i < PROPS.length; i++)
            mSaved[i] = System.getProperty(PROPS[i]);
        // Setting oracle.server.version is what marks the JVM as inside the database.
        System.setProperty("oracle.server.version", "8.1.7");
        System.setProperty("jbo.shared.datahandle", "true");
    }

    @After
    public void leaveDatabase()
    {
        for (int i = 0; i < PROPS.length; i++)
        {
            // A property that was absent must be cleared; System.setProperty rejects a null value
            // with a NullPointerException.
            if (mSaved[i] == null)
                System.clearProperty(PROPS[i]);
            else
                System.setProperty(PROPS[i], mSaved[i]);
        }
    }

    @Test
    public void startsInsideTheDatabase() throws Exception
    {
        // Class lookup through JBOClass must give the very class the test itself sees.
        assertSame(ViewObjectImpl.class, JBOClass.forName("oracle.jbo.server.ViewObjectImpl"));

        // A manager made here takes the in-database JNDI branch and reads a definition through it.
        MetaObjectManager mgr = new MetaObjectManager();
        assertEquals("Entity", mgr.loadDefElement("model.Dept").getNodeName());

        // jbo.project names the project whose substitutes apply: model.InDbModule is model.AppModule.
        Hashtable env = new Hashtable();
        env.put("jbo.project", "model.InDbProject");
        ApplicationModuleImpl am = ApplicationModuleImpl.createRootApplicationModule("model.InDbModule",
                                                                                     SessionImpl.init(env));
        assertEquals("model.AppModule", am.getDefFullName());
        String handle = MetaObjectManager.getSharedHandleName();
        assertTrue(handle, handle.startsWith("Shared_BC4J_"));
        ApplicationModuleImpl.createSharedDataHandle();
        // Creating the shared data handle keeps the name that was reported before it existed.
        assertEquals(handle, MetaObjectManager.getSharedHandleName());

        // No separate internal connection inside the database: none, or the main one when forced.
        am.getTransaction().connect("jdbc:oracle:h2:mem:indatabase;DB_CLOSE_DELAY=-1", "scott", "tiger");
        DBTransactionImpl txn = (DBTransactionImpl) am.getTransaction();
        assertNull(txn.getPersistManagerConnection());
        assertSame(txn.getJdbcConnection(), txn.getInternalConnection(true));
    }
}
