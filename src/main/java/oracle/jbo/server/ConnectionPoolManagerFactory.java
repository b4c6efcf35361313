package oracle.jbo.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.common.JBOClass;

/**
 * Hands out the connection pool manager that the settings name: the class named by the property
 * jbo.ConnectionPoolManager (for example oracle.jbo.server.OCIConnectionPoolManagerImpl), one
 * instance per class.  Without the property the manager pools nothing (its maximum pool size is
 * 0), so that transactions open their connections through the DriverManager themselves.
 */
public class ConnectionPoolManagerFactory
{
  /** The property that names the class of the connection pool manager. */
  public static final String CONNECTION_POOL_MANAGER = "jbo.ConnectionPoolManager";

  private static final Hashtable mManagers = new Hashtable();

  private ConnectionPoolManagerFactory()
  {
  }

  public static ConnectionPoolManager getConnectionPoolManager(Properties settings)
  {
    // Missing settings, a missing property and an empty property all lead to the key "" and the
    // plain manager.
    String className = (settings != null) ? settings.getProperty(CONNECTION_POOL_MANAGER) : null;
    if (className == null)
    {
      className = "";
    }
    // The lock keeps the lookup and the put together, so two threads asking for one class share a
    // single instance.
    synchronized (mManagers)
    {
      ConnectionPoolManager mgr = (ConnectionPoolManager)mManagers.get(className);
      if (mgr == null)
      {
        if (className.length() == 0)
        {
          mgr = new PlainConnectionPoolManager();
        }
        else
        {
          // When the class cannot be found or made, the exception propagates and nothing is
          // cached, so the next call tries again.
          Class cls = JBOClass.findCustomClass(className, ConnectionPoolManager.class);
          mgr = (ConnectionPoolManager)JBOClass.newInstance(cls);
        }
        // The instance is cached by class name and shared by every caller from then on.
        mManagers.put(className, mgr);
      }
      return mgr;
    }
  }

  /**
   * The manager used when the settings name none: no pools; each connection is opened through
   * the DriverManager and closed when it is given back.
   */
  public static class PlainConnectionPoolManager implements ConnectionPoolManager
  {
    public PlainConnectionPoolManager()
    {
    }

    public Connection getConnection(String connectionPoolKey, String jdbcURL, Properties info,
                                    String username, String password)
    {
      try
      {
        // Connection properties win over user and password. With neither, the URL is used alone; a
        // user may come with a null password.
        if (info != null)
        {
          return DriverManager.getConnection(jdbcURL, info);
        }
        if (username != null)
        {
          return DriverManager.getConnection(jdbcURL, username, password);
        }
        return DriverManager.getConnection(jdbcURL);
      }
      catch (SQLException e)
      {
        // The SQLException is kept with the DMLException.
        throw new DMLException(CSMessageBundle.class, "26061", null, e);
      }
    }

    public Connection getConnectionForInternalUse(String connectionPoolKey, String jdbcURL,
                                                  Properties info, String username,
                                                  String password)
    {
      // There are no separate internal pools; internal use is the same as getConnection.
      return getConnection(connectionPoolKey, jdbcURL, info, username, password);
    }

    public void returnConnection(String connectionPoolKey, Connection connection,
                                 Properties info)
    {
      // Returning a connection closes it; the key and properties are ignored.
      close(connection);
    }

    public void returnConnectionForInternalUse(String connectionPoolKey, Connection connection,
                                               Properties info)
    {
      close(connection);
    }

    public void removeConnection(String connectionPoolKey, Connection connection)
    {
      close(connection);
    }

    public String generatePoolKey(String jdbcURL, Properties info)
    {
      return ConnectionPoolManagerHelper.generatePoolKey(jdbcURL, info);
    }

    public String generatePoolKey(String jdbcURL, String user, String passwd)
    {
      return ConnectionPoolManagerHelper.generatePoolKey(jdbcURL, user, passwd);
    }

    public int getMaxPoolSize()
    {
      // 0 tells transactions not to use the pool and to open connections themselves.
      return 0;
    }

    private static void close(Connection connection)
    {
      try
      {
        // A null connection is ignored, and a failed close is swallowed, so giving a connection
        // back never throws.
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (SQLException e)
      {
        // a connection that cannot be closed is given up
      }
    }
  }
}
