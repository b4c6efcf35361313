/*
 * Runs each store operation as a Work passed to doWork, which picks a connection, makes sure the
 * table exists once per instance, runs the work, and commits or rolls back only on a connection
 * that is not the transaction's own. doWork then gives the internal connection back or closes the
 * one it opened. Any SQLException becomes a JboSerializationException naming the table.
 * reservePassivationId takes an id and inserts an empty row for it, store fills or inserts that
 * row, load reads it, and remove deletes it.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboSerializationException;
import oracle.jbo.common.Diagnostic;

/**
 * The passivation store in a database table, JBO_SNAPSHOT (ID, CONTENT, CREATION_DATE), whose
 * ids come from the sequence JBO_SNAPSHOT_SEQ; both are created the first time they are missing.
 * <p>
 * The store works through a connection of its own, so that what it writes is committed apart from
 * the transaction's work: the transaction's internal connection when it has one, else a
 * connection opened with the transaction's credentials.  A transaction that was given its
 * connection (and has no credentials) stores through that connection, inside its own work.
 */
public class DBSerializer extends Serializer
{
  static final String TABLE = "JBO_SNAPSHOT";
  static final String SEQUENCE = "JBO_SNAPSHOT_SEQ";

  /**
   * Set only after a check or creation succeeds; a failed check leaves it false, so the next call
   * checks again.
   */
  private boolean mTableChecked;

  public DBSerializer(ApplicationModuleImpl am)
  {
    super(am);
  }

  /** One piece of work on the store's connection. */
  private abstract static class Work
  {
    abstract Object run(Connection conn) throws SQLException;
  }

