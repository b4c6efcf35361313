/*
 * Exercises entity validation rules and the expression evaluator, each test on an in-memory
 * database of its own. A test calls connected() to create the example's tables and start a root
 * module, then find() to fetch a row by its first attribute. It then sets attributes and checks
 * either that refused values throw and leave the row unchanged, or that validate and commit fail
 * with the expected error code. dbValue reads back through a separate JDBC connection from the
 * database that connected() made last, so it must follow connected() in the same test. The
 * expression tests evaluate ExprEval against a row, a map of values or a value supplier.
 */
package oracle.jbo.rules;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import example.Example;
import oracle.jbo.AttrValException;
import oracle.jbo.ExprEval;
import oracle.jbo.ExprValueSupplier;
import oracle.jbo.Row;
import oracle.jbo.RowValException;
import oracle.jbo.ValidationException;
import oracle.jbo.ViewObject;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.DBTransactionImpl;
import oracle.jbo.server.DefXml;
import oracle.jbo.server.EntityDefImpl;

import org.junit.Test;

import static org.junit.Assert.*;

public class ValidationTest
{
    /**
     * Counter appended to each database name, so every call of connected() gets an empty database
     * of its own: the first call uses suffix 0, the next 1.
     */
    private static int sDb;
    /**
     * URL of the database that connected() made last; dbValue connects to it.
     */
    private static String sUrl;

