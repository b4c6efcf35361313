package oracle.jbo;

import java.sql.SQLException;

/**
 * Raised when a row could not be locked because another session holds the lock; the database's
 * exception is its detail.
 */
public class AlreadyLockedException extends JboException
{
    private static final long serialVersionUID = 1L;

    public AlreadyLockedException(SQLException ex)
    {
        // The SQL exception goes in as the only detail, not as a message parameter.
        super(CSMessageBundle.class, CSMessageBundle.EXC_ALREADY_LOCKED, null, new Object[] { ex });
    }
}