  private Object doWork(Work work)
  {
    DBTransactionImpl t = getConnectedTxn();
    Connection conn = t.getInternalConnection(false);
    boolean internal = (conn != null);
    boolean own = false;
    try
    {
      // With no internal connection, a connection is opened from the credentials; openConnection
      // gives null when they name neither a data source nor a URL.
      if (conn == null)
      {
        conn = openConnection(t.mConnectionCredentials);
        own = (conn != null);
      }
      if (conn == null)
      {
        // The transaction's own connection comes last, and own stays false for it, so the work is
        // neither committed, rolled back nor closed here and becomes part of the transaction's
        // work.
        conn = t.getJdbcConnection();
      }
      if (conn == null)
      {
        // This is not a SQLException, so it passes out unwrapped, and the finally block does
        // nothing because internal and own are both false.
        throw new oracle.jbo.NotConnectedException();
      }
      ensureTable(conn);
      Object result = work.run(conn);
      // Only connections whose work must stand apart are committed; with auto-commit on, each
      // statement has already been committed.
      if ((internal || own) && !conn.getAutoCommit())
      {
        conn.commit();
      }
      return result;
    }
    catch (SQLException e)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.printStackTrace(e);
      }
      try
      {
        // internal || own is tested first, so when openConnection itself throws and conn is still
        // null, getAutoCommit is never called on it.
        if ((internal || own) && !conn.getAutoCommit())
        {
          conn.rollback();
        }
      }
      catch (SQLException e2)
      {
        // the first error is the one reported
      }
      JboSerializationException ex =
        new JboSerializationException(CSMessageBundle.class, "25076", new Object[] { TABLE });
      ex.setDetails(new Object[] { e });
      throw ex;
    }
    finally
    {
      if (internal)
      {
        // The internal connection is handed back to the transaction rather than closed; a
        // connection opened here is closed; the transaction's own connection is left open.
        t.releaseInternalConnection(conn, false);
      }
      else if (own)
      {
        try
        {
          conn.close();
        }
        catch (SQLException e)
        {
          // nothing more to do with it
        }
      }
    }
  }

  /**
   * A new connection with the credentials, or null when they name neither a data source nor
   * a URL.
   */
  private static Connection openConnection(ConnectionCredentials cc) throws SQLException
  {
    Connection conn = null;
    if (cc.mDataSource != null)
    {
      conn = (cc.mjdbcUser != null) ? cc.mDataSource.getConnection(cc.mjdbcUser, cc.mjdbcPassword)
                                    : cc.mDataSource.getConnection();
    }
    else if (cc.mjdbcURL != null)
    {
      if (cc.mjdbcInfo != null)
      {
        conn = DriverManager.getConnection(cc.mjdbcURL, cc.mjdbcInfo);
      }
      else if (cc.mjdbcUser != null)
      {
        conn = DriverManager.getConnection(cc.mjdbcURL, cc.mjdbcUser, cc.mjdbcPassword);
      }
      else
      {
        conn = DriverManager.getConnection(cc.mjdbcURL);
      }
    }
    if (conn != null)
    {
      // With auto-commit off, doWork's single commit or rollback covers every statement of one
      // Work, such as the sequence read and the insert in reservePassivationId.
      conn.setAutoCommit(false);
    }
    return conn;
  }

  private void ensureTable(Connection conn) throws SQLException
  {
    if (mTableChecked)
    {
      return;
    }
    // Both a failed creation and a failed recheck leave mTableChecked false.
    if (!tableExists(conn))
    {
      Statement stmt = conn.createStatement();
      try
      {
        stmt.execute("CREATE TABLE " + TABLE + " (ID NUMBER(20) NOT NULL PRIMARY KEY, "
                     + "CONTENT BLOB, CREATION_DATE TIMESTAMP)");
        stmt.execute("CREATE SEQUENCE " + SEQUENCE);
      }
      catch (SQLException e)
      {
        // made meanwhile by another store
        if (!tableExists(conn))
        {
          throw e;
        }
      }
      finally
      {
        stmt.close();
      }
    }
    mTableChecked = true;
  }

  private static boolean tableExists(Connection conn) throws SQLException
  {
    ResultSet rs = conn.getMetaData().getTables(null, null, TABLE, null);
    try
    {
      return rs.next();
    }
    finally
    {
      rs.close();
    }
  }

  public int reservePassivationId()
  {
    // Inserts a row without CONTENT at once, so the id is held in the table before any state is
    // written; store fills that row later.
    return ((Integer)doWork(new Work()
    {
      Object run(Connection conn) throws SQLException
      {
        int id;
        PreparedStatement stmt = conn.prepareStatement("SELECT " + SEQUENCE + ".NEXTVAL FROM DUAL");
        try
        {
          ResultSet rs = stmt.executeQuery();
          rs.next();
          id = rs.getInt(1);
          rs.close();
        }
        finally
        {
          stmt.close();
        }
        stmt = conn.prepareStatement("INSERT INTO " + TABLE + " (ID, CREATION_DATE) VALUES (?, ?)");
        try
        {
          stmt.setInt(1, id);
          stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
          stmt.executeUpdate();
        }
        finally
        {
          stmt.close();
        }
        return new Integer(id);
      }
    })).intValue();
  }

  /**
   * Updates the reserved row; for example, after reservePassivationId gave 7, store(7, data)
   * updates one row.
   */
  void store(final int id, final byte[] data)
  {
    doWork(new Work()
    {
      Object run(Connection conn) throws SQLException
      {
        PreparedStatement stmt = conn.prepareStatement("UPDATE " + TABLE + " SET CONTENT = ? WHERE ID = ?");
        int count;
        try
        {
          stmt.setBytes(1, data);
          stmt.setInt(2, id);
          count = stmt.executeUpdate();
        }
        finally
        {
          stmt.close();
        }
        // No row was updated, because the id was never reserved or its row was removed, so the row
        // is inserted with its content and a new creation time.
        if (count == 0)
        {
          stmt = conn.prepareStatement("INSERT INTO " + TABLE
                                       + " (ID, CONTENT, CREATION_DATE) VALUES (?, ?, ?)");
          try
          {
            stmt.setInt(1, id);
            stmt.setBytes(2, data);
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
          }
          finally
          {
            stmt.close();
          }
        }
        return null;
      }
    });
  }

  byte[] load(final int id)
  {
    return (byte[])doWork(new Work()
    {
      Object run(Connection conn) throws SQLException
      {
        PreparedStatement stmt = conn.prepareStatement("SELECT CONTENT FROM " + TABLE + " WHERE ID = ?");
        try
        {
          stmt.setInt(1, id);
          ResultSet rs = stmt.executeQuery();
          // Null both when no row has the id and when the row was reserved but never stored,
          // because CONTENT is then SQL NULL.
          byte[] data = rs.next() ? rs.getBytes(1) : null;
          rs.close();
          return data;
        }
        finally
        {
          stmt.close();
        }
      }
    });
  }

  /**
   * Deleting an id that has no row changes nothing and raises no error.
   */
  void remove(final int id)
  {
    doWork(new Work()
    {
      Object run(Connection conn) throws SQLException
      {
        PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + TABLE + " WHERE ID = ?");
        try
        {
          stmt.setInt(1, id);
          stmt.executeUpdate();
        }
        finally
        {
          stmt.close();
        }
        return null;
      }
    });
  }
}