    /** A root module connected to a fresh database of the example's tables. */
    private static ApplicationModuleImpl connected() throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its connections close, so
        // dbValue can open a new connection and still find the tables.
        sUrl = "jdbc:oracle:h2:mem:validationtest_" + (sDb++) + ";DB_CLOSE_DELAY=-1";
        Example.createTables(sUrl);
        return Example.startConnected(sUrl);
    }

    /**
     * Uses the module's view object instance of that name if it has one, else creates one from
     * definition model.<viewDef>. The row's first attribute is compared with equals against the
     * boxed int key, and null is returned when no row matches.
     */
    private static Row find(ApplicationModuleImpl am, String viewDef, int key)
    {
        ViewObject vo = am.findViewObject(viewDef);
        if (vo == null)
        {
            vo = am.createViewObject(viewDef, "model." + viewDef);
        }
        // Re-runs the query so that the scan starts from the first row, whatever an earlier call
        // left.
        vo.executeQuery();
        while (vo.hasNext())
        {
            Row row = vo.next();
            if (row.getAttribute(0).equals(key))
            {
                return row;
            }
        }
        return null;
    }

    /**
     * Opens its own connection, so it sees only committed data; returns the first column of the
     * first row as a string, or null when the query finds no rows.
     */
    private static String dbValue(String sql) throws Exception
    {
        try (Connection conn = DriverManager.getConnection(sUrl, "scott", "tiger");
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static void assertRefused(Row row, String attr, Object value)
    {
        // Kept to prove that a refused value is not left in the row.
        Object before = row.getAttribute(attr);
        try
        {
            row.setAttribute(attr, value);
            // Reached only when setAttribute accepted the value; the catch swallows just
            // AttrValException, so any other exception fails the test.
            fail(attr + " = " + value + " was accepted");
        }
        catch (AttrValException e)
        {
        }
        assertEquals(before, row.getAttribute(attr));
    }

    @Test
    public void attributeRulesRunWhenAValueIsSet() throws Exception
    {
        ApplicationModuleImpl am = connected();
        Row smith = find(am, "ValidatedEmpView", 7369);
        // These values are accepted, so the refusals below come from the particular values and not
        // from the state of the row.
        smith.setAttribute("Job", "MANAGER");
        smith.setAttribute("Sal", new BigDecimal("1234.5"));
        smith.setAttribute("Ename", "SMITHERSON");
        smith.setAttribute("Deptno", 30);
        assertEquals("MANAGER", smith.getAttribute("Job"));

        assertRefused(smith, "Job", "JANITOR");                    // list
        assertRefused(smith, "Sal", new BigDecimal("-1"));         // compare
        assertRefused(smith, "Sal", new BigDecimal("12.345"));     // precision and scale
        assertRefused(smith, "Ename", "SMITHERSONS");              // precision of a string
        assertRefused(smith, "Deptno", 40);                        // exists
    }

    /**
     * Requires validate to throw a ValidationException with exactly this error code; a row that
     * validates fails the test, naming its key.
     */
    private static void assertInvalid(Row row, String code)
    {
        try
        {
            row.validate();
            fail(row.getKey() + " was valid");
        }
        catch (ValidationException e)
        {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void rowRulesRunAtValidateAndCommit() throws Exception
    {
        ApplicationModuleImpl am = connected();
        Row king = find(am, "ValidatedEmpView", 7839);             // the president, capped at 10000 in dept 10
        Row jones = find(am, "ValidatedEmpView", 7566);
        jones.setAttribute("Sal", new BigDecimal("6000"));         // only the president earns 5000
        // validate runs the row rule before any commit.
        assertInvalid(jones, "01300");
        try
        {
            // commit validates again and, with the row still invalid, throws RowValException
            // carrying the same code.
            am.getTransaction().commit();
            fail();
        }
        catch (RowValException e)
        {
            assertEquals("01300", e.getErrorCode());
        }
        // The table still holds 2975, so the failed commit wrote nothing; stripTrailingZeros makes
        // a value such as 2975.00 compare as 2975.
        assertEquals("2975", new BigDecimal(dbValue("SELECT SAL FROM EMP WHERE EMPNO = 7566")).stripTrailingZeros().toPlainString());

        // One above the cap of 10000, so the row rule gives 01302.
        king.setAttribute("Sal", new BigDecimal("10001"));
        assertInvalid(king, "01302");
        // With both salaries brought within their rules, the commit succeeds and 9000 reaches the
        // table.
        jones.setAttribute("Sal", new BigDecimal("3000"));
        king.setAttribute("Sal", new BigDecimal("9000"));
        am.getTransaction().commit();
        assertEquals("9000", new BigDecimal(dbValue("SELECT SAL FROM EMP WHERE EMPNO = 7839")).stripTrailingZeros().toPlainString());
    }

    @Test
    public void collectionRulesAggregateTheAccessorsRows() throws Exception
    {
        ApplicationModuleImpl am = connected();
        Row accounting = find(am, "ValidatedDeptView", 10);        // CLARK 2450 and KING 5000
        accounting.setAttribute("Loc", "BOSTON");
        // Payroll 2450 + 5000 = 7450 is within the cap, so validate passes.
        accounting.validate();

        Row king = find(am, "ValidatedEmpView", 7839);
        king.setAttribute("Sal", new BigDecimal("8000"));           // payroll 10450, cap 10000
        accounting.setAttribute("Loc", "DENVER");
        // KING at 8000 makes the payroll 10450, over the cap, so the department fails with 01313.
        assertInvalid(accounting, "01313");
        king.setAttribute("Sal", new BigDecimal("5000"));
        ViewObject emps = am.findViewObject("ValidatedEmpView");
        Row added = emps.createRow();
        added.setAttribute("Empno", 8000);
        added.setAttribute("Sal", new BigDecimal("100"));
        added.setAttribute("Deptno", 10);
        emps.insertRow(added);                                      // a third employee
        accounting.setAttribute("Loc", "AUSTIN");
        // With KING back at 5000 the payroll is 2450 + 5000 + 100 = 7550, under the cap, yet the
        // department fails again with 01313 once it has three employees.
        assertInvalid(accounting, "01313");
    }

    @Test
    public void bundledModeReportsEveryFailureAndRunTimeValidatorsRun() throws Exception
    {
        ApplicationModuleImpl am = connected();
        DBTransactionImpl txn = (DBTransactionImpl)am.getDBTransaction();
        // The validator is added to this transaction's entity cache for ValidatedEmp, so it runs
        // for this transaction's rows along with the definition's rules.
        txn.findEntityCache(EntityDefImpl.findDefObject("model.ValidatedEmp"))
            .addValidator(new JboExpressionValidator(false, "Ename != 'NOBODY'"));
        // Bundled mode makes validate gather failures instead of stopping at the first: here the
        // Ename expression and the salary rule.
        txn.setBundledExceptionMode(true);
        Row jones = find(am, "ValidatedEmpView", 7566);
        jones.setAttribute("Ename", "NOBODY");
        jones.setAttribute("Sal", new BigDecimal("6000"));
        try
        {
            jones.validate();
            fail();
        }
        catch (RowValException e)
        {
            // One RowValException holds both failures.
            assertEquals(2, e.getExceptions().length);
        }
    }

    @Test
    public void expressionOverTwoAttributes() throws Exception
    {
        ApplicationModuleImpl am = connected();
        Row smith = find(am, "ValidatedEmpView", 7369);
        // SMITH has Sal 800 and, as the result shows, Deptno 20: 800 * 12 + 20 * 10 - 31 = 9600 +
        // 200 - 31 = 9769. compareTo ignores the scale of the result.
        assertEquals(0, new BigDecimal("9769").compareTo(
            new BigDecimal(new ExprEval("Sal * 12 + Deptno * 10 - 31", -1).evaluateForRow(smith).toString())));
    }

    @Test
    public void expressionWithMappedValuesCallsARowMethod() throws Exception
    {
        Row smith = find(connected(), "ValidatedEmpView", 7369);
        Map vals = new HashMap();
        // Job is taken from the map, not the row, while getAttribute('Ename') calls the row's own
        // method and gives SMITH, so the result is SMITH/ANALYST.
        vals.put("Job", "ANALYST");
        assertEquals("SMITH/ANALYST",
                     new ExprEval("getAttribute('Ename') + '/' + Job", -1).evaluateForRow(smith, vals));
    }

    @Test
    public void methodCallTakesADecimalAttributeAndAnInteger() throws Exception
    {
        Row smith = find(connected(), "ValidatedEmpView", 7369);      // Sal 800
        // The decimal Sal and the int 0 are passed to Math.max, and the larger, 800, comes back.
        Object max = new ExprEval("Math.max(Sal, 0)", -1).evaluateForRow(smith);
        assertEquals(0, new BigDecimal("800").compareTo(new BigDecimal(max.toString())));
    }

    @Test
    public void moduloOfADecimal() throws Exception
    {
        Row smith = find(connected(), "ValidatedEmpView", 7369);      // Sal 800
        // 800 % 300 leaves 800 - 2 * 300 = 200.
        Object rest = new ExprEval("Sal % 300", -1).evaluateForRow(smith);
        assertNotNull(rest);
        assertEquals(0, new BigDecimal("200").compareTo(new BigDecimal(rest.toString())));
    }

    @Test
    public void assignmentToAnElementOfAnArrayName()
    {
        final Map names = new HashMap();
        Object[] list = { "a", "b" };
        names.put("list", list);
        // The supplier hands out the array stored under list and stores whatever the evaluator
        // sets.
        new ExprEval("list[1] = 'c'", -1).evaluate(new ExprValueSupplier()
        {
            public Object getExprVarVal(String name)
            {
                return names.get(name);
            }

            public void setExprVarVal(String name, Object value)
            {
                names.put(name, value);
            }
        });
        // The variable still holds the same array, whose element 1 was changed in place, so the
        // assignment wrote into the array rather than replacing list.
        assertSame(list, names.get("list"));
        assertEquals("c", list[1]);
    }

    @Test
    public void collectionRuleWrittenAndReadBackKeepsItsAttribute() throws Exception
    {
        ApplicationModuleImpl am = connected();
        EntityDefImpl deptDef = EntityDefImpl.findDefObject("model.ValidatedDept");
        JboCollectionValidator rule = null;
        // rule stays null when no validator of ValidatedDept is named AtMostTwoEmps.
        for (Object v : deptDef.getValidators())
            if ("AtMostTwoEmps".equals(((JboAbstractValidator)v).getName()))
                rule = (JboCollectionValidator)v;
        JboCollectionValidator reread = new JboCollectionValidator();
        // Writes the rule's XML through writeContents and loads it into a fresh validator, which
        // is then added to this transaction's cache.
        reread.loadXMLContents(DefXml.written(rule::writeContents));
        ((DBTransactionImpl)am.getDBTransaction()).findEntityCache(deptDef).addValidator(reread);

        Row accounting = find(am, "ValidatedDeptView", 10);        // CLARK and KING
        accounting.setAttribute("Loc", "BOSTON");
        // Department 10 has two employees, so validate must pass under the reread rule as it does
        // under the original.
        accounting.validate();
    }
}
