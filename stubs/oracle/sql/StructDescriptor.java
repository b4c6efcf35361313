// Stand-in for the JDBC driver's oracle.sql.StructDescriptor: names an SQL object type on a connection.
package oracle.sql;

import java.sql.Connection;

public class StructDescriptor {
    private final String mName;
    private final Connection mConnection;

    public StructDescriptor(String name, Connection conn) {
        mName = name;
        mConnection = conn;
    }
}
