// Stand-in for the JDBC driver's oracle.jdbc.OracleCallableStatement: a java.sql.CallableStatement that reads values through a factory.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.CustomDatumFactory;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
    Object getCustomDatum(int parameterIndex, CustomDatumFactory factory) throws SQLException;
}
