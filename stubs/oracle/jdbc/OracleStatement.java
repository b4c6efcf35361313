// Stand-in for the JDBC driver's oracle.jdbc.OracleStatement: a java.sql.Statement with column defines (hints only).
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement {
    void defineColumnType(int column, int type) throws SQLException;

    void defineColumnType(int column, int type, int maxSize) throws SQLException;

    void defineColumnTypeBytes(int column, int type, int maxBytes) throws SQLException;

    void defineColumnTypeChars(int column, int type, int maxChars) throws SQLException;

    void clearDefines() throws SQLException;
}
