/*
 * Checks how view objects query the example department and employee tables: navigation and key
 * lookup, positional and named binds, range paging, criteria and in-memory sorting, calculated and
 * join attributes, failing queries, and a reconnect under a row match. The tables are created once
 * in an in-memory H2 database that DB_CLOSE_DELAY=-1 keeps open for the whole class. Each test
 * starts its own connected root module, but all of them share the same rows. Tests that change
 * rows put them back, because the others assert exactly five employees and three departments.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.List;

import example.Example;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.SQLStmtException;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ViewCriteriaImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class QueryTest
{
    static final String URL = "jdbc:oracle:h2:mem:querytest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void tables() throws Exception
    {
        Example.createTables(URL);
    }

    static ApplicationModuleImpl connected()
    {
        return Example.startConnected(URL);
    }

    /** The values of one attribute of the rows, from the first row on. */
    static List names(RowIterator it, String attr)
    {
        // Starts at first(), so every row is read whatever the current row was; String.valueOf
        // turns a null attribute into "null" rather than failing.
        List list = new ArrayList();
        for (Row r = it.first(); r != null; r = it.next())
            list.add(String.valueOf(r.getAttribute(attr)));
        return list;
    }

    static List names(Row[] rows, String attr)
    {
        // Same as above for a fixed array, such as the rows from getAllRowsInRange, kept in array
        // order.
        List list = new ArrayList();
        for (Row r : rows)
            list.add(String.valueOf(r.getAttribute(attr)));
        return list;
    }

    static List list(String... values)
    {
        return java.util.Arrays.asList(values);
    }

    @Test
    public void queryReturnsRowsInOrder()
    {
        ViewObject vo = connected().findViewObject("DeptView1");
        vo.executeQuery();
        assertTrue(vo.hasNext());
        Row r = vo.next();
        assertEquals(10, ((Number) r.getAttribute("Deptno")).intValue());
        // Attribute index 1 reads the same value as Dname, by position.
        assertEquals("ACCOUNTING", r.getAttribute(1));
        assertEquals("SALES", vo.last().getAttribute("Dname"));
        // previous() from the last row steps back one, so the department order is 10, 20, 30.
        assertEquals("RESEARCH", vo.previous().getAttribute("Dname"));
        assertEquals("ACCOUNTING", vo.first().getAttribute("Dname"));
        assertEquals(3, vo.getRowCount());
        assertEquals(3, vo.getEstimatedRowCount());

        // Looks up department 20 by its single-column key, asking for at most one row.
        Row[] found = vo.findByKey(new Key(new Object[] { Integer.valueOf(20) }), 1);
        assertEquals(1, found.length);
        assertEquals("RESEARCH", found[0].getAttribute("Dname"));
    }

    @Test
    public void whereClauseBindsAndOrderNarrowTheRows()
    {
        ApplicationModuleImpl am = connected();
        ViewObject emps = am.createViewObject("Emps", "model.EmpView");
        // :1 is a positional bind filled from index 0 of the array on the next line; DESC puts
        // SMITH before JONES.
        emps.setWhereClause("Emp.DEPTNO = :1");
        emps.setWhereClauseParams(new Object[] { Integer.valueOf(20) });
        emps.setOrderByClause("Emp.ENAME DESC");
        emps.executeQuery();
        assertEquals(list("SMITH", "JONES"), names(emps, "Ename"));

        ViewObject named = am.createViewObject("Named", "model.EmpCalcView");
        // pDeptno is a named bind of EmpCalcView; the value 10 leaves CLARK and KING.
        named.setNamedWhereClauseParam("pDeptno", Integer.valueOf(10));
        named.executeQuery();
        assertEquals(list("CLARK", "KING"), names(named, "Ename"));
    }

    @Test
    public void rangePagingGivesThePage()
    {
        ViewObjectImpl emps = (ViewObjectImpl) connected().createViewObject("Emps", "model.EmpView");
        emps.setRangeSize(2);
        emps.executeQuery();
        // The range start is zero-based: of SMITH, ALLEN, JONES, CLARK, KING, a start of 2 with
        // size 2 gives the rows at 2 and 3, JONES and CLARK.
        emps.setRangeStart(2);
        assertEquals(list("JONES", "CLARK"), names(emps.getAllRowsInRange(), "Ename"));

        emps.setAccessMode((byte) 2);  // range paging: the ROWNUM query fetches only the page
        emps.executeQuery();
        // The page must come out the same when only the page is fetched, so both access modes
        // agree.
        emps.setRangeStart(2);
        assertEquals(list("JONES", "CLARK"), names(emps.getAllRowsInRange(), "Ename"));
    }

    @Test
    public void criteriaAndInMemorySort()
    {
        ViewObject emps = connected().createViewObject("Emps", "model.EmpView");
        ViewCriteriaImpl vc = (ViewCriteriaImpl) emps.createViewCriteria();
        ViewCriteriaImpl.CriteriaRow row = vc.createViewCriteriaRow();
        row.setAttribute("Job", "MANAGER");
        vc.add(row);
        // One criteria row with Job = MANAGER matches JONES and CLARK.
        emps.applyViewCriteria(vc);
        emps.executeQuery();
        assertEquals(list("JONES", "CLARK"), names(emps, "Ename"));

        // Null drops the criteria, so all five rows come back and the sort alone orders them by
        // salary, highest first.
        emps.applyViewCriteria(null);
        emps.setSortBy("Sal desc");
        emps.executeQuery();
        assertEquals(list("KING", "JONES", "CLARK", "ALLEN", "SMITH"), names(emps, "Ename"));
    }

    @Test
    public void sqlOnlyViewAndCalculatedAttributes()
    {
        ApplicationModuleImpl am = connected();
        ViewObject sums = am.createViewObject("Sums", "model.DeptSalView");
        sums.executeQuery();
        assertEquals(list("ACCOUNTING", "RESEARCH", "SALES"), names(sums, "Dname"));
        // The first row is ACCOUNTING, whose total covers CLARK and KING.
        assertEquals(7450, ((Number) sums.first().getAttribute("Total")).intValue());

        ViewObject calc = am.createViewObject("Calc", "model.EmpCalcView");
        calc.executeQuery();
        Row smith = calc.first();
        assertEquals(9600, ((Number) smith.getAttribute("AnnualSal")).intValue());
        assertEquals("SMITH/CLERK/20", smith.getAttribute("Label"));   // a number joins a string
    }

    @Test
    public void joinViewShowsAndRefreshesReferenceRows() throws Exception
    {
        ApplicationModuleImpl am = connected();
        ViewObject emps = am.createViewObject("EmpDepts", "model.EmpDeptView");
        emps.executeQuery();
        assertEquals(list("RESEARCH", "SALES", "RESEARCH", "ACCOUNTING", "ACCOUNTING"), names(emps, "Dname"));

        Row smith = emps.first();
        // Changing the foreign key makes the department attributes show department 30 at once.
        smith.setAttribute("Deptno", Integer.valueOf(30));
        assertEquals("SALES", smith.getAttribute("Dname"));
        assertEquals("CHICAGO", smith.getAttribute("Loc"));
        // Puts SMITH back in department 20 so the commit below leaves the department the other
        // tests expect.
        smith.setAttribute("Deptno", Integer.valueOf(20));

        Row row = emps.createRow();
        row.setAttribute("Empno", Integer.valueOf(7900));
        row.setAttribute("Ename", "JAMES");
        row.setAttribute("Deptno", Integer.valueOf(10));
        emps.insertRow(row);
        assertEquals("ACCOUNTING", row.getAttribute("Dname"));
        // The commit writes JAMES; a separate JDBC connection then checks the row reached the
        // table.
        am.getTransaction().commit();
        try (java.sql.Connection conn = java.sql.DriverManager.getConnection(URL, "scott", "tiger");
             java.sql.Statement stmt = conn.createStatement())
        {
            java.sql.ResultSet rs = stmt.executeQuery("SELECT ENAME, DEPTNO FROM EMP WHERE EMPNO = 7900");
            assertTrue(rs.next());
            assertEquals("JAMES", rs.getString(1));
            assertEquals(10, rs.getInt(2));
            stmt.executeUpdate("DELETE FROM EMP WHERE EMPNO = 7900");  // the other tests count the five rows
        }
    }

    @Test(expected = SQLStmtException.class)
    public void whereClauseNamingNoColumnFails()
    {
        ViewObject emps = connected().createViewObject("Emps", "model.EmpView");
        // A clause naming no column must make the query throw SQLStmtException instead of
        // returning rows.
        emps.setWhereClause("NO_SUCH_COLUMN = 1");
        emps.executeQuery();
    }

    /** Named binding: a value set by position stays bound when a named parameter is redefined. */
    @Test
    public void positionalValueSurvivesRedefinedNamedParam()
    {
        ViewObjectImpl named = (ViewObjectImpl) connected().createViewObject("Named", "model.EmpCalcView");
        // Mixes two named binds with the positional :1, which setWhereClauseParam(0, ...) fills.
        named.setWhereClause("Emp.DEPTNO = :pDeptno AND Emp.SAL > :1 AND Emp.SAL < :pMax");
        named.setWhereClauseParam(0, Integer.valueOf(1000));
        named.defineNamedWhereClauseParam("pMax", Integer.valueOf(9000), null);
        // Redefining pMax replaces 9000 with 3000; the single expected row JONES needs both this
        // bound and the positional 1000 to be bound.
        named.defineNamedWhereClauseParam("pMax", Integer.valueOf(3000), null);
        named.executeQuery();
        assertEquals(list("JONES"), names(named, "Ename"));
    }

    /** Counts the range refresh and scroll events of a row set. */
    static class Events implements oracle.jbo.RowSetListener
    {
        /**
         * Only refresh and scroll events are counted; the other callbacks do nothing.
         */
        int mRefreshed;
        int mScrolled;

        public void rangeRefreshed(oracle.jbo.RangeRefreshEvent event) { mRefreshed++; }
        public void rangeScrolled(oracle.jbo.ScrollEvent event) { mScrolled++; }
        public void rowInserted(oracle.jbo.InsertEvent event) { }
        public void rowDeleted(oracle.jbo.DeleteEvent event) { }
        public void rowUpdated(oracle.jbo.UpdateEvent event) { }
        public void navigated(oracle.jbo.NavigationEvent event) { }
    }

    /** Row filter values that move the row set onto another queried collection refresh its range. */
    @Test
    public void rowFilterValuesRefreshTheRange()
    {
        ViewObjectImpl emps = (ViewObjectImpl) connected().createViewObject("Emps", "model.EmpView");
        emps.setWhereClause("Emp.DEPTNO = :1");
        emps.setWhereClauseParams(new Object[] { Integer.valueOf(20) });
        emps.executeQuery();
        // A second row set of the same view object, queried for department 10, so a collection for
        // that value already exists.
        ViewRowSetImpl other = (ViewRowSetImpl) emps.createRowSet("Other");
        other.setWhereClauseParams(new Object[] { Integer.valueOf(10) });
        other.executeQuery();

        Events events = new Events();
        emps.addListener(events);
        emps.setRowFilterValues(new Object[] { Integer.valueOf(10) });   // the collection "Other" queried
        // Exactly one range refresh is expected, and the range now begins at CLARK, the first
        // employee of department 10.
        assertEquals(1, events.mRefreshed);
        assertEquals("CLARK", emps.getAllRowsInRange()[0].getAttribute("Ename"));
    }

    /** A range restore whose query fails leaves the scroll events of the row set working. */
    @Test
    public void failedRangeRestoreKeepsEvents()
    {
        ViewObjectImpl emps = (ViewObjectImpl) connected().createViewObject("Emps", "model.EmpView");
        emps.setWhereClause("NO_SUCH_COLUMN = 1");
        try
        {
            // Runs the range preparation against the broken clause; its query must throw before
            // fail() is reached.
            emps.getDefaultRowSet().getDefaultRowSetIterator().prepareRangeForBatchMode(true, -1, 0, 2, false);
            fail();
        }
        catch (SQLStmtException e)
        {
        }
        // Clearing the clause lets the normal query succeed on the same row set.
        emps.setWhereClause(null);
        emps.executeQuery();
        Events events = new Events();
        emps.addListener(events);
        emps.setRangeSize(2);
        // With range size 2, scrolling by 2 must still give exactly one scroll event to the
        // listener added after the failure.
        emps.scrollRange(2);
        assertEquals(1, events.mScrolled);
    }

    /**
     * After a reconnect that finds the last row held gone, the rows read again to fill the
     * collection still have to meet the view's row match.
     */
    @Test
    public void reconnectKeepsOutRowsTheRowMatchRejects() throws Exception
    {
        // Set for this test only and cleared in the finally block, so other tests in this JVM run
        // without it.
        System.setProperty("jbo.disconnect.level", "1");
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(URL, "scott", "tiger"))
        {
            ApplicationModuleImpl am = connected();
            ViewObjectImpl vo = (ViewObjectImpl)am.createViewObject("LowPaid", "model.EmpView");
            // Rows are managed by key and kept to salaries below 3000, so KING never belongs in
            // the result.
            vo.setManageRowsByKey(true);
            vo.setRowMatch(new oracle.jbo.RowMatch("Sal < 3000"));
            vo.setRangeSize(2);
            vo.first();
            assertEquals(2, vo.getFetchedRowCount());   // SMITH, ALLEN; the cursor stays open
            // Deletes ALLEN, one of the two rows already fetched, through a separate connection,
            // and commits so the module's reconnect finds it gone.
            c.createStatement().execute("DELETE FROM EMP WHERE EMPNO = 7499");
            c.commit();
            try
            {
                am.getTransaction().disconnect(true);
                am.getTransaction().reconnect();
                // A range size of -1 takes all rows, so reading goes past the fetched pair; ALLEN
                // stays as the row held, and the rows read again still leave out KING.
                vo.setRangeSize(-1);
                assertEquals(list("SMITH", "ALLEN", "JONES", "CLARK"), names(vo, "Ename"));
            }
            finally
            {
                // Puts ALLEN back with the same values, since every test in the class shares this
                // database.
                c.createStatement().execute("INSERT INTO EMP VALUES (7499, 'ALLEN', 'SALESMAN', 1600, 30)");
                c.commit();
            }
        }
        finally
        {
            System.clearProperty("jbo.disconnect.level");
        }
    }
}
