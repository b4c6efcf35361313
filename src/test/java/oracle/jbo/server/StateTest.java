/*
 * Checks that a root module's pending changes, current row and nested modules' own values survive
 * passivation and activation, through both stores, undo snapshots and a disconnect. It also checks
 * that large row sets page through persistent collections and read back the same. Each test builds
 * its own in-memory database from url(name), so one test's commits never reach another. changeRows
 * makes the shared change: SMITH's salary becomes 900 and employee 8000 is inserted, both pending
 * in Nested1's EmpView2.
 */
package oracle.jbo.server;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import example.Example;
import oracle.jbo.JboSerializationException;
import oracle.jbo.Row;
import oracle.jbo.SessionData;
import oracle.jbo.ViewObject;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.jbo.pcoll.OraclePersistManager;
import oracle.jbo.pcoll.PCollKeyInfo;
import oracle.jbo.pcoll.PCollManager;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import static org.junit.Assert.*;

public class StateTest
{
    private static String url(String name)
    {
        // The name keeps each test's database apart; DB_CLOSE_DELAY=-1 keeps it open after
        // connections close, so dbValue sees committed rows.
        return "jdbc:oracle:h2:mem:statetest_" + name + ";DB_CLOSE_DELAY=-1";
    }

    private static ApplicationModuleImpl connected(String url)
    {
        return Example.startConnected(url);
    }

    private static ViewObject emps(ApplicationModuleImpl am)
    {
        return am.findApplicationModule("Nested1").findViewObject("EmpView2");
    }

    /**
     * Scans from the first row, moving the current row of EmpView2 as it goes; returns null when
     * no row has that number.
     */
    private static Row emp(ApplicationModuleImpl am, int empno)
    {
        ViewObject emps = emps(am);
        for (Row row = emps.first(); row != null; row = emps.next())
        {
            if (((Integer)row.getAttribute("Empno")).intValue() == empno)
                return row;
        }
        return null;
    }

    /** Changes SMITH's salary and inserts 8000 in Nested1.EmpView2. */
    private static void changeRows(ApplicationModuleImpl am)
    {
        ViewObject emps = emps(am);
        // Queries first so the row to change is fetched from the table.
        emps.executeQuery();
        emp(am, 7369).setAttribute("Sal", new BigDecimal("900"));
        Row row = emps.createRow();
        row.setAttribute("Empno", 8000);
        row.setAttribute("Ename", "NEWMAN");
        row.setAttribute("Deptno", 10);
        emps.insertRow(row);
    }

