/*
 * Checks master-detail coordination between view objects. The links tested are the one from the
 * module definition, links created at run time by attribute pairs, by an entity association name
 * and by a view link definition, and accessors declared in view and entity definitions. names()
 * resets an iterator and collects every row's Ename, so its result does not depend on where
 * iteration stood before. Each test starts its own connected module on one in-memory database,
 * created once for the class. The employees seen here are CLARK and KING in department 10, SMITH
 * and JONES in 20, and ALLEN in the last department.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.Example;
import oracle.jbo.AttributeDef;
import oracle.jbo.NameClashException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.ViewObject;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MasterDetailTest
{
    static final String URL = "jdbc:oracle:h2:mem:masterdetail;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void tables() throws Exception
    {
        Example.createTables(URL);
    }

    static ApplicationModuleImpl start()
    {
        return Example.startConnected(URL);
    }

    static List<Object> names(RowIterator rows)
    {
        List<Object> names = new ArrayList<Object>();
        // reset() moves the iterator before the first row, so the loop below visits every row.
        rows.reset();
        while (rows.hasNext())
            names.add(rows.next().getAttribute("Ename"));
        return names;
    }

    @Test
    public void detailFollowsMaster()
    {
        ApplicationModuleImpl am = start();
        ViewObject depts = am.findViewObject("DeptView1");
        ViewObject emps = am.findViewObject("EmpView1");
        depts.executeQuery();
        assertEquals(10, ((Number)depts.first().getAttribute("Deptno")).intValue());
        assertEquals(Arrays.asList("CLARK", "KING"), names(emps));
        depts.next();
        assertEquals(Arrays.asList("SMITH", "JONES"), names(emps));
        try
        {
            // The module already holds a view link named DeptEmpLink1 from its definition, so
            // creating another with that name throws NameClashException.
            am.createViewLink("DeptEmpLink1", "model.DeptEmpLink", depts, emps);
            fail();
        }
        catch (NameClashException e)
        {
        }

        ViewObject masters = am.createViewObject("Depts", "model.DeptView");
        ViewObject details = am.createViewObject("Emps", "model.EmpView");
        // The link pairs masters.Deptno with details.Deptno; Staff is the accessor through which a
        // master row returns its detail rows, used on the research row below.
        am.createViewLinkBetweenViewObjects("ByColumns", "Staff", masters,
            new AttributeDef[] { masters.findAttributeDef("Deptno") }, details,
            new AttributeDef[] { details.findAttributeDef("Deptno") }, null);
        // first() and then next() leave the second department, 20 (RESEARCH), current.
        masters.first();
        Row research = masters.next();
        assertEquals(Arrays.asList("SMITH", "JONES"), names(details));
        assertEquals(Arrays.asList("SMITH", "JONES"), names((RowIterator)research.getAttribute("Staff")));

        ViewObject masters2 = am.createViewObject("Depts2", "model.DeptView");
        ViewObject details2 = am.createViewObject("Emps2", "model.EmpView");
        // The link takes its attribute pairs from the entity association instead of listing them.
        am.createViewLinkFromEntityAssocName("ByAssoc", "model.EmpDeptFkAssoc", masters2, details2);
        masters2.last();
        assertEquals(Arrays.asList("ALLEN"), names(details2));

        // getEntity(0) is the row's first entity; its Dept accessor leads to the employee's
        // department, whose Emps accessor leads back to that department's employees.
        EntityImpl dept = (EntityImpl)((ViewRowImpl)details.first()).getEntity(0).getAttribute("Dept");
        assertEquals("RESEARCH", dept.getAttribute("Dname"));
        assertEquals(Arrays.asList("SMITH", "JONES"), names((RowIterator)dept.getAttribute("Emps")));
    }

    @Test
    public void accessorsDeclaredInViewDefinitions()
    {
        ApplicationModuleImpl am = start();
        // DeptNamesView's definition declares the EmpNamesView accessor; first() returns
        // department 10.
        Row accounting = am.createViewObject("DeptNames", "model.DeptNamesView").first();
        RowIterator staff = (RowIterator)accounting.getAttribute("EmpNamesView");
        assertEquals(Arrays.asList("CLARK", "KING"), names(staff));
        Row clark = staff.first();
        // In the other direction the accessor returns a single master Row, not a row set.
        assertEquals("ACCOUNTING", ((Row)clark.getAttribute("DeptNamesView")).getAttribute("Dname"));
    }

    /** The detail count for given master rows, asked before the detail has ever run. */
    @Test
    public void detailEstimatedCountBeforeFirstExecute()
    {
        ApplicationModuleImpl am = start();
        ViewObject masters = am.createViewObject("Depts", "model.DeptView");
        ViewObjectImpl details = (ViewObjectImpl)am.createViewObject("Emps", "model.EmpView");
        am.createViewLink("Link", "model.DeptEmpLink", masters, details);
        // The key holds the one key value, department number 20, and masters has not been executed
        // explicitly.
        Row research = masters.getRow(new oracle.jbo.Key(new Object[] { Integer.valueOf(20) }));
        // The estimate counts only the detail rows of the given master rows: department 20 has
        // two, SMITH and JONES.
        assertEquals(2, details.getDetailEstimatedRowCount(new Row[] { research }));
    }

    /** Filtering a detail row set with a qualifier looks at that row set's rows only. */
    @Test
    public void qualifierFiltersTheDetailRows()
    {
        ApplicationModuleImpl am = start();
        Row accounting = am.createViewObject("DeptNames", "model.DeptNamesView").first();
        ViewRowSetImpl staff = (ViewRowSetImpl)accounting.getAttribute("EmpNamesView");
        // Deptno = 10 matches CLARK and KING; SMITH also matches, by name, but belongs to
        // department 20 and is outside this row set, so he is not returned.
        Row[] found = staff.getFilteredRows(new RowQualifier("Deptno = 10 OR Ename = 'SMITH'"));
        List<Object> names = new ArrayList<Object>();
        for (Row r : found)
            names.add(r.getAttribute("Ename"));
        assertEquals(Arrays.asList("CLARK", "KING"), names);
    }

    /** A link given its destination before its source ties them as master and detail. */
    @Test
    public void linkTakesItsDestinationBeforeItsSource()
    {
        ApplicationModuleImpl am = start();
        ViewObject depts = am.createViewObject("LateDepts", "model.DeptView");
        ViewObject emps = am.createViewObject("LateEmps", "model.EmpView");
        // createRef makes the link from its definition with neither end set; the two setters below
        // attach them, destination first.
        ViewLinkImpl vl = (ViewLinkImpl)ComponentObjectImpl.createRef("LateLink", ViewLinkDefImpl.findDefObject("model.DeptEmpLink"));
        vl.setDestination(emps);
        vl.setSource(depts);
        // Making department 10 current shows that the late-attached link now drives the detail.
        depts.first();
        assertEquals(Arrays.asList("CLARK", "KING"), names(emps));
    }
}
