// Stand-in for the JDBC driver's oracle.sql.STRUCT: holds the attribute values of an SQL object.
package oracle.sql;

import java.sql.Connection;

public class STRUCT extends Datum {
    private final StructDescriptor mDescriptor;

    public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) {
        super(attributes);
        mDescriptor = descriptor;
    }

    public Object[] getAttributes() {
        return (Object[])((Object[])toJdbc()).clone();
    }

    /** The attributes, each held in a Datum (null for a null attribute). */
    public Datum[] getOracleAttributes() {
        Object[] attrs = (Object[])toJdbc();
        Datum[] data = new Datum[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            // Wraps values in plain Datum; the driver gives NUMBER, CHAR.
            if (attrs[i] instanceof Datum)
                data[i] = (Datum)attrs[i];
            else if (attrs[i] != null)
                data[i] = new Datum(attrs[i]);
        }
        return data;
    }
}
