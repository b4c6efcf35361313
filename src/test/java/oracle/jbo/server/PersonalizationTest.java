/*
 * Checks personalization definitions. Modules created by name pick up the changes from their
 * personalization files, while a module without one is unchanged. A personalization read from a
 * file rejects changes, and one built at run time rejects usage names the base definition already
 * has. Attribute and view settings of a personalization survive a write through DefXml and a
 * reload, and take effect when applied to a live view. connected() creates each root module with a
 * fresh session on this class's own in-memory database, whose tables are built once before all
 * tests.
 */
package oracle.jbo.server;

import java.util.Hashtable;

import example.Example;
import oracle.jbo.HiddenDefException;
import oracle.jbo.JboException;
import oracle.jbo.NameClashException;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PersonalizationTest
{
    static final String URL = "jdbc:oracle:h2:mem:personalizationtest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void tables() throws Exception
    {
        Example.createTables(URL);
    }

    static ApplicationModuleImpl connected(String amDefName)
    {
        MetaObjectManager.getSingleton();
        ApplicationModuleImpl am = ApplicationModuleImpl.createRootApplicationModule(amDefName,
                                                                                     SessionImpl.init(new Hashtable()));
        // Views here query DEPT, so the module must be connected before any executeQuery.
        am.getTransaction().connect(URL, "scott", "tiger");
        return am;
    }

    @Test
    public void personalizationsApplyToNewModules()
    {
        ApplicationModuleImpl am = connected("model.PersAppModule");
        // model/PersAppModulePers.xml adds a view usage
        assertNotNull(am.findViewObject("PersDeptView2"));

        // model/PersDeptViewPers.xml: a where clause, an order, an added attribute, Dname hidden
        ViewObject vo = am.findViewObject("PersDeptView1");
        vo.executeQuery();
        // The personalized where clause leaves two departments, and the order puts 30 first and 20
        // last.
        assertEquals(2, vo.getRowCount());
        assertEquals(30, ((Number) vo.first().getAttribute("Deptno")).intValue());
        Row r = vo.last();
        assertEquals(20, ((Number) r.getAttribute("Deptno")).intValue());
        assertEquals("research", r.getAttribute("LowerName"));
        try
        {
            // A hidden attribute can't be read through the row: the read throws
            // HiddenDefException, and the test fails if it returns.
            r.getAttribute("Dname");
            fail("read a hidden attribute");
        }
        catch (HiddenDefException e)
        {
        }

        // model/PersDeptPers.xml: the entity's Loc defaults to BOSTON, an added Note can be set
        EntityImpl entity = ((ViewRowImpl) r).getEntity(0);
        entity.setAttribute("Note", "x");
        assertEquals("x", entity.getAttribute("Note"));
        Row created = vo.createRow();
        // The default BOSTON comes only from the entity personalization, as the plain module's new
        // row below has a null Loc.
        assertEquals("BOSTON", created.getAttribute("Loc"));

        // A module without personalization is unchanged
        ApplicationModuleImpl plain = connected("model.AppModule");
        ViewObject dept = plain.findViewObject("DeptView1");
        dept.executeQuery();
        assertEquals(3, dept.getRowCount());
        assertEquals("ACCOUNTING", dept.first().getAttribute("Dname"));
        assertNull(dept.createRow().getAttribute("Loc"));
        assertNull(plain.findViewObject("DeptView2"));
    }

    @Test
    public void personalizationRules()
    {
        // One read from its file is fixed
        PDefApplicationModule loaded = PDefApplicationModule.findDefObject("model.PersAppModule");
        try
        {
            // Adding a usage to a personalization read from its file must throw.
            loaded.createViewObject("PersDeptView3", "model.PersDeptView");
            fail("changed a personalization read from its file");
        }
        catch (JboException e)
        {
        }
        // One made at run time cannot take a usage name that the definition has
        PDefApplicationModule made =
            new PDefApplicationModule(ApplicationModuleDefImpl.findDefObject("model.PersAppModule"));
        try
        {
            made.createViewObject("PersDeptView1", "model.PersDeptView");
            fail("took a usage name of the definition");
        }
        catch (NameClashException e)
        {
        }
    }

    @Test
    public void attributeUpdateableFlagKeptAcrossSaveAndLoad() throws Exception
    {
        // Each round-trip test takes a fresh module, so settings applied here don't carry over
        // between tests.
        ViewObjectImpl vo = (ViewObjectImpl)connected("model.AppModule").findViewObject("DeptView1");
        PDefAttribute pAttr = new PDefAttribute();
        pAttr.setName("Loc");
        pAttr.setUpdateableFlag((byte)0);
        PDefAttribute reread = new PDefAttribute();
        // Only the attributes that writeContents puts out are read back, so the flag must be among
        // them to reach the view.
        reread.loadXMLContents(DefXml.written(pAttr::writeContents));
        reread.applyPersonalization(vo);
        // The flag 0 set on the personalization is read back and shows on the view's attribute
        // after applyPersonalization.
        assertEquals(0, vo.findAttributeDef("Loc").getUpdateableFlag());
    }

    @Test
    public void viewFetchSettingsKeptAcrossSaveAndLoad() throws Exception
    {
        ViewObjectImpl vo = (ViewObjectImpl)connected("model.AppModule").findViewObject("DeptView1");
        ViewDefImpl voDef = ViewDefImpl.findDefObject("model.DeptView");
        PDefViewObject pDef = new PDefViewObject(voDef);
        pDef.setMaxFetchSize(5);
        // Fetch size is a short setting, hence the cast.
        pDef.setFetchSize((short)7);
        pDef.setFetchMode(ViewObjectImpl.FETCH_ALL);
        pDef.setQueryMode(3);
        pDef.setViewLinkAccessorRetained(true);
        PDefViewObject reread = new PDefViewObject(voDef);
        // A second personalization of the same view definition loads what the first wrote, so each
        // value asserted below reached the view through the XML and not through the first object.
        reread.loadXMLContents(DefXml.written(pDef::writeContents));
        reread.applyPersonalization(vo);
        assertEquals(5, vo.getMaxFetchSize());
        assertEquals(7, vo.getFetchSize());
        assertEquals(ViewObjectImpl.FETCH_ALL, vo.getFetchMode());
        assertEquals(3, vo.getQueryMode());
        assertTrue(vo.isViewLinkAccessorRetained());
    }
}
