// Stand-in for the JDBC driver's oracle.jdbc.OracleConnection: a java.sql.Connection with the Oracle-only calls the code makes.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
    /** Returns 0 when the database answers within timeOut seconds, -1 otherwise. */
    int pingDatabase(int timeOut);

    void setSessionTimeZone(String regionName) throws SQLException;
}
