// Stand-in for the JDBC driver's oracle.jdbc.driver.OracleDriver: opens jdbc:oracle:h2:<rest> as jdbc:h2:<rest> in Oracle mode and wraps what H2 returns in the oracle.jdbc interfaces. It has no data-security ACLs: SYS_GET_ACLIDS(alias) answers null. Constraint errors name the constraint as (OWNER.NAME).
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:h2:";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * In this stub, only URLs starting with jdbc:oracle:h2: are accepted, and each one opens an H2
     * database in Oracle mode. The Oracle driver instead reaches an Oracle database through URLs
     * such as jdbc:oracle:thin:.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String h2Url = "jdbc:h2:" + url.substring(PREFIX.length());
        if (h2Url.toUpperCase().indexOf(";MODE=") < 0)
            h2Url += ";MODE=Oracle";
        Connection conn = DriverManager.getConnection(h2Url, info != null ? info : new Properties());
        Statement stmt = conn.createStatement();
        // Every connect in this stub creates the SYS dictionary views in the database it opens and
        // changes the schema search path. The Oracle driver creates no objects, because an Oracle
        // database has its own data dictionary.
        try {
            for (int i = 0; i < DICTIONARY.length; i++)
                stmt.execute(DICTIONARY[i]);
        } finally {
            stmt.close();
        }
        return (Connection)wrap(conn, null, null);
    }

    /**
     * The data dictionary views the framework queries, as views in schema SYS over H2's INFORMATION_SCHEMA
     * (an owner is an H2 schema; user_* views are those of the current schema; H2 has no materialized views
     * or nested tables), and SYS on the search path so that they are found unqualified.
     */
    private static final String[] DICTIONARY = {
        "CREATE SCHEMA IF NOT EXISTS SYS",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_USERS AS SELECT SCHEMA_NAME USERNAME FROM INFORMATION_SCHEMA.SCHEMATA",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_OBJECTS AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME OBJECT_NAME,"
            + " CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END OBJECT_TYPE FROM INFORMATION_SCHEMA.TABLES"
            + " UNION ALL SELECT SYNONYM_SCHEMA, SYNONYM_NAME, 'SYNONYM' FROM INFORMATION_SCHEMA.SYNONYMS",
        "CREATE VIEW IF NOT EXISTS SYS.USER_OBJECTS AS SELECT OBJECT_NAME, OBJECT_TYPE FROM SYS.ALL_OBJECTS WHERE OWNER = CURRENT_SCHEMA",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_TABLES AS SELECT OWNER, OBJECT_NAME TABLE_NAME FROM SYS.ALL_OBJECTS WHERE OBJECT_TYPE = 'TABLE'",
        "CREATE VIEW IF NOT EXISTS SYS.USER_TABLES AS SELECT TABLE_NAME FROM SYS.ALL_TABLES WHERE OWNER = CURRENT_SCHEMA",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_VIEWS AS SELECT OWNER, OBJECT_NAME VIEW_NAME FROM SYS.ALL_OBJECTS WHERE OBJECT_TYPE = 'VIEW'",
        "CREATE VIEW IF NOT EXISTS SYS.USER_VIEWS AS SELECT VIEW_NAME FROM SYS.ALL_VIEWS WHERE OWNER = CURRENT_SCHEMA",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_SYNONYMS AS SELECT SYNONYM_SCHEMA OWNER, SYNONYM_NAME, SYNONYM_FOR_SCHEMA TABLE_OWNER,"
            + " SYNONYM_FOR TABLE_NAME FROM INFORMATION_SCHEMA.SYNONYMS",
        "CREATE VIEW IF NOT EXISTS SYS.USER_SYNONYMS AS SELECT SYNONYM_NAME, TABLE_OWNER, TABLE_NAME FROM SYS.ALL_SYNONYMS WHERE OWNER = CURRENT_SCHEMA",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_MVIEWS AS SELECT CAST(NULL AS VARCHAR) OWNER, CAST(NULL AS VARCHAR) MVIEW_NAME,"
            + " CAST(NULL AS VARCHAR) CONTAINER_NAME FROM DUAL WHERE 1 = 0",
        "CREATE VIEW IF NOT EXISTS SYS.USER_MVIEWS AS SELECT * FROM SYS.ALL_MVIEWS WHERE OWNER = CURRENT_SCHEMA",
        "CREATE VIEW IF NOT EXISTS SYS.USER_NESTED_TABLES AS SELECT CAST(NULL AS VARCHAR) TABLE_NAME, CAST(NULL AS VARCHAR) TABLE_TYPE_OWNER"
            + " FROM DUAL WHERE 1 = 0",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_CONSTRAINTS AS SELECT t.CONSTRAINT_SCHEMA OWNER, t.CONSTRAINT_NAME, CASE t.CONSTRAINT_TYPE"
            + " WHEN 'PRIMARY KEY' THEN 'P' WHEN 'FOREIGN KEY' THEN 'R' WHEN 'UNIQUE' THEN 'U' ELSE 'C' END CONSTRAINT_TYPE, t.TABLE_NAME,"
            + " c.CHECK_CLAUSE SEARCH_CONDITION, r.DELETE_RULE, 'ENABLED' STATUS,"
            + " CASE t.IS_DEFERRABLE WHEN 'YES' THEN 'DEFERRABLE' ELSE 'NOT DEFERRABLE' END DEFERRABLE,"
            + " CASE t.INITIALLY_DEFERRED WHEN 'YES' THEN 'DEFERRED' ELSE 'IMMEDIATE' END DEFERRED, 'VALIDATED' VALIDATED,"
            + " r.UNIQUE_CONSTRAINT_NAME R_CONSTRAINT_NAME, r.UNIQUE_CONSTRAINT_SCHEMA R_OWNER FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
            + " LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r ON r.CONSTRAINT_SCHEMA = t.CONSTRAINT_SCHEMA AND r.CONSTRAINT_NAME = t.CONSTRAINT_NAME"
            + " LEFT JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS c ON c.CONSTRAINT_SCHEMA = t.CONSTRAINT_SCHEMA AND c.CONSTRAINT_NAME = t.CONSTRAINT_NAME",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_CONS_COLUMNS AS SELECT CONSTRAINT_SCHEMA OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME,"
            + " ORDINAL_POSITION POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE"
            + " UNION ALL SELECT u.CONSTRAINT_SCHEMA, u.CONSTRAINT_NAME, u.TABLE_NAME, u.COLUMN_NAME, NULL FROM INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE u"
            + " JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS c ON c.CONSTRAINT_SCHEMA = u.CONSTRAINT_SCHEMA AND c.CONSTRAINT_NAME = u.CONSTRAINT_NAME",
        "SET SCHEMA_SEARCH_PATH SYS" };

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * This stub always reports version 1.0, while the Oracle driver reports its own release
     * number.
     */
    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    /**
     * This stub always answers false, while the Oracle driver reports itself as JDBC compliant.
     */
    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** Wraps an H2 connection, statement or result set in the matching oracle.jdbc interface. */
    private static Object wrap(Object target, Object parent, String[] names) {
        Class iface = (target instanceof CallableStatement) ? OracleCallableStatement.class
            : (target instanceof PreparedStatement) ? OraclePreparedStatement.class
            : (target instanceof Statement) ? OracleStatement.class
            : (target instanceof ResultSet) ? OracleResultSet.class
            : OracleConnection.class;
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] { iface },
                                      new Handler(target, parent, names));
    }

    /**
     * Turns the :1 / :name bind markers into ? and adds each marker's name to names in order.
     * String literals, quoted identifiers and comments are skipped; :: and := are not markers.
     * SQL that already uses ? is returned as it is, with no names. SYS_GET_ACLIDS(alias) becomes a null:
     * the database has no data-security ACLs, so no row has ACL ids.
     */
    static String toJdbcBinds(String sql, List<String> names) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            char d = (i + 1 < n) ? sql.charAt(i + 1) : 0;
            int end = i;
            if (c == '\'' || c == '"') {
                end = sql.indexOf(c, i + 1);   // a doubled quote inside reads as two literals side by side
            } else if (c == '-' && d == '-') {
                end = sql.indexOf('\n', i);
            } else if (c == '/' && d == '*') {
                end = sql.indexOf("*/", i + 2);
                if (end >= 0)
                    end++;
            } else if (sql.regionMatches(true, i, "SYS_GET_ACLIDS(", 0, 15) && (i == 0 || !isNameChar(sql.charAt(i - 1)))) {
                out.append("CAST(NULL AS VARCHAR)");   // no data-security ACLs here: no ACL ids for a row
                i = sql.indexOf(')', i);
                continue;
            } else if (c == '?') {
                names.clear();
                return sql;
            } else if (c == ':' && (d == ':' || d == '=')) {
                end = i + 1;
            } else if (c == ':' && Character.isLetterOrDigit(d)) {
                boolean number = Character.isDigit(d);
                end = i + 1;
                while (end + 1 < n && (number ? Character.isDigit(sql.charAt(end + 1))
                                              : isNameChar(sql.charAt(end + 1))))
                    end++;
                names.add(sql.substring(i + 1, end + 1));
                out.append('?');
                i = end;
                continue;
            }
            if (end < 0)
                end = n - 1;
            out.append(sql, i, end + 1);
            i = end;
        }
        return out.toString();
    }

    /** H2 error code -> the ORA- number the code checks: unique key, check, parent key missing, child rows, NOWAIT lock, no such table (3 forms), name already used, cancelled. */
    private static final int[][] CODES = { {23505, 1}, {23513, 2290}, {23506, 2291}, {23503, 2292}, {50200, 54},
        {42102, 942}, {42103, 942}, {42104, 942}, {42101, 955}, {57014, 1013} };

    static Throwable toOracleCode(Throwable t, Object target) throws SQLException {
        // In this stub, only the H2 error codes listed in CODES are turned into ORA numbers; any
        // other error keeps H2's own error code. With the Oracle driver, the error code of a
        // database error is the ORA number itself.
        for (int i = 0; t instanceof SQLException && i < CODES.length; i++)
            if (((SQLException)t).getErrorCode() == CODES[i][0])
                return new SQLException(i < 4 ? constraintMessage((SQLException)t, target) : t.getMessage(),
                                        ((SQLException)t).getSQLState(), CODES[i][1], t);
        return t;
    }

    /**
     * H2's message of a constraint error led by the constraint as (OWNER.NAME), as the database's own
     * messages give it. H2 names the constraint (or, for a unique key, its index) first in quotes.
     */
    private static String constraintMessage(SQLException e, Object target) throws SQLException {
        String msg = e.getMessage();
        int start = msg.indexOf('"') + 1;
        int end = (e.getErrorCode() == 23505) ? msg.indexOf(" ON ", start) : msg.indexOf(':', start);
        if (start == 0 || end < 0)
            return msg;
        String name = msg.substring(start, end);
        name = name.substring(name.lastIndexOf('.') + 1);   // a unique key's index comes as SCHEMA.NAME
        Connection conn = (target instanceof Statement) ? ((Statement)target).getConnection() : (Connection)target;
        PreparedStatement ps = conn.prepareStatement("SELECT CONSTRAINT_SCHEMA, CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"
                                                     + " WHERE ? IN (CONSTRAINT_NAME, INDEX_NAME)");
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? "constraint (" + rs.getString(1) + "." + rs.getString(2) + ") violated: " + msg : msg;
        } finally {
            ps.close();
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** Hands every call on to H2, except the Oracle-only ones, and wraps the statements and result sets it gets back. */
    private static class Handler implements InvocationHandler {
        private final Object mTarget;
        private final Object mParent;   // the wrapped connection or statement that made mTarget
        private final String[] mNames;  // bind names by position (prepared statements)

        Handler(Object target, Object parent, String[] names) {
            mTarget = target;
            mParent = parent;
            mNames = names;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            if (name.equals("equals") && m.getParameterCount() == 1)
                return proxy == args[0];
            if (name.equals("hashCode") && m.getParameterCount() == 0)
                return System.identityHashCode(proxy);
            if (name.equals("pingDatabase")) {
                try {
                    return ((Connection)mTarget).isValid((Integer)args[0]) ? 0 : -1;
                } catch (SQLException e) {
                    return -1;
                }
            }
            if (name.equals("setSessionTimeZone")) {
                PreparedStatement ps = ((Connection)mTarget).prepareStatement("SET TIME ZONE ?");
                try {
                    ps.setString(1, (String)args[0]);
                    ps.execute();
                } finally {
                    ps.close();
                }
                return null;
            }
            if (name.startsWith("defineColumnType") || name.equals("clearDefines"))
                return null;   // defines are fetch hints; H2 converts on read
            if (name.equals("setObjectAtName") || name.equals("setNullAtName")) {
                boolean found = false;
                for (int i = 0; i < mNames.length; i++) {
                    if (mNames[i].equalsIgnoreCase((String)args[0])) {
                        found = true;
                        if (name.equals("setObjectAtName"))
                            ((PreparedStatement)mTarget).setObject(i + 1, args[1]);
                        else
                            ((PreparedStatement)mTarget).setNull(i + 1, (Integer)args[1]);
                    }
                }
                if (!found)
                    throw new SQLException("No bind marker :" + args[0]);
                return null;
            }
            if (name.equals("getCustomDatum")) {
                int pos = (Integer)args[0];
                Object value;
                int sqlType;
                if (mTarget instanceof ResultSet) {
                    value = ((ResultSet)mTarget).getObject(pos);
                    sqlType = ((ResultSet)mTarget).getMetaData().getColumnType(pos);
                } else {
                    value = ((CallableStatement)mTarget).getObject(pos);
                    sqlType = ((CallableStatement)mTarget).getParameterMetaData().getParameterType(pos);
                }
                return ((CustomDatumFactory)args[1]).create((value == null) ? null : new Datum(value), sqlType);
            }
            if (name.equals("getStatement") || (name.equals("getConnection") && mTarget instanceof Statement))
                return mParent;

            String[] names = null;
            if (mTarget instanceof Connection && name.startsWith("prepare")) {
                List<String> found = new ArrayList<String>();
                args[0] = toJdbcBinds((String)args[0], found);
                names = found.toArray(new String[found.size()]);
            }
            Object result;
            try {
                result = m.invoke(mTarget, args);
            } catch (InvocationTargetException e) {
                throw toOracleCode(e.getCause(), mTarget);
            }
            if (result instanceof Statement || (result instanceof ResultSet && mTarget instanceof Statement))
                return wrap(result, proxy, names);
            return result;
        }
    }
}
