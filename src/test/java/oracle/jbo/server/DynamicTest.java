/*
 * Checks the module calls that build view objects at run time. A view object can be made from a
 * full query statement, optionally of a given subclass; from query clauses over an entity;
 * directly on an entity definition; or over another row set. executeCommand and dumpQueryResult
 * run raw SQL. Each test connects a fresh root module to the one in-memory database created for
 * the class, and QueryTest.names reads one attribute from every row of a view.
 */
package oracle.jbo.server;

import java.util.List;

import example.Example;
import oracle.jbo.Row;
import oracle.jbo.SQLStmtException;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ViewCriteriaImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class DynamicTest
{
    static final String URL = "jdbc:oracle:h2:mem:dynamictest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void tables() throws Exception
    {
        Example.createTables(URL);
    }

    static ApplicationModuleImpl connected()
    {
        return Example.startConnected(URL);
    }

    static List list(String... values)
    {
        return java.util.Arrays.asList(values);
    }

    /**
     * Empty subclass; the test checks that the class name given to createViewObjectFromQueryStmt
     * decides the type of the created view object.
     */
    public static class OwnView extends ViewObjectImpl
    {
    }

    @Test
    public void viewFromQueryStatementNamesAttributesFromColumns()
    {
        // Attribute names come from the column names or aliases: DEPTNO gives Deptno, and DNAME AS
        // DEPT_NAME gives DeptName, as asserted below.
        ViewObject vo = connected().createViewObjectFromQueryStmt("Depts",
            "SELECT DEPTNO, DNAME AS DEPT_NAME FROM DEPT WHERE DEPTNO < 30 ORDER BY DEPTNO", OwnView.class.getName());
        assertTrue(vo instanceof OwnView);
        vo.executeQuery();
        assertEquals(list("ACCOUNTING", "RESEARCH"), QueryTest.names(vo, "DeptName"));
        // Read through Number so the check holds whatever numeric class the column maps to.
        assertEquals(10, ((Number) vo.first().getAttribute("Deptno")).intValue());
    }

    @Test
    public void viewFromQueryClausesOverTheEntity()
    {
        // The two nulls leave those clauses unset; only the WHERE clause JOB = 'MANAGER' and the
        // ORDER BY ENAME clause apply, so the managers come back sorted by name.
        ViewObject vo = connected().createViewObjectFromQueryClauses("Managers", "model.Emp",
            null, null, "JOB = 'MANAGER'", "ENAME");
        vo.executeQuery();
        assertEquals(list("CLARK", "JONES"), QueryTest.names(vo, "Ename"));
    }

    @Test
    public void viewOnEntityInsertsARowThatCommits()
    {
        ApplicationModuleImpl am = connected();
        ViewObject vo = am.createViewObjectOnEntity("Emps", "model.Emp");
        vo.executeQuery();
        // Five employees exist before the insert.
        assertEquals(5, vo.getRowCount());
        Row r = vo.createRow();
        r.setAttribute("Empno", Integer.valueOf(7900));
        r.setAttribute("Ename", "JAMES");
        r.setAttribute("Deptno", Integer.valueOf(30));
        vo.insertRow(r);
        am.getTransaction().commit();

        // A separately connected second module finds the row, so the commit really wrote it to the
        // database.
        ViewObject check = connected().createViewObjectFromQueryStmt("Check",
            "SELECT ENAME FROM EMP WHERE EMPNO = 7900");
        check.executeQuery();
        assertEquals(list("JAMES"), QueryTest.names(check, "Ename"));
    }

    @Test
    public void viewOnRowSetShowsTheRowSetsRowsAndTakesCriteria()
    {
        ApplicationModuleImpl am = connected();
        ViewObject depts = am.findViewObject("DeptView1");
        // A SQL condition on the entity's table alias Dept; it drops department 10 from DeptView1.
        depts.setWhereClause("Dept.DEPTNO > 10");
        ViewObject vo = am.createViewObjectOnRowSet("OverDepts", depts);
        vo.executeQuery();
        assertEquals(list("RESEARCH", "SALES"), QueryTest.names(vo, "Dname"));
        // Criteria on the view over the row set narrow its rows further: of the departments above
        // 10, only the one located in DALLAS remains.
        ViewCriteriaImpl vc = (ViewCriteriaImpl) vo.createViewCriteria();
        ViewCriteriaImpl.CriteriaRow cr = vc.createViewCriteriaRow();
        cr.setAttribute("Loc", "DALLAS");
        vc.add(cr);
        vo.applyViewCriteria(vc);
        vo.executeQuery();
        assertEquals(list("RESEARCH"), QueryTest.names(vo, "Dname"));
    }

    @Test
    public void executeCommandAndDumpQueryResult()
    {
        ApplicationModuleImpl am = connected();
        // The update matches departments 20 and 30, so the returned count is 2; setting LOC to
        // itself leaves the data unchanged.
        assertEquals(2, am.executeCommand("UPDATE DEPT SET LOC = LOC WHERE DEPTNO > 10"));
        // The dump is a header line of column names, then one line per row, with tab-separated
        // fields and newline-ended lines.
        assertEquals("DEPTNO\tDNAME\n10\tACCOUNTING\n",
                     am.dumpQueryResult("SELECT DEPTNO, DNAME FROM DEPT WHERE DEPTNO = 10", null, null));
        try
        {
            am.executeCommand("UPDATE NO_SUCH_TABLE SET X = 1");
            fail();
        }
        catch (SQLStmtException e)
        {
            // The error code is compared as a string.
            assertEquals("27121", e.getErrorCode());
        }
    }
}
