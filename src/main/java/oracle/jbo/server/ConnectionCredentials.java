package oracle.jbo.server;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * What a transaction connects with: a data source, or a JDBC URL with a user and password or with
 * connection properties.  A transaction keeps its credentials so that it can reconnect.
 */
public class ConnectionCredentials implements Cloneable
{
  DataSource mDataSource;
  String mjdbcURL;
  String mjdbcUser;
  String mjdbcPassword;
  Properties mjdbcInfo;

  /** Set once a connection was made with these credentials; reconnecting needs it. */
  boolean mCredentialsOK;

  /** Whether the data source takes part in a global (JTA) transaction. */
  boolean mIsJTABased;

  /** Whether these credentials make the framework's internal connection (a pool of its own). */
  boolean mDefinesInternalConnection;

  public ConnectionCredentials()
  {
  }

  /**
   * A copy of these credentials; the connection properties are copied too, since connecting
   * removes the framework's entries from them.
   */
  public Object clone()
  {
    try
    {
      // super.clone copies every field as it stands, including both flags; the data source is
      // shared, not copied.
      ConnectionCredentials copy = (ConnectionCredentials)super.clone();
      if (mjdbcInfo != null)
      {
        copy.mjdbcInfo = (Properties)mjdbcInfo.clone();
      }
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      // This cannot happen, since the class implements Cloneable.
      throw new InternalError(e.toString());
    }
  }
}
