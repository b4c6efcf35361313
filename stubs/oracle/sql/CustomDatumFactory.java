// Stand-in for the JDBC driver's oracle.sql.CustomDatumFactory: makes a value object from a fetched Datum.
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatumFactory {
    /** d is null for a SQL NULL; sqlType is the java.sql.Types code of the column. */
    Object create(Datum d, int sqlType) throws SQLException;
}
