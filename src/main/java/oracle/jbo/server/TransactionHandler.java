package oracle.jbo.server;

import java.sql.Connection;

/**
 * Drives the database transaction of a DBTransactionImpl's JDBC connection: takes the connection
 * when it is opened and gives it up when it is closed, begins the unit of work, and commits or
 * rolls it back.  Activation and passivation of the application module's state are announced to
 * it, since they read and write through connections too.
 */
public interface TransactionHandler
{
  /** Takes over a connection that was just opened for the transaction. */
  void handleOpen(Connection conn);

  /** Gives up (closes) the connection of the transaction. */
  void handleClose(Connection conn);

  /** Commits the unit of work on the connection. */
  void handleCommit(Connection conn, boolean internal);

  /** Rolls the unit of work on the connection back. */
  void handleRollback(Connection conn, boolean internal);

  /** Begins a new unit of work. */
  void begin();

  /**
   * Called before the application module's state is read back through a connection; endActivation
   * follows once it is read.
   */
  void beginActivation();

  void endActivation();

  /**
   * Called before the state is written out; endPassivation follows once it is written.
   */
  void beginPassivation();

  void endPassivation();
}
