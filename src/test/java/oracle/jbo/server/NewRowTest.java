package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import example.Example;
import oracle.jbo.NameValuePairs;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class NewRowTest
{
    private static final String URL = "jdbc:oracle:h2:mem:newrowtest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void createTables() throws Exception
    {
        Example.createTables(URL);
    }

    private static List<Object> names(ViewObject vo)
    {
        List<Object> names = new ArrayList<Object>();
        // reset() puts the row set before its first row so every row is read.
        vo.reset();
        while (vo.hasNext())
            names.add(vo.next().getAttribute("Ename"));
        return names;
    }

    /** A row inserted into a row set not yet queried shows once, both in a plain view object and in a detail. */
    @Test
    public void newRowBeforeFirstQueryShowsOnce()
    {
        ApplicationModuleImpl am = Example.start(new Hashtable());
        am.getTransaction().connect(URL, "scott", "tiger");
        ViewObject emps = am.createViewObject("E", "model.EmpView");
        Row row = emps.createRow();
        row.setAttribute("Empno", 9001);
        row.setAttribute("Ename", "NEWBIE");
        row.setAttribute("Deptno", 30);
        emps.insertRow(row);
        // The inserted row comes first, then the five queried rows; it must not appear a second
        // time when the query runs on first read.
        assertEquals(Arrays.asList("NEWBIE", "SMITH", "ALLEN", "JONES", "CLARK", "KING"), names(emps));

        ViewObject depts = am.findViewObject("DeptView1");
        ViewObject detail = am.findViewObject("EmpView1");
        depts.executeQuery();
        depts.next();
        depts.next(); // dept 20
        Row emp = detail.createRow();
        emp.setAttribute("Empno", 9002);
        emp.setAttribute("Ename", "ROOKIE");
        emp.setAttribute("Deptno", 20);
        detail.insertRow(emp);
        // The new row joins department 20's detail ahead of its two queried employees.
        assertEquals(Arrays.asList("ROOKIE", "SMITH", "JONES"), names(detail));
    }

    /** In bundled mode a bad value is kept on the entity attribute the view attribute maps to. */
    @Test
    public void bundledExceptionOnMappedAttribute()
    {
        ApplicationModuleImpl am = Example.start(new Hashtable());
        am.getTransaction().connect(URL, "scott", "tiger");
        ((DBTransactionImpl)am.getTransaction()).setBundledExceptionMode(true);
        ViewObject emps = am.createViewObject("C", "model.EmpCalcView");   // Deptno: view 3, entity 4
        ViewRowImpl row = (ViewRowImpl)emps.first();
        EntityImpl emp = row.getEntity(0);
        emp.setAttribute("Sal", "lots");                                     // entity attribute 3
        assertTrue(emp.hasAttributeException("Sal"));
        row.setAttribute("Deptno", "none");
        // View index 3 is Deptno, whose bad value is kept on entity attribute 4.
        assertTrue(row.hasAttributeException(3));
        assertFalse(row.hasAttributeException(0));
        // The second bad value does not replace the one already kept for Sal.
        assertTrue(emp.hasAttributeException("Sal"));
        // Rolling back drops the bad values held on the entity.
        am.getTransaction().rollback();
    }

    /** Values given at creation for attributes that live in the row itself, not in an entity. */
    @Test
    public void createAndInitKeepsRowOwnValues()
    {
        ApplicationModuleImpl am = Example.start(new Hashtable());
        am.getTransaction().connect(URL, "scott", "tiger");
        // With no entities, every attribute value is kept in the row itself.
        ViewObjectImpl sums = (ViewObjectImpl)am.createViewObject("S", "model.DeptSalView");   // no entities
        sums.addDynamicAttribute("Note");
        Row row = sums.createAndInitRow(new NameValuePairs(new String[] { "Note" }, new Object[] { "x" }));
        assertEquals("x", row.getAttribute("Note"));

        // a transient added after the dynamic attribute: view index 3, calculated slot 2
        sums.addViewAttrDef(new ViewAttributeDefImpl("Memo", null, null, -1, (byte)3, String.class, false,
                                                     null, null, null, null, sums));
        // Reading back "y" shows the value went where the getter looks, although calculated slot 2
        // differs from view index 3.
        row = sums.createAndInitRow(new NameValuePairs(new String[] { "Memo" }, new Object[] { "y" }));
        assertEquals("y", row.getAttribute("Memo"));
    }
}
