/*
 * Runs modules under permission enforcement for users and roles defined in a security config file,
 * checking that granted updates commit and that refused ones throw privilege or read-only
 * exceptions with fixed error codes. Authorization is switched on once for the class, before any
 * module is created. The last test enables data security, where rows carry access control list ids
 * and update or delete is allowed only after matching data permissions are granted on the shared
 * security context.
 */
package oracle.jbo.server.security;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import javax.naming.Context;

import example.Example;
import oracle.adf.share.ADFContext;
import oracle.adf.share.security.DataPermission;
import oracle.adf.share.security.SecurityContextImpl;
import oracle.jbo.JboException;
import oracle.jbo.NameValuePairs;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.RemoveRowPrivilegeException;
import oracle.jbo.Row;
import oracle.jbo.UpdateAttrPrivilegeException;
import oracle.jbo.ViewObject;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.EntityDefImpl;
import oracle.jbo.server.EntityImpl;
import oracle.jbo.server.ViewRowImpl;
import oracle.jbo.server.security.jazn.JboJAZNContext;
import oracle.jbo.server.security.jazn.JboJAZNPolicyManager;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class AuthorizationTest
{
    private static final String URL = "jdbc:oracle:h2:mem:authorizationtest;DB_CLOSE_DELAY=-1";

    /** The access control list ids of a row under data security. */
    public static class Acl implements JboXSDomain
    {
        public Collection getACLIds()
        {
            return Arrays.asList("acl1");
        }
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        Example.createTables(URL);
        // XSPermissionHelper reads the flag once, when it is first used.
        ((SecurityContextImpl) ADFContext.getCurrent().getSecurityContext()).setAuthorizationEnabled(true);
    }

    private static ApplicationModuleImpl connect(String user, String password)
    {
        // The module is started as the given user, but the database connection always uses the
        // schema account.
        ApplicationModuleImpl am = start(user, password);
        am.getTransaction().connect(URL, "scott", "tiger");
        return am;
    }

    private static ApplicationModuleImpl start(String user, String password)
    {
        Hashtable env = new Hashtable();
        // Enforcement is set to "Must", and users, roles and grants come from the named config
        // file.
        env.put("jbo.security.enforce", "Must");
        env.put("jbo.security.config", "model/AuthorizationJaznData.xml");
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        return Example.start(env);
    }

    private static Row dept(ViewObject vo, int deptno)
    {
        // Re-executes first so the scan sees current rows; returns null when no row has that
        // department number.
        vo.executeQuery();
        for (Row r = vo.first(); r != null; r = vo.next())
            if (Integer.valueOf(deptno).equals(r.getAttribute("Deptno")))
                return r;
        return null;
    }

    private static String loc(int deptno) throws Exception
    {
        try (Connection conn = DriverManager.getConnection(URL, "scott", "tiger");
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT LOC FROM DEPT WHERE DEPTNO = " + deptno))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void grantedUserUpdatesOthersAreRefused() throws Exception
    {
        ApplicationModuleImpl clerk = connect("clara", "clara1");
        ViewObject depts = clerk.findViewObject("DeptView1");
        dept(depts, 20).setAttribute("Loc", "AUSTIN");
        clerk.getTransaction().commit();
        assertEquals("AUSTIN", loc(20));
        // The clerk's permission array is compared as text; the viewer's array, checked next, is
        // different.
        assertEquals("[0, 2, 2]", Arrays.toString(clerk.getViewAttributesPermission(depts)));

        ApplicationModuleImpl viewer = connect("victor", "victor1");
        ViewObject vdepts = viewer.findViewObject("DeptView1");
        assertEquals("[0, 1, 0]", Arrays.toString(viewer.getViewAttributesPermission(vdepts)));
        ViewRowImpl row = (ViewRowImpl) dept(vdepts, 20);
        try
        {
            // The view row refuses the write with a read-only error (27008), while the entity
            // refuses it with a privilege error (24003).
            row.setAttribute("Loc", "DENVER");
            fail("update through the view row without the privilege");
        }
        catch (ReadOnlyAttrException e)
        {
            assertEquals("27008", e.getErrorCode());
        }
        try
        {
            row.getEntity(0).setAttribute("Loc", "DENVER");
            fail("update of the entity without the privilege");
        }
        catch (UpdateAttrPrivilegeException e)
        {
            assertEquals("24003", e.getErrorCode());
        }
        // Neither refused write reached the table, so it still holds the clerk's committed value.
        assertEquals("AUSTIN", loc(20));
    }

    @Test
    public void createGrantCoversNewRowsOnlyAndUnknownRoleFails()
    {
        // start alone, with no connection, is enough to resolve the user's roles.
        assertEquals("[viewer]", Arrays.toString(start("victor", "victor1").getSession().getUserRoles()));
        ApplicationModuleImpl viewer = connect("victor", "victor1");
        assertEquals(1, viewer.getEntityAttributesPermission("model.Dept")[1]);
        ViewObject depts = viewer.findViewObject("DeptView1");
        // The viewer may set attributes on a row it just created, but the same kind of write on a
        // queried row is refused.
        Row fresh = depts.createRow();
        fresh.setAttribute("Dname", "NEW");
        assertEquals("NEW", fresh.getAttribute("Dname"));
        try
        {
            ((ViewRowImpl) dept(depts, 10)).getEntity(0).setAttribute("Dname", "OLD");
            fail("create grant on a row that is not new");
        }
        catch (UpdateAttrPrivilegeException e)
        {
            assertEquals("24003", e.getErrorCode());
        }
        try
        {
            // Asking the policy manager about a role name missing from the config throws error
            // 24001.
            JboJAZNContext.getInstance().getJAASPolicyManager().getPermission(
                "authz/ghost", "model.Dept", JboJAZNPolicyManager.ENTITY_PERMISSION_CLASS);
            fail("unknown role");
        }
        catch (JboException e)
        {
            assertEquals("24001", e.getErrorCode());
        }
    }

    @Test
    public void dataSecurityFollowsTheSecurityContext()
    {
        SecurityContextImpl ctx = (SecurityContextImpl) ADFContext.getCurrent().getSecurityContext();
        // XS mode is on only inside the try; the finally turns it off even when a check fails, so
        // other tests run without it.
        ctx.setXSMode(true);
        try
        {
            ApplicationModuleImpl am = Example.start(new Hashtable());
            am.getTransaction().connect(URL, "scott", "tiger");
            // a queried row has no ACL ids on this database: its update is not refused
            Row queried = dept(am.createViewObjectOnEntity("AclDepts", "model.AclDept"), 10);
            queried.setAttribute("Loc", "ROME");
            assertEquals("ROME", queried.getAttribute("Loc"));
            // The new row carries the Acl ids, so its update and removal are refused until the
            // grants below.
            EntityImpl row = EntityDefImpl.findDefObject("model.AclDept").createInstance(am.getDBTransaction(),
                new NameValuePairs(new String[] { "Deptno", "AclIds" }, new Object[] { 60, new Acl() }));
            try
            {
                row.setAttribute("Loc", "PARIS");
                fail("update without the data privilege");
            }
            catch (UpdateAttrPrivilegeException e)
            {
                assertEquals("24003", e.getErrorCode());
            }
            try
            {
                row.remove();
                fail("remove without the data privilege");
            }
            catch (RemoveRowPrivilegeException e)
            {
            }
            // A write grant on AclDept.Loc and a delete grant on AclDept let the same calls go
            // through; after the removal the row's post state is STATUS_DEAD.
            ctx.grant(new DataPermission("AclDept.Loc", "write"));
            ctx.grant(new DataPermission("AclDept", "delete"));
            row.setAttribute("Loc", "PARIS");
            assertEquals("PARIS", row.getAttribute("Loc"));
            row.remove();
            assertEquals(EntityImpl.STATUS_DEAD, row.getPostState());
        }
        finally
        {
            ctx.setXSMode(false);
        }
    }
}
