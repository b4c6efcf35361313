/*
 * Checks the SQLBuilder's schema queries against the in-memory database: schema and table lists
 * with their kind filters, primary and foreign key lists, and resolving a synonym or qualified
 * name to its table. It also checks the SQL the builder produces to create and drop sequences and
 * tables. One root module is connected before any test, and its builder and JDBC connection are
 * kept in static fields. Both tests therefore work on the same connection and database.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import example.Example;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SchemaTest
{
    static final String URL = "jdbc:oracle:h2:mem:schematest;DB_CLOSE_DELAY=-1";
    static SQLBuilder sBuilder;
    static Connection sConn;

    /**
     * Runs once; only the module's builder and connection are kept, not the module.
     */
    @BeforeClass
    public static void connect() throws Exception
    {
        Example.createTables(URL);
        ApplicationModuleImpl am = Example.start(new Hashtable());
        am.getTransaction().connect(URL, "scott", "tiger");
        DBTransactionImpl txn = (DBTransactionImpl)am.getDBTransaction();
        sBuilder = txn.getSQLBuilder();
        sConn = txn.getJdbcConnection();
    }

    /** Finds the constraint column of the given type ("P", "R") in a getConstraintsList result. */
    static Object[] constraint(ArrayList rows, String type)
    {
        // Returns the first row whose index 2 equals the type, or null when none does, as after
        // the drop below; the tests read index 1 as the constraint name, 10 as the column and 12
        // as the referenced constraint.
        for (Object row : rows)
            if (type.equals(((Object[])row)[2]))
                return (Object[])row;
        return null;
    }

    static long nextval(Statement stmt, String seq) throws SQLException
    {
        // Reads one value of the sequence through DUAL; a missing sequence makes executeQuery
        // throw SQLException, which is passed on to the caller.
        try (ResultSet rs = stmt.executeQuery("SELECT " + seq + ".NEXTVAL FROM DUAL"))
        {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void tablesKeysAndSequence() throws Exception
    {
        assertTrue(sBuilder.getSchemaList(sConn).contains("PUBLIC"));
        ArrayList tables = sBuilder.getTables(sConn, "PUBLIC", "PUBLIC", true, false, true, false);
        assertTrue(tables.toString(), tables.contains("DEPT") && tables.contains("EMP"));

        Object[] deptPk = constraint(sBuilder.getConstraintsList(sConn, null, "PUBLIC", "DEPT"), "P");
        assertEquals("DEPTNO", deptPk[10]);
        ArrayList empKeys = sBuilder.getConstraintsList(sConn, null, "PUBLIC", "EMP");
        assertEquals("EMPNO", constraint(empKeys, "P")[10]);
        Object[] fk = constraint(empKeys, "R");
        assertEquals("EMP_DEPT_FK", fk[1]);
        assertEquals("DEPTNO", fk[10]);
        // The foreign key names DEPT's primary key as the one it references.
        assertEquals(deptPk[1], fk[12]);   // the key it references

        try (Statement stmt = sConn.createStatement())
        {
            // A sequence started at 100 yields 100 and then 101.
            stmt.execute(sBuilder.getCreateSequenceSQL("SCHEMA_SEQ", 100));
            assertEquals(100, nextval(stmt, "SCHEMA_SEQ"));
            assertEquals(101, nextval(stmt, "SCHEMA_SEQ"));
            stmt.execute(sBuilder.getDropSequenceSQL("SCHEMA_SEQ"));
            try
            {
                // After the drop the sequence must be gone, so this call has to throw.
                nextval(stmt, "SCHEMA_SEQ");
                fail("sequence still there");
            }
            catch (SQLException e)
            {
            }
        }
        assertNotNull(sBuilder.getCurrentDbTime(sConn));
    }

    /** Synonyms, views and other schemas as asked; a synonym resolves to its table; DROP TABLE takes the child keys along. */
    @Test
    public void synonymsViewsSchemasAndDrop() throws Exception
    {
        try (Statement stmt = sConn.createStatement())
        {
            stmt.execute("CREATE SYNONYM DEPT_SYN FOR DEPT");
            stmt.execute("CREATE VIEW DEPT_V AS SELECT * FROM DEPT");
            stmt.execute("CREATE SCHEMA OTHER");
            stmt.execute("CREATE TABLE OTHER.PARENT (ID NUMBER PRIMARY KEY)");
            stmt.execute("CREATE TABLE OTHER.CHILD (ID NUMBER REFERENCES OTHER.PARENT (ID))");
        }
        // With these flags only real tables come back, without the synonym or the view.
        ArrayList onlyTables = sBuilder.getTables(sConn, "PUBLIC", "PUBLIC", true, false, false, false, false);
        assertTrue(onlyTables.contains("DEPT"));
        assertFalse(onlyTables.contains("DEPT_SYN") || onlyTables.contains("DEPT_V"));
        ArrayList synsAndViews = sBuilder.getTables(sConn, "PUBLIC", "PUBLIC", false, true, true, false);
        assertTrue(synsAndViews.toString(), synsAndViews.contains("DEPT_SYN") && synsAndViews.contains("DEPT_V"));
        assertFalse(synsAndViews.contains("DEPT"));
        // A null second schema lists tables of other schemas too, qualified as OTHER.PARENT.
        ArrayList all = sBuilder.getTables(sConn, "PUBLIC", null, true, false, false, false);
        assertTrue(all.toString(), all.contains("DEPT") && all.contains("OTHER.PARENT"));
        // Asking for schema OTHER gives just its two tables, qualified, in this order.
        assertEquals("[OTHER.CHILD, OTHER.PARENT]",
                     sBuilder.getTables(sConn, "PUBLIC", "OTHER", true, false, false, false).toString());

        assertEquals("DEPT", sBuilder.getBaseTable(sConn, "PUBLIC", "DEPT_SYN"));
        // A lower-case qualified name still resolves to the upper-case table.
        assertEquals("OTHER.PARENT", sBuilder.getBaseTable(sConn, "PUBLIC", "other.parent"));
        // Constraints asked for through the synonym are those of DEPT.
        assertEquals("DEPTNO", constraint(sBuilder.getConstraintsList(sConn, null, "PUBLIC", "DEPT_SYN"), "P")[10]);
        assertNotNull(constraint(sBuilder.getConstraintsList(sConn, null, "PUBLIC", "OTHER.CHILD"), "R"));

        try (Statement stmt = sConn.createStatement())
        {
            // Dropping the parent leaves CHILD as a table but removes its foreign key, as the two
            // checks below assert.
            stmt.execute(sBuilder.getDropTableSQL("OTHER.PARENT"));
        }
        assertEquals("[OTHER.CHILD]", sBuilder.getTables(sConn, "PUBLIC", "OTHER", true, false, false, false).toString());
        assertNull(constraint(sBuilder.getConstraintsList(sConn, null, "PUBLIC", "OTHER.CHILD"), "R"));
    }
}
