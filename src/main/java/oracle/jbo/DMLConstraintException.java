package oracle.jbo;

import java.sql.SQLException;

/**
 * Raised when a DML statement violates a database constraint (unique, check or referential). Its
 * parameters are the operation, the statement and the constraint's name; the database's exception is
 * its detail.
 */
public class DMLConstraintException extends DMLException
{
    private static final long serialVersionUID = 1L;

    public DMLConstraintException(Object[] params, SQLException ex)
    {
        // The SQL exception becomes the detail through DMLException, not a message parameter.
        super(CSMessageBundle.class, CSMessageBundle.EXC_DML_CONSTRAINT, params, ex);
    }
}
