// Stand-in for the JDBC driver's oracle.jdbc.OracleResultSet: a java.sql.ResultSet that reads values through a factory.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CustomDatumFactory;

public interface OracleResultSet extends ResultSet {
    Object getCustomDatum(int columnIndex, CustomDatumFactory factory) throws SQLException;
}
