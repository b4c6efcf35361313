/*
 * Covers each way a root module's transaction connects, disconnects and reconnects, and checks
 * that a failed connect leaves the module unconnected. Each test starts its own module and proves
 * the connection by reading department 10's name through a statement from the transaction.
 * dataSource builds a DataSource as a dynamic proxy over DriverManager. DsContextFactory returns a
 * JNDI Context proxy whose lookup of one fixed name yields that DataSource, so connecting by JNDI
 * name needs no naming server. One test routes connections through the OCI pool manager, chosen by
 * a system property that it removes again in finally.
 */
package oracle.jbo.server;

import java.lang.reflect.Proxy;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import example.Example;
import oracle.jbo.DMLException;
import oracle.jbo.JboException;
import oracle.jbo.Transaction;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ConnectTest
{
    static final String URL = "jdbc:oracle:h2:mem:connecttest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void tables() throws Exception
    {
        Example.createTables(URL);
    }

    static String dname10(Transaction txn) throws Exception
    {
        // try-with-resources closes both the result set and the statement, so the repeated checks
        // leave no cursor open; assertTrue on next() turns a missing row into a clear failure
        // rather than an error from getString.
        try (Statement stmt = ((DBTransaction)txn).createStatement(1);
             ResultSet rs = stmt.executeQuery("SELECT DNAME FROM DEPT WHERE DEPTNO = 10"))
        {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    /** A DataSource over the stand-in driver; also what the JNDI stand-in below hands out. */
    static DataSource dataSource()
    {
        // The handler answers getConnection with no arguments (a null array) with fixed
        // credentials, and getConnection with two arguments with the given user and password.
        // hashCode returns the proxy's identity hash, and any other call yields null.
        return (DataSource)Proxy.newProxyInstance(ConnectTest.class.getClassLoader(), new Class[] { DataSource.class },
            (p, m, a) -> m.getName().equals("getConnection")
                ? (a == null ? DriverManager.getConnection(URL, "scott", "tiger") : DriverManager.getConnection(URL, (String)a[0], (String)a[1]))
                : m.getName().equals("hashCode") ? System.identityHashCode(p) : null);
    }

    public static class DsContextFactory implements InitialContextFactory
    {
        public Context getInitialContext(Hashtable env)
        {
            return (Context)Proxy.newProxyInstance(ConnectTest.class.getClassLoader(), new Class[] { Context.class },
                (p, m, a) -> m.getName().equals("lookup") && "jdbc/ConnectTestDS".equals(a[0]) ? dataSource() : null);
        }
    }

    @Test
    public void connectDisconnectAndReconnect() throws Exception
    {
        ApplicationModuleImpl am = Example.start(new Hashtable());
        // A fresh module already has a transaction object but no connection.
        assertFalse(am.getTransaction().isConnected());
        am.getTransaction().connect(URL, "scott", "tiger");
        assertTrue(am.getTransaction() instanceof DBTransactionImpl);
        assertTrue(am.getTransaction().isConnected());
        assertEquals("ACCOUNTING", dname10(am.getTransaction()));

        // Both kinds of disconnect, with true here and without an argument below, must let
        // reconnect() restore a working connection.
        am.getTransaction().disconnect(true);
        assertFalse(am.getTransaction().isConnected());
        am.getTransaction().reconnect();
        assertTrue(am.getTransaction().isConnected());
        assertEquals("ACCOUNTING", dname10(am.getTransaction()));

        am.getTransaction().disconnect();
        assertFalse(am.getTransaction().isConnected());
        am.getTransaction().reconnect();
        assertTrue(am.getTransaction().isConnected());
        assertEquals("ACCOUNTING", dname10(am.getTransaction()));

        try
        {
            // A second connect while connected throws AlreadyConnectedException, even in a
            // different argument form.
            am.getTransaction().connect(URL);
            fail();
        }
        catch (oracle.jbo.AlreadyConnectedException e)
        {
        }
        am.getTransaction().disconnect();
    }

    @Test
    public void otherWaysOfConnecting() throws Exception
    {
        Properties info = new Properties();
        info.setProperty("user", "scott");
        info.setProperty("password", "tiger");
        Hashtable env = new Hashtable();
        // The factory is given by class name, and the naming lookup creates it by that name; that
        // needs the nested class to be public and static.
        env.put(Context.INITIAL_CONTEXT_FACTORY, DsContextFactory.class.getName());
        // Each pass uses a fresh module and one connect form: 0 credentials in the URL, 1 a
        // Properties object, 2 an open JDBC Connection, 3 a DataSource with credentials, 4 a JNDI
        // environment and name.
        for (int i = 0; i < 5; i++)
        {
            ApplicationModuleImpl am = Example.start(new Hashtable());
            DBTransaction txn = (DBTransaction)am.getTransaction();
            switch (i)
            {
                case 0: txn.connect(URL + ";USER=scott;PASSWORD=tiger"); break;
                case 1: txn.connect(URL, info); break;
                case 2: txn.connect(DriverManager.getConnection(URL, "scott", "tiger")); break;
                case 3: txn.connectToDataSource(dataSource(), "scott", "tiger", false); break;
                case 4: txn.connectToDataSource(env, "jdbc/ConnectTestDS", false); break;
            }
            // The loop index in the message names the way that failed.
            assertTrue("way " + i, am.getTransaction().isConnected());
            assertEquals("ACCOUNTING", dname10(am.getTransaction()));
            am.getTransaction().disconnect();
        }
    }

    @Test
    public void throughTheOCIPoolManager() throws Exception
    {
        // Names the pool manager class that connections go through in this test.
        System.setProperty(ConnectionPoolManagerFactory.CONNECTION_POOL_MANAGER, OCIConnectionPoolManagerImpl.class.getName());
        try
        {
            ApplicationModuleImpl am = Example.start(new Hashtable());
            am.getTransaction().connect(URL, "scott", "tiger");
            assertTrue(am.getTransaction().isConnected());
            assertEquals("ACCOUNTING", dname10(am.getTransaction()));
            am.getTransaction().disconnect(true);
            am.getTransaction().reconnect();
            assertEquals("ACCOUNTING", dname10(am.getTransaction()));
            am.getTransaction().disconnect();

            Properties info = new Properties();
            info.setProperty("user", "scott");
            info.setProperty("password", "tiger");
            // Both the URL-with-credentials form and the Properties form are repeated under the
            // OCI manager.
            for (int i = 0; i < 2; i++)
            {
                ApplicationModuleImpl other = Example.start(new Hashtable());
                if (i == 0)
                    other.getTransaction().connect(URL + ";USER=scott;PASSWORD=tiger");
                else
                    other.getTransaction().connect(URL, info);
                assertEquals("ACCOUNTING", dname10(other.getTransaction()));
                other.getTransaction().disconnect();
            }
        }
        finally
        {
            // Removing the key leaves the property unset afterwards, whatever its value was before
            // the test.
            System.getProperties().remove(ConnectionPoolManagerFactory.CONNECTION_POOL_MANAGER);
        }
    }

    @Test
    public void disconnectAfterMasterDetailQuery() throws Exception
    {
        ApplicationModuleImpl am = Example.start(new Hashtable());
        am.getTransaction().connect(URL, "scott", "tiger");
        oracle.jbo.ViewObject depts = am.findViewObject("DeptView1");
        depts.executeQuery();
        depts.last();   // all rows fetched: no open result set to keep over disconnect(true)
        oracle.jbo.ViewObject emps = am.findViewObject("EmpView1");
        assertEquals(1, emps.getRowCount());   // the detail's row set has no default iterator
        // last() left department 30 current; its changed location is a pending change that must
        // outlive disconnect(true) and reconnect.
        depts.getCurrentRow().setAttribute("Loc", "BOSTON");
        am.getTransaction().disconnect(true);
        am.getTransaction().reconnect();
        assertTrue(am.getTransaction().isDirty());   // the change is still pending
        assertEquals("30", depts.getCurrentRow().getAttribute("Deptno").toString());
        depts.first();
        // With department 10 current the detail count goes from 1 to 2, which shows the link still
        // follows the master after reconnecting.
        assertEquals(2, emps.getRowCount());

        // the module drops its view link and view objects while it holds the null transaction
        am.getTransaction().disconnect();
        assertFalse(am.getTransaction().isConnected());
        am.getTransaction().reconnect();
        // The view objects are found again by name instead of through depts and emps.
        am.findViewObject("DeptView1").executeQuery();
        am.findViewObject("DeptView1").first();
        assertEquals(2, am.findViewObject("EmpView1").getRowCount());
        am.getTransaction().disconnect();
    }

    @Test
    public void failedConnectLeavesModuleUnconnected()
    {
        ApplicationModuleImpl am = Example.start(new Hashtable());
        try
        {
            // No driver accepts this URL, so connect fails with a DMLException, and the
            // transaction must still report that it is not connected.
            am.getTransaction().connect("jdbc:nosuchdriver:x", "scott", "tiger");
            fail();
        }
        catch (DMLException e)
        {
        }
        assertFalse(am.getTransaction().isConnected());
        try
        {
            // A null environment with an unknown name fails as a JboException and also leaves the
            // module unconnected.
            am.getTransaction().connectToDataSource(null, "jdbc/NoSuchDS", false);
            fail();
        }
        catch (JboException e)
        {
        }
        assertFalse(am.getTransaction().isConnected());
    }
}
