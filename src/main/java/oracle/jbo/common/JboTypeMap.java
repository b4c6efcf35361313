package oracle.jbo.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps between database column types, JDBC type codes (java.sql.Types) and Java types.
 * The column types depend on the database: {@link #populateEntries(String)} chooses the
 * map by name ("Oracle", the default, or "SQL92").
 */
public class JboTypeMap
{
    /** Type group of character types. */
    public static final int CHAR = 1;
    /** Type group of numeric types. */
    public static final int NUMBER = 2;
    /** Type group of date and time types. */
    public static final int DATE = 3;
    /** Type group of every other type. */
    public static final int OBJECT = 4;

    /**
     * Type codes outside java.sql.Types, named after the column types that use them.
     */
    private static final int ORACLE_BFILE = -13;
    private static final int ORACLE_TIMESTAMPTZ = -101;
    private static final int ORACLE_TIMESTAMPLTZ = -102;

    /** java.sql.Types names by code, and codes by name. */
    private static final HashMap mSqlTypeNames = new HashMap();
    private static final HashMap mSqlTypeIds = new HashMap();

    /** Java class name to JDBC type code; the same for every database. */
    private static final HashMap mJavaToSqlId = new HashMap();

    /** The current map: column type to JDBC code, and JDBC code to column type. */
    private static HashMap mColumnToSqlId;
    /**
     * populateEntries replaces these maps whole and never changes them in place; readers hold the
     * class lock.
     */
    private static HashMap mSqlIdToColumn;
    private static String mMapName;

    /**
     * Uses the maps declared above, which already exist because static parts run top to bottom.
     */
    static
    {
        Field[] fields = Types.class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            // Every static int constant is taken, so codes that later JDKs add to java.sql.Types
            // are known without any change here.
            if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType() == Integer.TYPE)
            {
                try
                {
                    Integer id = Integer.valueOf(fields[i].getInt(null));
                    mSqlTypeIds.put(fields[i].getName(), id);
                    mSqlTypeNames.put(id, fields[i].getName());
                }
                catch (IllegalAccessException e)
                {
                    // public constants only
                }
            }
        }

        putJava(Types.VARCHAR, new String[] { "java.lang.String", "oracle.jbo.domain.Char",
                                              "java.lang.Character", "char" });
        putJava(Types.NUMERIC, new String[] { "oracle.jbo.domain.Number", "java.math.BigDecimal",
                                              "java.math.BigInteger", "java.lang.Integer", "java.lang.Long",
                                              "java.lang.Short", "java.lang.Byte", "java.lang.Double",
                                              "java.lang.Float", "int", "long", "short", "byte",
                                              "double", "float" });
        putJava(Types.BIT, new String[] { "java.lang.Boolean", "boolean" });
        putJava(Types.DATE, new String[] { "oracle.jbo.domain.Date", "java.sql.Date", "java.util.Date" });
        putJava(Types.TIME, new String[] { "java.sql.Time" });
        putJava(Types.TIMESTAMP, new String[] { "oracle.jbo.domain.Timestamp", "java.sql.Timestamp" });
        // Both the class-name form "[B" and the source form "byte[]" of a byte array are accepted.
        putJava(Types.VARBINARY, new String[] { "oracle.jbo.domain.Raw", "[B", "byte[]" });
        putJava(Types.CLOB, new String[] { "oracle.jbo.domain.ClobDomain", "java.sql.Clob" });
        putJava(Types.BLOB, new String[] { "oracle.jbo.domain.BlobDomain", "java.sql.Blob" });
        putJava(ORACLE_BFILE, new String[] { "oracle.jbo.domain.BFileDomain" });
        putJava(Types.ARRAY, new String[] { "oracle.jbo.domain.Array", "java.sql.Array" });
        putJava(Types.REF, new String[] { "oracle.jbo.domain.Ref", "java.sql.Ref" });
        putJava(Types.STRUCT, new String[] { "oracle.jbo.domain.Struct", "java.sql.Struct" });
        putJava(Types.ROWID, new String[] { "oracle.jbo.domain.RowID", "java.sql.RowId" });
    }

    private JboTypeMap()
    {
    }

    private static void putJava(int id, String[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            // A Java name listed under two codes keeps the last one.
            mJavaToSqlId.put(names[i], Integer.valueOf(id));
        }
    }

    /** Column types of Oracle; the first column type given for a code is its preferred one. */
    private static final Object[][] ORACLE_MAP =
    {
        { "VARCHAR2", Integer.valueOf(Types.VARCHAR) },
        { "NVARCHAR2", Integer.valueOf(Types.VARCHAR) },
        { "VARCHAR", Integer.valueOf(Types.VARCHAR) },
        { "CHAR", Integer.valueOf(Types.CHAR) },
        { "NCHAR", Integer.valueOf(Types.CHAR) },
        { "LONG", Integer.valueOf(Types.LONGVARCHAR) },
        { "NUMBER", Integer.valueOf(Types.NUMERIC) },
        { "INTEGER", Integer.valueOf(Types.NUMERIC) },
        { "FLOAT", Integer.valueOf(Types.NUMERIC) },
        { "BINARY_FLOAT", Integer.valueOf(Types.REAL) },
        { "BINARY_DOUBLE", Integer.valueOf(Types.DOUBLE) },
        { "DATE", Integer.valueOf(Types.DATE) },
        { "TIMESTAMP", Integer.valueOf(Types.TIMESTAMP) },
        { "TIMESTAMP WITH TIME ZONE", Integer.valueOf(ORACLE_TIMESTAMPTZ) },
        { "TIMESTAMP WITH LOCAL TIME ZONE", Integer.valueOf(ORACLE_TIMESTAMPLTZ) },
        { "RAW", Integer.valueOf(Types.VARBINARY) },
        { "LONG RAW", Integer.valueOf(Types.LONGVARBINARY) },
        { "CLOB", Integer.valueOf(Types.CLOB) },
        { "NCLOB", Integer.valueOf(Types.CLOB) },
        { "BLOB", Integer.valueOf(Types.BLOB) },
        { "BFILE", Integer.valueOf(ORACLE_BFILE) },
        { "ROWID", Integer.valueOf(Types.ROWID) },
        { "STRUCT", Integer.valueOf(Types.STRUCT) },
        { "ARRAY", Integer.valueOf(Types.ARRAY) },
        { "VARRAY", Integer.valueOf(Types.ARRAY) },
        { "REF", Integer.valueOf(Types.REF) },
    };

    /** Column types of SQL92 databases. */
    private static final Object[][] SQL92_MAP =
    {
        { "VARCHAR", Integer.valueOf(Types.VARCHAR) },
        { "CHARACTER VARYING", Integer.valueOf(Types.VARCHAR) },
        { "CHAR", Integer.valueOf(Types.CHAR) },
        { "CHARACTER", Integer.valueOf(Types.CHAR) },
        { "NUMERIC", Integer.valueOf(Types.NUMERIC) },
        { "DECIMAL", Integer.valueOf(Types.DECIMAL) },
        { "INTEGER", Integer.valueOf(Types.INTEGER) },
        { "INT", Integer.valueOf(Types.INTEGER) },
        { "SMALLINT", Integer.valueOf(Types.SMALLINT) },
        { "BIGINT", Integer.valueOf(Types.BIGINT) },
        { "REAL", Integer.valueOf(Types.REAL) },
        { "FLOAT", Integer.valueOf(Types.FLOAT) },
        { "DOUBLE", Integer.valueOf(Types.DOUBLE) },
        { "DOUBLE PRECISION", Integer.valueOf(Types.DOUBLE) },
        { "BOOLEAN", Integer.valueOf(Types.BIT) },
        { "DATE", Integer.valueOf(Types.DATE) },
        { "TIME", Integer.valueOf(Types.TIME) },
        { "TIMESTAMP", Integer.valueOf(Types.TIMESTAMP) },
        { "VARBINARY", Integer.valueOf(Types.VARBINARY) },
        { "BINARY", Integer.valueOf(Types.BINARY) },
        { "CLOB", Integer.valueOf(Types.CLOB) },
        { "BLOB", Integer.valueOf(Types.BLOB) },
        { "ARRAY", Integer.valueOf(Types.ARRAY) },
    };

    /**
     * Must stay below ORACLE_MAP and SQL92_MAP: static initializers run in textual order, and any
     * earlier the tables would still be null.
     */
    static
    {
        populateEntries("Oracle");
    }

    /**
     * Makes the named type map the current one: "Oracle" or "SQL92" (names compared without
     * case). An unknown name leaves the current map and is reported on the trace.
     */
    public static synchronized void populateEntries(String mapName)
    {
        Object[][] table;
        if ("Oracle".equalsIgnoreCase(mapName))
        {
            table = ORACLE_MAP;
        }
        else if ("SQL92".equalsIgnoreCase(mapName))
        {
            table = SQL92_MAP;
        }
        else
        {
            if (Diagnostic.isOn())
            {
                Diagnostic.println("JboTypeMap: unknown type map '" + mapName + "', keeping " + mMapName);
            }
            return;
        }
        // Built in new maps and assigned only when complete, so a lookup never sees a half-filled
        // map.
        HashMap colToId = new HashMap();
        HashMap idToCol = new HashMap();
        for (int i = 0; i < table.length; i++)
        {
            colToId.put(table[i][0], table[i][1]);
            // The first column type of a code is kept. For Types.VARCHAR, the Oracle map gives
            // "VARCHAR2" and SQL92 gives "VARCHAR".
            if (!idToCol.containsKey(table[i][1]))
            {
                idToCol.put(table[i][1], table[i][0]);
            }
        }
        mColumnToSqlId = colToId;
        mSqlIdToColumn = idToCol;
        mMapName = mapName;
    }

    /**
     * @return the JDBC type code for a Java type name, or Types.NULL when it has none
     */
    public static int javaTypeToSQLTypeId(String javaType)
    {
        // Java names match exactly as written, e.g. "java.lang.String", "int" or "[B", with no
        // trimming or case change.
        Integer id = (javaType == null) ? null : (Integer)mJavaToSqlId.get(javaType);
        return (id == null) ? Types.NULL : id.intValue();
    }

    /**
     * @return the preferred column type of the current map for a Java type name, or null
     */
    public static String javaTypeToColumnType(String javaType)
    {
        int id = javaTypeToSQLTypeId(javaType);
        if (id == Types.NULL)
        {
            return null;
        }
        synchronized (JboTypeMap.class)
        {
            String col = (String)mSqlIdToColumn.get(Integer.valueOf(id));
            // Boolean gives Types.BIT. The Oracle map has no BIT column, so this returns "NUMBER";
            // SQL92 returns "BOOLEAN". A code with no column, such as java.sql.Time under Oracle,
            // returns null.
            if (col == null && id == Types.BIT)
            {
                // no boolean column type: stored as a number
                col = (String)mSqlIdToColumn.get(Integer.valueOf(Types.NUMERIC));
            }
            return col;
        }
    }

    /**
     * @param columnType a column type of the current map, with or without its size, e.g.
     *                   "VARCHAR2(30)" or "NUMBER"
     * @param defaultId  the code returned for an unknown column type
     * @return the JDBC type code of the column type
     */
    public static int columnTypeToSQLTypeId(String columnType, int defaultId)
    {
        if (columnType == null)
        {
            return defaultId;
        }
        // Column types match in upper case after trimming.
        String col = columnType.trim().toUpperCase();
        int paren = col.indexOf('(');
        if (paren >= 0)
        {
            int close = col.indexOf(')', paren);
            col = (col.substring(0, paren) + ((close >= 0) ? col.substring(close + 1) : "")).trim();
        }
        Integer id;
        synchronized (JboTypeMap.class)
        {
            // The lock gives a consistent view of the map that populateEntries last set.
            id = (Integer)mColumnToSqlId.get(col);
        }
        return (id == null) ? defaultId : id.intValue();
    }

    /**
     * @return the java.sql.Types name of a JDBC type code, or null when there is none
     */
    public static String sqlTypeIdToSQLType(int sqlTypeId)
    {
        // Filled only in the static initializer, so reads need no lock.
        return (String)mSqlTypeNames.get(Integer.valueOf(sqlTypeId));
    }

    /**
     * @return the JDBC type code of a java.sql.Types name (any case), or Types.NULL
     */
    public static int sqlTypeToSQLTypeId(String sqlType)
    {
        if (sqlType == null)
        {
            return Types.NULL;
        }
        // "varchar" gives Types.VARCHAR; a column type such as "VARCHAR2" is not a java.sql.Types
        // name and gives Types.NULL.
        Integer id = (Integer)mSqlTypeIds.get(sqlType.trim().toUpperCase());
        return (id == null) ? Types.NULL : id.intValue();
    }

    public static boolean isCharType(int sqlTypeId)
    {
        switch (sqlTypeId)
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return true;
            default:
                return false;
        }
    }

    public static boolean isNumericType(int sqlTypeId)
    {
        switch (sqlTypeId)
        {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            // BIT and BOOLEAN count as numbers, matching the mapping of booleans to NUMBER columns
            // where no boolean column exists.
            case Types.BIT:
            case Types.BOOLEAN:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDateType(int sqlTypeId)
    {
        switch (sqlTypeId)
        {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case ORACLE_TIMESTAMPTZ:
            case ORACLE_TIMESTAMPLTZ:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return {@link #CHAR}, {@link #NUMBER}, {@link #DATE} or {@link #OBJECT}
     */
    public static int getTypeGroup(int sqlTypeId)
    {
        // A code in none of the groups, such as Types.CLOB, Types.BLOB or Types.NULL, belongs to
        // OBJECT.
        if (isCharType(sqlTypeId))
        {
            return CHAR;
        }
        if (isNumericType(sqlTypeId))
        {
            return NUMBER;
        }
        if (isDateType(sqlTypeId))
        {
            return DATE;
        }
        return OBJECT;
    }

    /**
     * @return the value classes that have no XML value factory: the Java classes that values
     *         of the mapped types use
     */
    public static ArrayList getDomainsWithNoXMLFactory()
    {
        // A new list on every call, so callers may change it freely.
        ArrayList list = new ArrayList();
        list.add(String.class);
        list.add(java.math.BigDecimal.class);
        list.add(java.math.BigInteger.class);
        list.add(Integer.class);
        list.add(Long.class);
        list.add(Short.class);
        list.add(Byte.class);
        list.add(Double.class);
        list.add(Float.class);
        list.add(Boolean.class);
        list.add(Character.class);
        list.add(java.util.Date.class);
        list.add(java.sql.Date.class);
        list.add(java.sql.Time.class);
        list.add(java.sql.Timestamp.class);
        return list;
    }
}