    private static String dbValue(String url, String sql) throws Exception
    {
        try (Connection conn = DriverManager.getConnection(url, "scott", "tiger");
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery())
        {
            // null when the query finds no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Pending changes survive passivation into a store and activation into a fresh root module. */
    private void passivateAndActivate(String name, byte store) throws Exception
    {
        String url = url(name);
        Example.createTables(url);
        ApplicationModuleImpl am = connected(url);
        // The caller picks the store; databaseStore passes 0 and fileStore passes 1.
        am.setStoreForPassiveState(store);
        changeRows(am);
        // The returned id is the handle for activating and removing this state below.
        int id = am.passivateState(null);
        // Rollback drops the changes from this module, so whatever am2 shows can only come from
        // the saved state.
        am.getTransaction().rollback();

        ApplicationModuleImpl am2 = connected(url);
        am2.setStoreForPassiveState(store);
        am2.activateState(id, false);
        // The changes come back pending, not committed, so the transaction is dirty.
        assertTrue(am2.getTransaction().isDirty());
        // compareTo ignores scale, so 900 and 900.00 compare equal where equals would not.
        assertEquals(0, new BigDecimal("900").compareTo((BigDecimal)emp(am2, 7369).getAttribute("Sal")));
        assertEquals("NEWMAN", emp(am2, 8000).getAttribute("Ename"));
        am2.getTransaction().commit();
        // The column may come back with a scale, e.g. "900.00"; stripTrailingZeros gives 9E+2 and
        // toPlainString turns that into "900".
        assertEquals("900", new BigDecimal(dbValue(url, "SELECT SAL FROM EMP WHERE EMPNO = 7369")).stripTrailingZeros().toPlainString());
        assertEquals("NEWMAN", dbValue(url, "SELECT ENAME FROM EMP WHERE EMPNO = 8000"));

        // a removed state can no longer be activated
        am2.removeState(id);
        ApplicationModuleImpl am3 = connected(url);
        am3.setStoreForPassiveState(store);
        try
        {
            // Activating the removed id must throw JboSerializationException with the code
            // asserted below.
            am3.activateState(id, false);
            fail("activated a removed state");
        }
        catch (JboSerializationException e)
        {
            assertEquals("25075", e.getErrorCode());
        }
    }

    @Test
    public void databaseStore() throws Exception
    {
        passivateAndActivate("db", (byte)0);
    }

    @Test
    public void fileStore() throws Exception
    {
        passivateAndActivate("file", (byte)1);
    }

    /** The current row's key and the row count, e.g. "7369/5". */
    private static String position(ViewObject emps)
    {
        Row row = emps.getCurrentRow();
        // The current Empno and the row count joined by a slash; with no current row it reads like
        // "null/5".
        return (row == null ? null : row.getAttribute("Empno")) + "/" + emps.getRowCount();
    }

    /** The current row, and a new row, come back: database store into a fresh module, file store into the same one. */
    @Test
    public void activationRestoresPosition() throws Exception
    {
        String url = url("position");
        Example.createTables(url);
        ApplicationModuleImpl am = connected(url);
        emps(am).executeQuery();
        // first() also makes SMITH the current row, which activation must restore.
        emps(am).first().setAttribute("Sal", new BigDecimal("900"));
        int id = am.passivateState(null);
        am.getTransaction().rollback();
        ApplicationModuleImpl am2 = connected(url);
        am2.activateState(id, false);
        // 7369 is current again, and all five rows are counted in the fresh module.
        assertEquals("7369/5", position(emps(am2)));

        // file store, into the same module, with a where clause and a new row
        url = url("position_file");
        Example.createTables(url);
        ApplicationModuleImpl am3 = connected(url);
        am3.setStoreForPassiveState((byte)1);
        ViewObject emps = emps(am3);
        // Only department 20 is queried: SMITH and JONES plus the inserted 8000, counted though
        // its department is 10, give the 3 expected below.
        emps.setWhereClause("Emp.DEPTNO = :1");
        emps.setWhereClauseParams(new Object[] { Integer.valueOf(20) });
        changeRows(am3);
        // Makes SMITH current before saving, since the scans in changeRows move the current row.
        emps.setCurrentRow(emp(am3, 7369));
        id = am3.passivateState(null);
        am3.getTransaction().rollback();
        // Activates into the same module after its rollback.
        am3.activateState(id, false);
        assertEquals("7369/3", position(emps));
    }

    @Test
    public void undoSnapshotRestoresEarlierValues() throws Exception
    {
        String url = url("undo");
        Example.createTables(url);
        Hashtable transientStore = new Hashtable();
        // The second pass sets the undo snapshot store to transient; the first uses the default.
        transientStore.put("jbo.snapshotstore.undo", "transient");
        for (Hashtable env : new Hashtable[] { new Hashtable(), transientStore })
        {
            ApplicationModuleImpl am = Example.start(env);
            am.getTransaction().connect(url, "scott", "tiger");
            emps(am).executeQuery();
            emps(am).setCurrentRow(emp(am, 7499));
            // Saves with ALLEN current before any change; the returned id is valid for undo and an
            // unknown id is not.
            String id = am.passivateStateForUndo("before", null, 0);
            assertTrue(am.isValidIdForUndo(id));
            assertFalse(am.isValidIdForUndo("other"));
            changeRows(am);
            // Undo brings back ALLEN as current, SMITH's 800 and no row 8000.
            am.activateStateForUndo(id, 0);
            assertEquals("7499/5", position(emps(am)));
            assertEquals(0, new BigDecimal("800").compareTo((BigDecimal)emp(am, 7369).getAttribute("Sal")));
            assertNull(emp(am, 8000));
        }
    }

    @Test
    public void disconnectKeepsPendingChanges() throws Exception
    {
        String url = url("disconnect");
        Example.createTables(url);
        ApplicationModuleImpl am = connected(url);
        // only a module that a session refers to keeps its state over a disconnect
        am.prepareSession(new SessionData()
        {
            // An empty environment and no user data are enough for the session the module is
            // prepared with.
            public Hashtable getEnvironment()
            {
                return new Hashtable();
            }

            public Hashtable getUserData()
            {
                return null;
            }
        });
        changeRows(am);
        emps(am).last();   // all rows fetched: no open result set to keep
        am.getTransaction().disconnect(true);
        am.getTransaction().reconnect();
        // The commit after reconnect writes both pending changes, which the reads below find in
        // the table.
        am.getTransaction().commit();
        assertEquals("900", new BigDecimal(dbValue(url, "SELECT SAL FROM EMP WHERE EMPNO = 7369")).stripTrailingZeros().toPlainString());
        assertEquals("NEWMAN", dbValue(url, "SELECT ENAME FROM EMP WHERE EMPNO = 8000"));
    }

    /** Reads the rows of a view object that keeps 5 rows a node and 2 nodes in memory, twice. */
    private static List<Object> readTwice(String url)
    {
        // the store of the persistent collections works on a connection of its own
        Hashtable env = new Hashtable();
        // The database URL with H2's USER and PASSWORD settings appended, so the store can open
        // its own connection.
        env.put("jbo.server.internal_connection", url + ";USER=scott;PASSWORD=tiger");
        ApplicationModuleImpl am = Example.start(env);
        am.getTransaction().connect(url, "scott", "tiger");
        // With 5 rows a node and 2 nodes, only 10 of the 45 rows fit in memory, so reading them
        // pages rows out and back.
        ViewObject vo = am.createViewObject("SmallNodes", "model.StateSmallNodeEmpView");
        vo.executeQuery();
        List<Object> firstPass = new ArrayList<Object>();
        for (Row row = vo.first(); row != null; row = vo.next())
            firstPass.add(row.getAttribute("Empno"));
        // the rows paged out to the store read back in the same order
        List<Object> secondPass = new ArrayList<Object>();
        for (Row row = vo.first(); row != null; row = vo.next())
            secondPass.add(row.getAttribute("Empno"));
        assertEquals(firstPass, secondPass);
        return firstPass;
    }

    @Test
    public void largeRowSetPagesThroughPersistentCollection() throws Exception
    {
        String url = url("pcoll");
        Example.createTables(url);
        try (Connection conn = DriverManager.getConnection(url, "scott", "tiger");
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO EMP (EMPNO, ENAME, DEPTNO) VALUES (?, ?, 10)"))
        {
            // Adds employees 9001 to 9040 in department 10; with the five example rows that makes
            // 45.
            for (int i = 1; i <= 40; i++)
            {
                stmt.setInt(1, 9000 + i);
                stmt.setString(2, "E" + i);
                stmt.executeUpdate();
            }
        }
        List<Object> empnos = readTwice(url);
        assertEquals(45, empnos.size());
        // Index 44 is the last row, 9040, so the added rows are read after the example ones.
        assertEquals(9040, empnos.get(44));
        // The first module leaves one row in the store's control table.
        assertEquals("1", dbValue(url, "SELECT COUNT(*) FROM PCOLL_CONTROL"));
        // a second module finds the store's control table there and the first one's table held
        assertEquals(empnos, readTwice(url));
        // The second module adds its own row, making two.
        assertEquals("2", dbValue(url, "SELECT COUNT(*) FROM PCOLL_CONTROL"));
    }

    @Test
    public void savedStateTakesAWholeXmlDocumentValue() throws Exception
    {
        Document value = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader("<note><to>KING</to></note>")));
        // Given the whole Document, the saved node is its root element, with the text of its child
        // kept.
        Node saved = DomainAttributeDef.getXMLContentNode(new XMLDocument(), value, false, true);
        assertEquals("note", saved.getNodeName());
        assertEquals("KING", saved.getTextContent());
    }

    /** A key search over an element whose keys fit one row, then one whose keys span rows. */
    @Test
    public void keySearchReadsKeysSpanningRows() throws Exception
    {
        String url = url("pcollkeys");
        Example.createTables(url);
        // This connection backs the collection manager through the lambda below and is closed only
        // after pm.close().
        Connection conn = DriverManager.getConnection(url, "scott", "tiger");
        OraclePersistManager pm = new OraclePersistManager();
        pm.setPCollManager(new PCollManager(() -> conn, "keys", "None"));
        pm.setTableName("KEYS_1");
        // Holds the table name before any insert; the call must succeed.
        assertTrue(pm.holdTableName("KEYS_1", true));
        StringBuilder longKey = new StringBuilder();
        // 3000 characters, for the keys of element 2 that span rows.
        for (int i = 0; i < 3000; i++)
            longKey.append('x');
        // Element 1 has only the short key K; element 2 has K and the long key.
        pm.insert(1, 0, 1, new PCollKeyInfo[] { new PCollKeyInfo(7, "K") }, new byte[10]);
        pm.insert(2, 0, 1, new PCollKeyInfo[] { new PCollKeyInfo(7, "K"), new PCollKeyInfo(7, longKey.toString()) },
                  new byte[10]);
        // A search for K must find both elements, so reading element 2's keys across rows still
        // finds its K.
        assertArrayEquals(new long[] { 1, 2 }, pm.retrieveIdsWithKey(7, "K", 1));
        pm.close();
        conn.close();
    }

    /** A nested module that keeps a value over passivation as its connection state. */
    public static class ConnStateChildImpl extends ApplicationModuleImpl
    {
        /**
         * Stays null unless set, and passivation writes nothing for null.
         */
        String mValue;

        protected void passivateConnectionState(Document doc, Element parent)
        {
            if (mValue != null)
                parent.appendChild(doc.createTextNode(mValue));
        }

        protected void activateConnectionState(Element parent)
        {
            // A missing element activates as null, so a module saved without a value comes back
            // without one.
            mValue = (parent == null) ? null : parent.getTextContent();
        }
    }

    /** Only the first of two nested modules of model/ConnStateModule.xml has connection state. */
    @Test
    public void connectionStateGoesBackToItsOwnModule() throws Exception
    {
        String url = url("connstate");
        Example.createTables(url);
        ApplicationModuleImpl am = ApplicationModuleImpl.createRootApplicationModule("model.ConnStateModule",
                                                                                     SessionImpl.init(new Hashtable()));
        am.getTransaction().connect(url, "scott", "tiger");
        ((ConnStateChildImpl)am.findApplicationModule("First")).mValue = "first";
        // Only First was given a value, so only it writes connection state in this save.
        int id = am.passivateState(null);

        ApplicationModuleImpl am2 = ApplicationModuleImpl.createRootApplicationModule("model.ConnStateModule",
                                                                                      SessionImpl.init(new Hashtable()));
        am2.getTransaction().connect(url, "scott", "tiger");
        am2.activateState(id, false);
        assertEquals("first", ((ConnStateChildImpl)am2.findApplicationModule("First")).mValue);
        // Second had nothing saved and stays null, so the value went back to First alone.
        assertNull(((ConnStateChildImpl)am2.findApplicationModule("Second")).mValue);
    }
}
