/*
 * Checks that reading definitions through MDS, switched on by the jbo.mom.usemds system property,
 * gives the same startup and query results as the plain reader. The manager reads the property
 * only when it is built. Each test therefore nulls the private static mSingleton field by
 * reflection, so the next lookup builds a fresh manager under the new setting. keepManager and
 * restoreManager save and put back both the property and the shared manager around every test.
 */
package oracle.jbo.mom;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import example.Example;
import oracle.jbo.NoDefException;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.mom.xml.MElementDefElement;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.MetaObjectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MDSTest
{
    static final String URL = "jdbc:oracle:h2:mem:mdstest;DB_CLOSE_DELAY=-1";
    static final String USE_MDS = "jbo.mom.usemds";

    private String mOldSetting;
    private Field mSingletonField;
    private Object mOldManager;

    @BeforeClass
    public static void tables() throws Exception
    {
        Example.createTables(URL);
    }

    /** The manager reads the setting once; the test gets its own manager and puts the shared one back. */
    @Before
    public void keepManager() throws Exception
    {
        mOldSetting = System.getProperty(USE_MDS);
        // The field is private, so it is reached by reflection; renaming it makes every test fail
        // here in setup.
        mSingletonField = MetaObjectManager.class.getDeclaredField("mSingleton");
        mSingletonField.setAccessible(true);
        mOldManager = mSingletonField.get(null);
    }

    @After
    public void restoreManager() throws Exception
    {
        // A null saved value means the property was unset, so it is cleared; System.setProperty
        // with a null value would throw.
        if (mOldSetting == null)
            System.clearProperty(USE_MDS);
        else
            System.setProperty(USE_MDS, mOldSetting);
        // Putting the old manager back stops later tests in the same JVM from using the one built
        // under this test's setting.
        mSingletonField.set(null, mOldManager);
    }

    /** Names of the module's parts and the departments its view object queries. */
    static List startAndQuery()
    {
        ApplicationModuleImpl am = Example.start(new Hashtable());
        am.getTransaction().connect(URL, "scott", "tiger");
        // The first three entries are the name lists of view objects, view links and nested
        // modules; then comes one string per department with its detail row count.
        List seen = new ArrayList();
        seen.add(Arrays.asList(am.getViewObjectNames()));
        seen.add(Arrays.asList(am.getViewLinkNames()));
        seen.add(Arrays.asList(am.getApplicationModuleNames()));
        ViewObject depts = am.findViewObject("DeptView1");
        ViewObject emps = am.findViewObject("EmpView1");
        depts.executeQuery();
        for (Row r = depts.first(); r != null; r = depts.next())
            seen.add(r.getAttribute("Deptno") + " " + r.getAttribute("Dname") + " " + r.getAttribute("Loc")
                     + ": " + emps.getRowCount());
        return seen;
    }

    @Test
    public void rootModuleStartsFromTheSameDefinitionsThroughMDS() throws Exception
    {
        System.clearProperty(USE_MDS);
        // With the field null, the next manager lookup builds a new manager that reads the
        // now-cleared property.
        mSingletonField.set(null, null);
        List plain = startAndQuery();
        // The type of the loaded base element shows which reader ran: it is not an
        // MElementDefElement here, and it is one after MDS is switched on.
        assertFalse(MetaObjectManager.loadBaseElement("model.DeptView") instanceof MElementDefElement);

        System.setProperty(USE_MDS, "true");
        mSingletonField.set(null, null);
        List mds = startAndQuery();
        assertTrue(MetaObjectManager.loadBaseElement("model.DeptView") instanceof MElementDefElement);
        // Three name lists plus at least one department row make more than three entries, so this
        // rules out an empty query; the message prints the snapshot on failure.
        assertTrue(plain.toString(), plain.size() > 3);
        assertEquals(plain, mds);
    }

    /** A name with no file is no definition, as without MDS (the MDS reader says there is no file). */
    @Test
    public void missingFileThroughMDSIsNoDefinition() throws Exception
    {
        System.setProperty(USE_MDS, "true");
        mSingletonField.set(null, null);
        try
        {
            MetaObjectManager.findMetaObject("model.NoSuchView", 100, Object.class, true);
            // Reached only if the lookup returned instead of throwing NoDefException.
            fail();
        }
        catch (NoDefException e)
        {
        }
    }
}
