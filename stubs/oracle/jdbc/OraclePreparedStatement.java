// Stand-in for the JDBC driver's oracle.jdbc.OraclePreparedStatement: a java.sql.PreparedStatement that also binds by :name.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {
    /** Sets every position of the bind marker :name. */
    void setObjectAtName(String name, Object value) throws SQLException;

    void setNullAtName(String name, int sqlType) throws SQLException;
}
