package oracle.jbo.server;

import java.sql.Connection;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Makes the transactions of root application modules: the placeholder that a module holds until
 * it connects, and the connected transactions for each way of connecting.
 */
public class DatabaseTransactionFactory
{
  private static DatabaseTransactionFactory mFactory;

  protected DatabaseTransactionFactory()
  {
  }

  /**
   * The factory is made on the first call. The method is synchronized so that concurrent first
   * calls share one instance.
   */
  public static synchronized DatabaseTransactionFactory getFactory()
  {
    if (mFactory == null)
    {
      mFactory = new DatabaseTransactionFactory();
    }
    return mFactory;
  }

  /** The transaction of a module that has not connected yet. */
  public NullDBTransactionImpl createNullTransaction()
  {
    return new NullDBTransactionImpl();
  }

  /** A transaction whose credentials are set afterwards. */
  public DBTransactionImpl create()
  {
    return new DBTransactionImpl();
  }

  public DBTransactionImpl create(Connection conn)
  {
    return new DBTransactionImpl(conn);
  }

  public DBTransactionImpl create(String url)
  {
    return new DBTransactionImpl(url);
  }

  public DBTransactionImpl create(String url, Properties info)
  {
    return new DBTransactionImpl(url, info);
  }

  public DBTransactionImpl create(String url, String user, String password)
  {
    return new DBTransactionImpl(url, user, password);
  }

  public DBTransactionImpl create(String url, String user, String password, Properties info)
  {
    return new DBTransactionImpl(url, user, password, info);
  }

  public DBTransactionImpl create(DataSource ds)
  {
    return new DBTransactionImpl(ds);
  }

  public DBTransactionImpl create(DataSource ds, String user, String password)
  {
    return new DBTransactionImpl(ds, user, password);
  }
}
