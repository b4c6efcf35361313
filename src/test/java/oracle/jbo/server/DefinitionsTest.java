/*
 * Checks that definitions are found by name and read from their files: module usages, entity
 * source and key, view attributes and entity reference, and link ends. It also reads a module
 * definition from inline XML, writes it back through DefXml, reads it again, and checks that the
 * applied criteria and the bind variable mapping survive. Other tests check that an unknown name
 * throws NoDefException from each finder, and that a component usage declared again in a derived
 * module appears once.
 */
package oracle.jbo.server;

import java.util.Arrays;
import java.util.Hashtable;

import oracle.jbo.NoDefException;
import oracle.jbo.common.VariableImpl;

import org.junit.Test;

import static org.junit.Assert.*;

public class DefinitionsTest
{
    @Test
    public void definitionsAreReadFromTheirFiles()
    {
        ApplicationModuleDefImpl am = ApplicationModuleDefImpl.findDefObject("model.AppModule");
        assertEquals(Arrays.asList("DeptView1", "EmpView1"), Arrays.asList(am.getViewObjectNames()));
        assertEquals(Arrays.asList("Nested1"), Arrays.asList(am.getApplicationModuleNames()));

        EntityDefImpl dept = EntityDefImpl.findDefObject("model.Dept");
        assertEquals("DEPT", dept.getSource());
        assertTrue(dept.getAttributeDefImpl("Deptno").isPrimaryKey());

        ViewDefImpl view = ViewDefImpl.findDefObject("model.EmpView");
        assertEquals(5, view.getAttributeCount());
        // assertSame requires that the entity reference holds the same definition instance that
        // findDefObject returns by name, not a second copy.
        assertSame(EntityDefImpl.findDefObject("model.Emp"), view.getEntityReference("Emp").getEntityDef());

        ViewLinkDefImpl link = ViewLinkDefImpl.findDefObject("model.DeptEmpLink");
        assertSame(ViewDefImpl.findDefObject("model.DeptView"), link.getSourceEnd().getOwner());
        assertEquals("Deptno", link.getDestinationEnd().getAttributeDefImpls()[0].getName());
    }

    /** A view usage's applied view criteria and bind variable expressions survive writing back and reading again. */
    @Test
    public void aViewUsageKeepsItsCriteriaAndParameterMapWhenWrittenBack() throws Exception
    {
        // The module comes from an inline string rather than a file, so the only source of the
        // usage's criteria and parameter map is this XML.
        ApplicationModuleDefImpl am = ApplicationModuleDefImpl.loadFromXML(DefXml.parse(
            "<AppModule Name=\"VcModule\"><ViewUsage Name=\"DeptView1\" ViewObjectName=\"model.DeptView\">"
            + "<ViewCriteriaUsage Name=\"ByLoc\"/><ParameterMap><PIMap Variable=\"pLoc\" Value=\"Loc\"/></ParameterMap></ViewUsage></AppModule>"));
        // The checks run on the second load, so they pass only if writing the definition puts the
        // ViewCriteriaUsage and ParameterMap back out.
        AMViewUsage vu = ApplicationModuleDefImpl.loadFromXML(DefXml.written(am)).getAMViewUsages()[0];
        assertArrayEquals(new String[] { "ByLoc" }, vu.getAppliedViewCriteriaNames());
        VariableImpl var = (VariableImpl)vu.getBindedBindVariables().get(0);
        // The PIMap's Variable becomes the variable's name and its Value becomes the transient
        // expression, so pLoc maps to Loc.
        assertEquals("pLoc=Loc", var.getName() + "=" + var.getTransientExpression());
    }

    @Test
    public void anUnknownNameFailsForEachKind()
    {
        String[] names = { "model.NoSuchThing" };
        // Each finder runs in turn. fail() throws an AssertionError, which the NoDefException
        // catch does not take, so any finder that returns makes the test fail.
        for (Runnable find : new Runnable[] {
                 () -> EntityDefImpl.findDefObject(names[0]), () -> ViewDefImpl.findDefObject(names[0]),
                 () -> ViewLinkDefImpl.findDefObject(names[0]) })
        {
            try
            {
                find.run();
                fail("found " + names[0]);
            }
            catch (NoDefException expected)
            {
            }
        }
    }

    /** model/DerivedCounterModule.xml declares again the component usage of its base model/CounterModule.xml. */
    @Test
    public void aRedeclaredComponentUsageIsLoadedOnce()
    {
        MetaObjectManager.getSingleton();
        ApplicationModuleImpl am = ApplicationModuleImpl.createRootApplicationModule("model.DerivedCounterModule",
                                                                                     SessionImpl.init(new Hashtable()));
        // The usage is found, and the names list has exactly one entry, so the base and derived
        // declarations have not produced two usages.
        assertNotNull(am.findComponentObject("Counter1"));
        assertEquals(Arrays.asList("Counter1"),
                     Arrays.asList(am.getApplicationModuleDef().getComponentObjectNames()));
    }
}
