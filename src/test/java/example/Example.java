/*
 * Builds the example schema and runs a root application module over it end to end. createTables
 * runs a SQL script against the database. start brings up the metadata manager, a session and the
 * root module. startConnected then connects the module's transaction. main lists the module's
 * parts and walks the department view while the linked employee view follows each current row. It
 * then inserts a department and an employee, commits, and queries again to print the result.
 */
package example;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Scanner;

import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.MetaObjectManager;
import oracle.jbo.server.SessionImpl;

/**
 * The README's example: the host's part of the start, on the definitions in src/test/resources/model
 * and the stand-in database.
 */
public class Example
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database, and so the created tables, alive after its
     * last connection closes, so the module's later connections still see them.
     */
    public static final String URL = "jdbc:oracle:h2:mem:example;DB_CLOSE_DELAY=-1";

    /** Creates the tables of model/tables.sql in the database at url. */
    public static void createTables(String url) throws Exception
    {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        try (InputStream in = Example.class.getResourceAsStream("/model/tables.sql");
             Connection conn = DriverManager.getConnection(url, "scott", "tiger");
             Statement stmt = conn.createStatement())
        {
            // The \A delimiter matches only the start of input, so next() returns the whole
            // script; it is then split at semicolons, so no statement may contain a semicolon of
            // its own.
            for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";"))
            {
                // Skips the empty piece after the final semicolon and any whitespace-only gaps, so
                // only real statements reach execute.
                if (sql.trim().length() > 0)
                    stmt.execute(sql);
            }
        }
    }

    /** Steps 1 to 3 of the start: the metadata manager, the session and the root module. */
    public static ApplicationModuleImpl start(Hashtable env)
    {
        // Called only for its side effect, so that the shared manager exists before the session
        // and module are made; the return value is not kept.
        MetaObjectManager.getSingleton();
        SessionImpl session = SessionImpl.init(env);
        // The module returned here is not yet connected; queries need a connect on its transaction
        // first.
        return ApplicationModuleImpl.createRootApplicationModule("model.AppModule", session);
    }

    /** Steps 1 to 4: the root module, connected to the database at url. */
    public static ApplicationModuleImpl startConnected(String url)
    {
        ApplicationModuleImpl am = start(new Hashtable());
        // Step 4: until this call the transaction reports itself not connected.
        am.getTransaction().connect(url, "scott", "tiger");
        return am;
    }

    public static void main(String[] args) throws Exception
    {
        createTables(URL);
        ApplicationModuleImpl am = startConnected(URL);
        System.out.println("Root module: " + am.getName());
        for (String name : am.getViewObjectNames())
            System.out.println("  view object: " + name);
        for (String name : am.getViewLinkNames())
            System.out.println("  view link: " + name);
        for (String name : am.getApplicationModuleNames())
            System.out.println("  nested module: " + name);

        ViewObject depts = am.findViewObject("DeptView1");
        ViewObject emps = am.findViewObject("EmpView1");
        depts.executeQuery();
        // Each next() makes a new department current, and the employee view's row count is taken
        // for that department alone.
        while (depts.hasNext())
        {
            Row dept = depts.next();
            System.out.println("Dept " + dept.getAttribute("Deptno") + " " + dept.getAttribute("Dname") + ": "
                               + emps.getRowCount() + " employees");
        }

        // The location change stays pending in the transaction until the commit below.
        depts.first().setAttribute("Loc", "ATLANTA");
        Row dept = depts.createRow();
        dept.setAttribute("Deptno", 40);
        dept.setAttribute("Dname", "OPERATIONS");
        dept.setAttribute("Loc", "BOSTON");
        depts.insertRow(dept);
        Row emp = emps.createRow();
        emp.setAttribute("Empno", 8000);
        emp.setAttribute("Ename", "NEWMAN");
        emp.setAttribute("Job", "CLERK");
        emp.setAttribute("Sal", new java.math.BigDecimal("1100"));
        // Deptno 40 ties the new employee to the department inserted above; both inserts and the
        // location change reach the database in the one commit.
        emp.setAttribute("Deptno", 40);
        emps.insertRow(emp);
        am.getTransaction().commit();

        depts.executeQuery();
        while (depts.hasNext())
        {
            Row row = depts.next();
            System.out.println("After commit: " + row.getAttribute("Deptno") + " " + row.getAttribute("Dname") + " "
                               + row.getAttribute("Loc"));
            // The view link limits each pass of this inner loop to the current department's
            // employees.
            for (Row e = emps.first(); e != null; e = emps.next())
                System.out.println("    " + e.getAttribute("Empno") + " " + e.getAttribute("Ename") + " "
                                   + e.getAttribute("Sal"));
        }
    }
}
