package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import example.Example;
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
        assertEquals(Arrays.asList("ROOKIE", "SMITH", "JONES"), names(detail));
    }
}
