/*
 * Tests views whose rows come from registered sources rather than SQL: model.DSCityView reads rows
 * that tables() registers once with ListDataSource, and model.DSEmpDeptView reads employees from
 * the database and their departments from Depts. cities() builds a new connected module and one
 * view of that definition for each test, and values() and names() walk every row from first() to
 * the end. Depts.sAsked is a static list shared by both composite tests, and it holds one entry
 * per call to the source. The first composite test expects that list to be empty when it starts,
 * which is why the second clears it.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import example.Example;
import oracle.jbo.AttributeList;
import oracle.jbo.Key;
import oracle.jbo.NameValuePairs;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ViewCriteriaImpl;
import oracle.jbo.datasource.EntityDataSource;
import oracle.jbo.datasource.ListDataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class DataSourceTest
{
    static final String URL = "jdbc:oracle:h2:mem:datasourcetest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void tables() throws Exception
    {
        // The view's rows come from the list below, but the composite view reads EMP and DEPT from
        // this database, and the composite test inserts into those tables.
        Example.createTables(URL);
        List rows = new ArrayList();
        String[] names = { "Id", "City" };
        // Id is given as the string "1", yet dataSourceServesItsRowsAndCount expects Integer 1
        // back, so the view converts values to the attribute's type.
        rows.add(new NameValuePairs(names, new Object[] { "1", "BOSTON" }));
        rows.add(new NameValuePairs(names, new Object[] { "2", "DALLAS" }));
        rows.add(new NameValuePairs(names, new Object[] { "3", "BERLIN" }));
        // Registered under the view definition's name, so every view made from model.DSCityView in
        // any test reads these same three rows, in this order.
        ListDataSource.setRows("model.DSCityView", rows);
    }

    static ViewObject cities(String name)
    {
        // Each call starts a separate module with an empty environment, so views made by different
        // tests share no query state, only the registered rows.
        ApplicationModuleImpl am = Example.start(new Hashtable());
        am.getTransaction().connect(URL, "scott", "tiger");
        return am.createViewObject(name, "model.DSCityView");
    }

    static List values(ViewObject vo, String attr)
    {
        List list = new ArrayList();
        // first() resets to the start and next() returns null after the last row, so this reads
        // all rows and leaves the view positioned past them.
        for (Row r = vo.first(); r != null; r = vo.next())
            list.add(r.getAttribute(attr));
        return list;
    }

    @Test
    public void dataSourceServesItsRowsAndCount()
    {
        ViewObject vo = cities("Cities1");
        assertTrue(vo instanceof DSViewObjectImpl);
        vo.executeQuery();
        // The count is asked before any row is read, and it must already match the three
        // registered rows.
        assertEquals(3, vo.getEstimatedRowCount());
        assertEquals(java.util.Arrays.asList("BOSTON", "DALLAS", "BERLIN"), values(vo, "City"));
        assertEquals(Integer.valueOf(1), vo.first().getAttribute("Id"));
        // Asked again after values() has walked all rows, the fetched count must agree with the
        // estimate.
        assertEquals(3, vo.getRowCount());
    }

    /** Criteria applied after a first execution whose rows were not all read. */
    @Test
    public void viewCriteriaNarrowTheRowsAndCount()
    {
        ViewObjectImpl vo = (ViewObjectImpl) cities("Cities2");
        vo.executeQuery();
        // Reading just the first row leaves the rest of the first execution unfetched when the
        // criteria are applied.
        assertEquals("BOSTON", vo.first().getAttribute("City"));
        ViewCriteriaImpl vc = (ViewCriteriaImpl) vo.createViewCriteria();
        ViewCriteriaImpl.CriteriaRow vcr = vc.createViewCriteriaRow();
        vcr.setAttribute("City", "B%");
        vcr.setAttribute("Id", "< 3");
        // Criteria rows are alternatives and attributes within a row must all hold: BOSTON (1)
        // matches the first row, DALLAS (2) matches the second, and BERLIN (3) matches neither
        // because 3 is not below 3 and is not 2, giving the two rows asserted below.
        vc.add(vcr);
        vcr = vc.createViewCriteriaRow();
        vcr.setAttribute("Id", "2");
        vc.add(vcr);
        vo.putViewCriteria("ByCity", vc);
        vo.setApplyViewCriteriaNames(new String[] { "ByCity" });
        vo.executeQuery();
        assertEquals(2, vo.getEstimatedRowCount());
        assertEquals(java.util.Arrays.asList("BOSTON", "DALLAS"), values(vo, "City"));
    }

    /** Paging, count, find and criteria by object, each before the first query. */
    @Test
    public void dataSourceViewServesCallsBeforeItsFirstQuery()
    {
        ViewObject vo = cities("Cities3");
        // Setting the range size is the first call, so paging is set up on a view that has never
        // executed.
        vo.setRangeSize(2);
        assertEquals(3, vo.getEstimatedRowCount());
        // The key holds an Integer, not the registered string, and still finds DALLAS with at most
        // one row asked for.
        assertEquals("DALLAS", vo.findByKey(new Key(new Object[] { 2 }), 1)[0].getAttribute("City"));
        ViewCriteriaImpl vc = (ViewCriteriaImpl) vo.createViewCriteria();
        ViewCriteriaImpl.CriteriaRow vcr = vc.createViewCriteriaRow();
        vcr.setAttribute("City", "B%");
        vc.add(vcr);
        vo.applyViewCriteria(vc);
        vo.executeQuery();
        // With a single criteria row on City, the rows keep their source order, so BERLIN follows
        // BOSTON and DALLAS is dropped.
        assertEquals(java.util.Arrays.asList("BOSTON", "BERLIN"), values(vo, "City"));
    }

    /** Two views of model.DSCityView, the second the detail of the first by Id. */
    static ViewObject[] linkedCities(String name)
    {
        ViewObject masters = cities(name + "Masters");
        ApplicationModuleImpl am = (ApplicationModuleImpl) masters.getApplicationModule();
        ViewObject details = am.createViewObject(name + "Details", "model.DSCityView");
        // The link pairs each master's Id with the detail's Id, so a detail view shows only the
        // row whose Id equals the current master's Id.
        am.createViewLinkBetweenViewObjects(name + "Link", null, masters,
            new oracle.jbo.AttributeDef[] { masters.findAttributeDef("Id") }, details,
            new oracle.jbo.AttributeDef[] { details.findAttributeDef("Id") }, null);
        // Only the masters execute here, and the details are left for each test to use before
        // their first query.
        masters.executeQuery();
        return new ViewObject[] { masters, details };
    }

    /** findByKey on a detail data-source view before its first query. */
    @Test
    public void detailDataSourceViewFindsByKeyBeforeItsFirstQuery()
    {
        ViewObject[] vos = linkedCities("FindLinked");
        // Makes BOSTON (Id 1) the current master, which scopes the details to Id 1.
        vos[0].first();
        assertEquals(1, vos[1].findByKey(new Key(new Object[] { 1 }), 1).length);
        assertEquals(java.util.Arrays.asList("BOSTON"), values(vos[1], "City"));
    }

    /** A where-clause value of the detail is not taken for the master's value, in the count and in the rows. */
    @Test
    public void detailDataSourceViewKeepsItsWhereClauseValueApart()
    {
        ViewObject[] vos = linkedCities("ParamLinked");
        // If 99 were bound in place of the master's Id, no row would match. The asserts below
        // expect BOSTON, so the master value must still be used.
        vos[1].setWhereClauseParams(new Object[] { Integer.valueOf(99) });
        vos[0].first();
        assertEquals(1, vos[1].getEstimatedRowCount());
        assertEquals(java.util.Arrays.asList("BOSTON"), values(vos[1], "City"));
    }

    /** The source of model.DSDept's rows: department names made from the keys asked for. */
    public static class Depts implements EntityDataSource
    {
        /**
         * Each findByPrimaryKeys call appends one inner list, so [[20, 30, 10]] means one call for
         * three keys.
         */
        static List sAsked = new ArrayList();

        public AttributeList[] findByPrimaryKeys(Key[] keys)
        {
            List asked = new ArrayList();
            List found = new ArrayList();
            for (Key key : keys)
            {
                // Only the first key value is read, since the department key is taken to be the
                // single Deptno.
                Object deptno = key.getKeyValues()[0];
                asked.add(deptno);
                // A row is built for any key asked, e.g. key 40 gives Deptno 40 with Dname "DS40",
                // so the returned array always matches the keys in order and length.
                found.add(new NameValuePairs(new String[] { "Deptno", "Dname" }, new Object[] { deptno, "DS" + deptno }));
            }
            sAsked.add(asked);
            return (AttributeList[]) found.toArray(new AttributeList[found.size()]);
        }
    }

    static List names(ViewObject vo)
    {
        List names = new ArrayList();
        for (Row r = vo.first(); r != null; r = vo.next())
            names.add(r.getAttribute("Ename") + ":" + r.getAttribute("Dname"));
        return names;
    }

    /** Employees from the database, their departments from the source: each key asked once, in one call. */
    @Test
    public void compositeViewTakesReferencedEntitiesFromTheirSource() throws Exception
    {
        ViewObject vo = cities("Emps").getApplicationModule().createViewObject("EmpDepts", "model.DSEmpDeptView");
        vo.executeQuery();
        assertEquals(java.util.Arrays.asList("SMITH:DS20", "ALLEN:DS30", "JONES:DS20", "CLARK:DS10", "KING:DS10"), names(vo));
        // SMITH, ALLEN, JONES, CLARK and KING need departments 20, 30, 20, 10 and 10, and each
        // distinct number is asked once, in first-seen order.
        assertEquals("[[20, 30, 10]]", Depts.sAsked.toString());

        // The new rows go in through a separate JDBC connection, outside the module's transaction,
        // and are committed before the view queries again.
        java.sql.Connection c = java.sql.DriverManager.getConnection(URL, "scott", "tiger");
        c.createStatement().execute("INSERT INTO DEPT VALUES (40, 'OPERATIONS', 'BOSTON')");
        c.createStatement().execute("INSERT INTO EMP VALUES (9999, 'NEW', 'CLERK', 100, 40)");
        c.commit();
        c.close();
        vo.executeQuery();
        assertEquals(6, names(vo).size());
        assertEquals("NEW:DS40", names(vo).get(5));
        // Only department 40 is asked in the second call; 10, 20 and 30 from the first execution
        // are not asked again.
        assertEquals("[[20, 30, 10], [40]]", Depts.sAsked.toString());
    }

    /** Criteria applied to a composite view narrow the employees read from the database, until removed. */
    @Test
    public void compositeViewAppliesItsViewCriteria()
    {
        ViewObject vo = cities("EmpsVC").getApplicationModule().createViewObject("EmpDeptsVC", "model.DSEmpDeptView");
        ViewCriteriaImpl vc = (ViewCriteriaImpl) vo.createViewCriteria();
        ViewCriteriaImpl.CriteriaRow vcr = vc.createViewCriteriaRow();
        vcr.setAttribute("Deptno", "10");
        vc.add(vcr);
        vo.applyViewCriteria(vc);
        vo.executeQuery();
        List filtered = names(vo);
        // A null criteria removes the earlier one, so the second execution reads every employee
        // again.
        vo.applyViewCriteria(null);
        vo.executeQuery();
        List all = names(vo);
        Depts.sAsked.clear(); // the other composite case counts the keys asked for from its start
        // The assertions come after the clear, so a failing assertion still leaves sAsked empty
        // for the other composite test.
        assertEquals(java.util.Arrays.asList("CLARK:DS10", "KING:DS10"), filtered);
        assertTrue(all.contains("SMITH:DS20"));
    }
}
