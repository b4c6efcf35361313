package oracle.jbo.domain;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A type factory that reads its value straight from a result set column or a statement's out
 * parameter.
 */
public interface DatumFactory {
    /**
     * index is the JDBC position, counted from 1.
     */
    Object createDatum(ResultSet rs, int index) throws SQLException;

    Object createDatum(CallableStatement stmt, int index) throws SQLException;
}
