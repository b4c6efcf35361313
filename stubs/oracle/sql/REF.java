// Stand-in for the JDBC driver's oracle.sql.REF: holds the bytes of a reference to an SQL object.
package oracle.sql;

import java.sql.Connection;

public class REF extends Datum {
    private final StructDescriptor mDescriptor;

    public REF(StructDescriptor descriptor, Connection conn, byte[] data) {
        super(data);
        mDescriptor = descriptor;
    }
}
