// Stand-in for the JDBC driver's oracle.sql.Datum: holds one SQL value as its JDBC object.
package oracle.sql;

/**
 * Concrete here; the driver's Datum is abstract.
 */
public class Datum {
    private final Object mValue;

    public Datum(Object value) {
        mValue = value;
    }

    /** The held value as a JDBC object. */
    public Object toJdbc() {
        return mValue;
    }
}
