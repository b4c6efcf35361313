/*
 * Checks that a root module started from the example definitions holds its named view objects,
 * view link and nested module. It also checks that components created at run time can be found and
 * removed, and that asking for an unknown definition fails.
 */
package oracle.jbo.server;

import java.util.Arrays;
import java.util.Hashtable;

import example.Example;
import oracle.jbo.ApplicationModule;
import oracle.jbo.NoDefException;
import oracle.jbo.ViewObject;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
    @Test
    public void rootModuleHoldsItsComponents()
    {
        ApplicationModuleImpl am = Example.start(new Hashtable());
        assertEquals("AppModule", am.getName());
        assertEquals(Arrays.asList("DeptView1", "EmpView1"), Arrays.asList(am.getViewObjectNames()));
        assertEquals(Arrays.asList("DeptEmpLink1"), Arrays.asList(am.getViewLinkNames()));
        ApplicationModule nested = am.findApplicationModule("Nested1");
        assertNotNull(nested.findViewObject("EmpView2"));

        ViewObject made = am.createViewObject("MoreDepts", "model.DeptView");
        assertSame(made, am.findViewObject("MoreDepts"));
        // After remove() the name no longer resolves, so findViewObject returns null.
        made.remove();
        assertNull(am.findViewObject("MoreDepts"));
        ApplicationModule created = am.createApplicationModule("Nested2", "model.NestedModule");
        assertSame(created, am.findApplicationModule("Nested2"));
    }

    @Test(expected = NoDefException.class)
    public void unknownDefinitionFails()
    {
        // No definition of that name exists, so the lookup must throw NoDefException.
        ApplicationModuleDefImpl.findDefObject("model.NoSuchModule");
    }
}
