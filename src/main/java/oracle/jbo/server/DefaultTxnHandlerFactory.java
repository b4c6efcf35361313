package oracle.jbo.server;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.common.Diagnostic;

/**
 * The factory of transaction handlers that a session uses unless it is given another: local
 * transactions on the JDBC connection itself, and global transactions left to their owner.
 */
public class DefaultTxnHandlerFactory implements TransactionHandlerFactory
{
  public DefaultTxnHandlerFactory()
  {
  }

  public TransactionHandler createTransactionHandler()
  {
    // Each call makes a new handler; handlers are not shared.
    return new LocalTxnHandler();
  }

  public JTATransactionHandler createJTATransactionHandler()
  {
    return new GlobalTxnHandler();
  }

  /**
   * A local transaction on the connection: auto-commit is switched off when the connection is
   * opened, so that a unit of work runs from one commit or rollback of the connection to the next.
   */
  static class LocalTxnHandler implements TransactionHandler
  {
    public void handleOpen(Connection conn)
    {
      try
      {
        // A failure is rethrown as a DMLException that wraps the SQLException.
        conn.setAutoCommit(false);
      }
      catch (SQLException e)
      {
        throw new DMLException(CSMessageBundle.class, "26065", null, e);
      }
    }

    public void handleClose(Connection conn)
    {
      try
      {
        // Nothing happens for a null or already closed connection, so closing twice does not
        // throw.
        if (conn != null && !conn.isClosed())
        {
          conn.close();
        }
      }
      catch (SQLException e)
      {
        throw new DMLException(CSMessageBundle.class, "26065", null, e);
      }
    }

    public void handleCommit(Connection conn, boolean internal)
    {
      // Without a connection, commit and rollback do nothing.
      if (conn != null)
      {
        try
        {
          conn.commit();
        }
        catch (SQLException e)
        {
          throw new DMLException(CSMessageBundle.class, "26062", null, e);
        }
      }
    }

    public void handleRollback(Connection conn, boolean internal)
    {
      if (conn != null)
      {
        try
        {
          conn.rollback();
        }
        catch (SQLException e)
        {
          throw new DMLException(CSMessageBundle.class, "26063", null, e);
        }
      }
    }

    /**
     * With auto-commit off, the database starts the unit of work with its first statement.
     */
    public void begin()
    {
    }

    // Snapshots are read and written through the framework's own statements and connections,
    // inside the open unit of work: nothing to do around them.
    public void beginActivation()
    {
    }

    public void endActivation()
    {
    }

    public void beginPassivation()
    {
    }

    public void endPassivation()
    {
    }
  }

  /**
   * A connection enlisted in a global transaction: the owner of the global transaction (the
   * container) commits or rolls back the connection's work, so the handler neither switches
   * auto-commit nor commits or rolls back the connection.
   */
  static class GlobalTxnHandler extends LocalTxnHandler implements JTATransactionHandler
  {
    /**
     * The handler holds this transaction only to name it in the diagnostic messages. It is null
     * until registerSynchronization is called.
     */
    private DBTransactionImpl mTxn;

    /**
     * handleClose is inherited, so this handler still closes the connection, unlike commit and
     * rollback.
     */
    public void handleOpen(Connection conn)
    {
    }

    public void handleCommit(Connection conn, boolean internal)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("GlobalTxnHandler: commit left to the global transaction of " + mTxn);
      }
    }

    public void handleRollback(Connection conn, boolean internal)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("GlobalTxnHandler: rollback left to the global transaction of " + mTxn);
      }
    }

    public void registerSynchronization(DBTransactionImpl txn)
    {
      mTxn = txn;
    }
  }
}
