package oracle.jbo.server;

import java.sql.Connection;
import java.util.Properties;

/**
 * Hands out JDBC connections for a URL from pools kept by key.  A transaction uses the pools
 * only when getMaxPoolSize() is above zero; otherwise it opens its connections itself.
 * Connections for the framework's internal use come from pools of their own.
 */
public interface ConnectionPoolManager
{
  /**
   * The key is meant to come from generatePoolKey for the same URL and credentials, so that only
   * interchangeable connections share a pool.
   */
  Connection getConnection(String connectionPoolKey, String jdbcURL, Properties info,
                           String username, String password);

  /**
   * Internal-use connections go back through returnConnectionForInternalUse with the same key.
   */
  Connection getConnectionForInternalUse(String connectionPoolKey, String jdbcURL,
                                         Properties info, String username, String password);

  /**
   * A connection is given back under the key it was taken with.
   */
  void returnConnection(String connectionPoolKey, Connection connection, Properties info);

  void returnConnectionForInternalUse(String connectionPoolKey, Connection connection,
                                      Properties info);

  /** Takes a connection out of its pool for good (it failed to open a transaction). */
  void removeConnection(String connectionPoolKey, Connection connection);

  String generatePoolKey(String jdbcURL, Properties info);

  String generatePoolKey(String jdbcURL, String user, String passwd);

  int getMaxPoolSize();
}
