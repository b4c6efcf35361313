/*
 * Exercises posting, commit, rollback, change sets, read-only and key checks, batch mode and
 * locking against one H2 in-memory database that all tests of the class share. createTables runs
 * once before the tests. Each test then starts its own root module with connect(), so each has a
 * transaction of its own. query reads committed data through a separate JDBC connection, while
 * queryInTxn goes through the module's transaction so that posted but uncommitted rows show.
 * Committed changes stay in the shared tables, so the tests use different department numbers for
 * new rows.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import example.Example;
import oracle.jbo.AlreadyLockedException;
import oracle.jbo.DMLConstraintException;
import oracle.jbo.DMLException;
import oracle.jbo.Key;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.Row;
import oracle.jbo.RowInconsistentException;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.ViewObject;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ChangeTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database open even while no connection is, so the
     * tables made once in createTables outlive every connection.
     */
    private static final String URL = "jdbc:oracle:h2:mem:changetest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void createTables() throws Exception
    {
        Example.createTables(URL);
    }

    private static ApplicationModuleImpl connect()
    {
        return Example.startConnected(URL);
    }

    /**
     * Joins columns with commas and rows with semicolons: the rows (20, AUSTIN) and (50, BOSTON)
     * give 20,AUSTIN;50,BOSTON, and no rows give the empty string.
     */
    private static String query(String sql) throws Exception
    {
        try (Connection conn = DriverManager.getConnection(URL, "scott", "tiger");
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql))
        {
            StringBuilder sb = new StringBuilder();
            while (rs.next())
            {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(i > 1 ? "," : sb.length() > 0 ? ";" : "").append(rs.getString(i));
            }
            return sb.toString();
        }
    }

    /** Reads through the transaction's own connection, so that posted but uncommitted rows show. */
    private static String queryInTxn(ApplicationModuleImpl am, String sql) throws Exception
    {
        try (Statement stmt = am.getDBTransaction().createStatement(1);
             ResultSet rs = stmt.executeQuery(sql))
        {
            // Only the first column of the first row, or null when no row matches.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Re-runs the query, then scans from the first row. value.equals keeps null attributes from
     * throwing, and null is returned when no row matches.
     */
    private static Row find(ViewObject vo, String attr, Object value)
    {
        vo.executeQuery();
        for (Row r = vo.first(); r != null; r = vo.next())
            if (value.equals(r.getAttribute(attr)))
                return r;
        return null;
    }

    @Test
    public void insertUpdateDeleteCommitted() throws Exception
    {
        ApplicationModuleImpl am = connect();
        ViewObject depts = am.findViewObject("DeptView1");
        depts.executeQuery();
        Row row = depts.createRow();
        row.setAttribute("Deptno", 50);
        row.setAttribute("Dname", "TESTING");
        row.setAttribute("Loc", "BOSTON");
        depts.insertRow(row);
        find(depts, "Deptno", 20).setAttribute("Loc", "AUSTIN");
        // The employee is removed through the nested module, yet the root module's commit below
        // writes this removal along with the department changes.
        find(am.findApplicationModule("Nested1").findViewObject("EmpView2"), "Empno", 7499).remove();
        am.getTransaction().commit();

        assertEquals("20,AUSTIN;50,BOSTON", query("SELECT DEPTNO, LOC FROM DEPT WHERE DEPTNO IN (20, 50) ORDER BY DEPTNO"));
        assertEquals("", query("SELECT ENAME FROM EMP WHERE EMPNO = 7499"));
        // A second module reads afresh from the database, so the committed values show there too.
        ApplicationModuleImpl other = connect();
        ViewObject fresh = other.findViewObject("DeptView1");
        assertEquals("AUSTIN", find(fresh, "Deptno", 20).getAttribute("Loc"));
        assertEquals("TESTING", find(fresh, "Deptno", 50).getAttribute("Dname"));
        assertNull(find(other.findApplicationModule("Nested1").findViewObject("EmpView2"), "Empno", 7499));
    }

    @Test
    public void postChangesThenRollback() throws Exception
    {
        ApplicationModuleImpl am = connect();
        ViewObject depts = am.findViewObject("DeptView1");
        find(depts, "Deptno", 10).setAttribute("Loc", "PARIS");
        Row row = depts.createRow();
        row.setAttribute("Deptno", 60);
        depts.insertRow(row);
        // postChanges sends the DML to the database without committing it.
        am.getTransaction().postChanges();
        assertEquals("PARIS", queryInTxn(am, "SELECT LOC FROM DEPT WHERE DEPTNO = 10"));
        assertEquals("60", queryInTxn(am, "SELECT DEPTNO FROM DEPT WHERE DEPTNO = 60"));
        // A separate connection still sees the committed value, as the posted change is not yet
        // committed.
        assertEquals("NEW YORK", query("SELECT LOC FROM DEPT WHERE DEPTNO = 10"));

        // Rollback undoes the posted rows in the database and the cached changes, leaving the
        // transaction clean.
        am.getTransaction().rollback();
        assertFalse(am.getTransaction().isDirty());
        assertNull(queryInTxn(am, "SELECT DEPTNO FROM DEPT WHERE DEPTNO = 60"));
        // Re-querying shows the table's value again and no department 60.
        assertEquals("NEW YORK", find(depts, "Deptno", 10).getAttribute("Loc"));
        assertNull(find(depts, "Deptno", 60));
    }

    @Test
    public void changeSetReplaysOverARowChangedUnderneath() throws Exception
    {
        ApplicationModuleImpl am = connect();
        find(am.findViewObject("DeptView1"), "Deptno", 20).setAttribute("Dname", "LABS");
        // Commits the LABS change and returns an id under which the change set is kept.
        int id = am.getTransaction().commitAndSaveChangeSet();
        try (Connection conn = DriverManager.getConnection(URL, "scott", "tiger"))
        {
            // An outside update commits RESEARCH over LABS.
            conn.createStatement().executeUpdate("UPDATE DEPT SET DNAME = 'RESEARCH' WHERE DEPTNO = 20");
        }
        // Replaying the change set sets Dname back to LABS, which the commit then writes over the
        // outside value.
        am.getTransaction().applyChangeSet(id);
        am.getTransaction().commit();
        assertEquals("LABS", query("SELECT DNAME FROM DEPT WHERE DEPTNO = 20"));
    }

    @Test
    public void readOnlyAttributes()
    {
        ApplicationModuleImpl am = connect();
        EntityDefImpl def = EntityDefImpl.findDefObject("model.FixedDept");
        // findByPrimaryKey brings the row from the table, so it is not new.
        EntityImpl fetched = def.findByPrimaryKey(am.getDBTransaction(), new Key(new Object[] { 10 }));
        assertEquals("ACCOUNTING", fetched.getAttribute("Dname"));
        try
        {
            fetched.setAttribute("Deptno", 11);
            fail("key is updateable only while new");
        }
        catch (ReadOnlyAttrException e)
        {
        }
        EntityImpl created = def.createInstance(am.getDBTransaction(), null);
        // A new instance accepts its key, unlike the fetched one.
        created.setAttribute("Deptno", 70);
        try
        {
            created.setAttribute("Loc", "ROME");
            fail("Loc is never updateable");
        }
        catch (ReadOnlyAttrException e)
        {
        }
    }

    /** A new row whose alternate key equals a fetched row's is checked against the table by that key. */
    @Test
    public void duplicateAltKeyFoundInTable()
    {
        ApplicationModuleImpl am = connect();
        EntityDefImpl def = EntityDefImpl.findDefObject("model.AltKeyDept");
        EntityImpl fetched = def.findByPrimaryKey(am.getDBTransaction(), new Key(new Object[] { 10 }));
        assertEquals("ACCOUNTING", fetched.getAttribute("Dname"));
        EntityImpl created = def.createInstance(am.getDBTransaction(), null);
        created.setAttribute("Deptno", 91);
        try
        {
            // Giving the new row the Dname of a department already in the table throws
            // TooManyObjectsException as soon as it is set.
            created.setAttribute("Dname", "ACCOUNTING");
            fail("alternate key ACCOUNTING is in the table");
        }
        catch (TooManyObjectsException e)
        {
        }
    }

    /** A second change to an alternate-key attribute keeps the table's value as the original; a key set to null has changed. */
    @Test
    public void alternateKeyChangedTwiceKeepsItsOriginal()
    {
        ApplicationModuleImpl am = connect();
        EntityDefImpl def = EntityDefImpl.findDefObject("model.AltKeyDept");
        EntityImpl dept = def.findByPrimaryKey(am.getDBTransaction(), new Key(new Object[] { 20 }));
        Object dname = dept.getAttribute("Dname");
        dept.setAttribute("Dname", "FIRST");
        dept.setAttribute("Dname", "SECOND");
        // After two changes the posted value is still the one read from the table, not FIRST.
        assertEquals(dname, dept.getPostedAttribute(def.getAttributeIndexOf("Dname")));
        // Setting the key to null counts as a change of the alternate key.
        dept.setAttribute("Dname", null);
        assertTrue(dept.isAltKeyChanged(1));
    }

    /** Inserts a new department, then one whose number is in the table but not fetched yet: the database finds the duplicate. */
    private static Row insertWithDuplicate(ViewObject depts, int deptno, int duplicate)
    {
        // The first row is new and valid; only the second clashes with the table.
        Row row = depts.createRow();
        row.setAttribute("Deptno", deptno);
        depts.insertRow(row);
        Row dup = depts.createRow();
        dup.setAttribute("Deptno", duplicate);
        depts.insertRow(dup);
        return dup;
    }

    @Test
    public void duplicateKeyRollsBackToSavepoint() throws Exception
    {
        ApplicationModuleImpl am = connect();
        ViewObject depts = am.findViewObject("DeptView1");
        // Department 10 is in the table but not fetched, so the clash shows up only when the
        // commit posts the rows.
        Row dup = insertWithDuplicate(depts, 80, 10);
        try
        {
            am.getTransaction().commit();
            fail("duplicate key");
        }
        catch (DMLConstraintException e)
        {
            // The name of the primary key constraint, read from the database, must appear in the
            // message.
            String pk = query("SELECT CONSTRAINT_NAME FROM ALL_CONSTRAINTS WHERE TABLE_NAME = 'DEPT' AND CONSTRAINT_TYPE = 'P'");
            assertTrue(e.getMessage(), e.getMessage().contains(", " + pk + "]"));   // the constraint's name
        }
        // Department 80 is not in the table even inside the transaction, so the failed post was
        // undone back to a savepoint.
        assertNull(queryInTxn(am, "SELECT DEPTNO FROM DEPT WHERE DEPTNO = 80"));
        // Removing the clashing row lets the next commit write department 80 alone.
        dup.remove();
        am.getTransaction().commit();
        assertEquals("80", query("SELECT DEPTNO FROM DEPT WHERE DEPTNO = 80"));

        // After the query, department 10 is fetched and in the entity cache, so the clash is found
        // before any post.
        depts.executeQuery();
        Row again = depts.createRow();
        try
        {
            again.setAttribute("Deptno", 10);   // fetched: the entity cache finds the duplicate
            depts.insertRow(again);
            fail("duplicate key in cache");
        }
        catch (TooManyObjectsException e)
        {
        }
    }

    /** A failed batch whose update count names no row is reported once, not posted again and again. */
    @Test(timeout = 20000)
    public void failedBatchIsReportedOnce() throws Exception
    {
        // The test's timeout of 20000 ms ends it should the failed batch be posted again and
        // again.
        ApplicationModuleImpl am = connect();
        DBTransactionImpl txn = (DBTransactionImpl)am.getDBTransaction();
        // Only Dept rows are posted in batch mode here.
        txn.setBatchModeForEntity(EntityDefImpl.findDefObject("model.Dept"), true);
        // Department 20 is in the table, so the batch fails on that row.
        insertWithDuplicate(am.findViewObject("DeptView1"), 83, 20);
        try
        {
            am.getTransaction().commit();
            fail("duplicate key");
        }
        catch (DMLException e)
        {
        }
        // Rollback drops department 83, which never reached the table.
        am.getTransaction().rollback();
        assertEquals("", query("SELECT DEPTNO FROM DEPT WHERE DEPTNO = 83"));
    }

    /** In batch mode a new row reads back the value that the database gave its retrieved-on-insert column. */
    @Test
    public void batchInsertReadsBackRetrievedOnInsertValue() throws Exception
    {
        ApplicationModuleImpl am = connect();
        DBTransactionImpl txn = (DBTransactionImpl)am.getDBTransaction();
        // The table gives LOC a database default, HERE, which the row never sets.
        txn.createStatement(1).execute("CREATE TABLE RDEPT (DEPTNO NUMBER(2) PRIMARY KEY, LOC VARCHAR2(13) DEFAULT 'HERE')");
        EntityDefImpl def = EntityDefImpl.findDefObject("model.RefreshDept");
        txn.setBatchModeForEntity(def, true);
        EntityImpl dept = def.createInstance(txn, null);
        dept.setAttribute("Deptno", 1);
        txn.postChanges();
        // After posting, the row holds the default that the database gave Loc.
        assertEquals("HERE", dept.getAttribute("Loc"));
    }

    @Test
    public void locking() throws Exception
    {
        ApplicationModuleImpl holder = connect();
        Row held = find(holder.findViewObject("DeptView1"), "Deptno", 30);
        // holder keeps the lock on department 30 until its rollback below.
        held.lock();
        ApplicationModuleImpl other = connect();
        try
        {
            // A second module cannot lock the same row while holder keeps it.
            find(other.findViewObject("DeptView1"), "Deptno", 30).lock();
            fail("row is locked by another transaction");
        }
        catch (AlreadyLockedException e)
        {
        }
        // Rollback releases the lock.
        holder.getTransaction().rollback();

        ApplicationModuleImpl optimist = connect();
        optimist.getTransaction().setLockingMode(2);
        // The row is fetched before the outside update below.
        Row row = find(optimist.findViewObject("DeptView1"), "Deptno", 30);
        try (Connection conn = DriverManager.getConnection(URL, "scott", "tiger");
             Statement stmt = conn.createStatement())
        {
            // Changes the row after it was fetched, through an outside committed update.
            stmt.executeUpdate("UPDATE DEPT SET LOC = 'MIAMI' WHERE DEPTNO = 30");
        }
        row.setAttribute("Dname", "MARKETING");
        try
        {
            // The commit finds the row changed in the table since it was fetched and throws
            // RowInconsistentException.
            optimist.getTransaction().commit();
            fail("row was changed by another transaction");
        }
        catch (RowInconsistentException e)
        {
        }
        // Dname keeps SALES, so the refused change was not written.
        assertEquals("SALES", query("SELECT DNAME FROM DEPT WHERE DEPTNO = 30"));
    }
}
