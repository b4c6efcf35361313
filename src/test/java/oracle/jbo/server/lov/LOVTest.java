/*
 * Checks that LOVManager answers code-to-meaning and meaning-to-code lookups through a root module
 * that holds an LOVAppModule usage. After direct SQL updates, it checks that the earlier answers
 * keep coming from a cache until clearCache is called. It also checks that a module without that
 * usage makes the lookup fail with a JboException naming the usage.
 */
package oracle.jbo.server.lov;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import example.Example;
import oracle.jbo.JboException;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.SessionImpl;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class LOVTest
{
    static final String URL = "jdbc:oracle:h2:mem:lovtest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void tables() throws Exception
    {
        Example.createTables(URL);
    }

    /**
     * Runs on a separate JDBC connection, whose default auto-commit stores the change at once
     * while the module's cached lookup values stay as they were.
     */
    static void update(String sql) throws Exception
    {
        try (Connection conn = DriverManager.getConnection(URL, "scott", "tiger");
             Statement stmt = conn.createStatement())
        {
            stmt.executeUpdate(sql);
        }
    }

    @Test
    public void lookupsGoThroughTheNestedModuleAndItsCache() throws Exception
    {
        Example.start(new Hashtable());
        ApplicationModuleImpl am = ApplicationModuleImpl.createRootApplicationModule("model.LOVRootModule",
                                                                                     SessionImpl.init(new Hashtable()));
        am.getTransaction().connect(URL, "scott", "tiger");

        // lookupValue maps a lookup type and code to its meaning, and lookupName maps a meaning
        // back to its code. Both return null for an unknown code or meaning, or a meaning that
        // belongs to another lookup type.
        assertEquals("Yes", LOVManager.lookupValue(am, "YES_NO", "Y"));
        assertEquals("Yellow", LOVManager.lookupValue(am, "COLOR", "Y"));
        assertEquals("R", LOVManager.lookupName(am, "COLOR", "Red"));
        assertNull(LOVManager.lookupValue(am, "YES_NO", "X"));
        assertNull(LOVManager.lookupName(am, "YES_NO", "Red"));

        update("UPDATE FND_LOOKUPS SET MEANING = 'Sure' WHERE LOOKUP_TYPE = 'YES_NO' AND LOOKUP_CODE = 'Y'");
        update("UPDATE FND_LOOKUPS SET LOOKUP_CODE = 'RD' WHERE LOOKUP_TYPE = 'COLOR' AND LOOKUP_CODE = 'R'");
        // Both answers are still the old ones even though the table changed, because they come
        // from the cache filled by the calls above.
        assertEquals("Yes", LOVManager.lookupValue(am, "YES_NO", "Y"));
        assertEquals("R", LOVManager.lookupName(am, "COLOR", "Red"));
        LOVManager.clearCache(am);
        // With the cache cleared, the lookups read the table again and return the new meaning and
        // the new code.
        assertEquals("Sure", LOVManager.lookupValue(am, "YES_NO", "Y"));
        assertEquals("RD", LOVManager.lookupName(am, "COLOR", "Red"));
    }

    @Test
    public void aModuleWithoutTheUsageFails()
    {
        try
        {
            // A module from Example.start has no LOVAppModule usage, so the lookup throws instead
            // of returning null.
            LOVManager.lookupValue(Example.start(new Hashtable()), "YES_NO", "Y");
            fail();
        }
        catch (JboException e)
        {
            assertEquals("Unable to find the Application Module Usage: LOVAppModule.", e.getMessage());
        }
    }
}
