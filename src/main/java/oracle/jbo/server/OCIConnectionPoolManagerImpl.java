/*
 * Hands out Oracle OCI pooled connections, keeping one OracleOCIConnectionPool per pool key,
 * created lazily and stored in the inherited resource-pool registry. getConnection finds or builds
 * the pool for the key. It then takes a proxy connection when the properties carry "proxytype",
 * and a plain connection otherwise. Returning a connection just closes it, which hands it back to
 * the driver's pool. Adding and removing connections do nothing, and createPoolMonitor is
 * overridden to do nothing.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.pool.ResourcePoolManager;
import oracle.jdbc.pool.OracleOCIConnectionPool;

public class OCIConnectionPoolManagerImpl extends ResourcePoolManager implements ConnectionPoolManager {
    public OCIConnectionPoolManagerImpl() {
        init();
    }

    private void init() {
    }

    public Connection getConnection(String connectionPoolKey, String jdbcURL,
                                    Properties info, String username,
                                    String password) {
        if (Diagnostic.isOn()) {
            Diagnostic.println("Connecting to OCI.....");
        }
        
        Connection conn = null;
        // Substituting empty Properties lets the later getProperty and info.get lookups work when
        // callers connect by URL alone or by URL plus user and password.
        if (info == null) info = new Properties(); // URL or URL+user+password connects hand no properties
        try {
            OracleOCIConnectionPool connectionPool = getConnectionPool(connectionPoolKey, jdbcURL, info, username, password);

            // proxy user information was provided
            String proxyType = info.getProperty("proxytype");
            if (proxyType != null) {
                conn = connectionPool.getProxyConnection(proxyType, info);
            } else {
                conn = connectionPool.getConnection();
            }
        } catch (SQLException e) {
            // A SQLException raised while creating the pool or checking out a connection surfaces
            // as a DMLException with message 26061, with the original exception attached.
            throw new DMLException(CSMessageBundle.class, "26061", null, e);
        }

        return conn;
    }

    public Connection getConnectionForInternalUse(String connectionPoolKey, String jdbcURL,
                                                  Properties info, String username,
                                                  String password) {
        return getConnection(connectionPoolKey, jdbcURL, info, username, password);
    }

    public void addConnection(String connectionPoolKey, Connection connection) {
        /** no-op **/
    }

    public void returnConnection(String connectionPoolKey, Connection connection) {
        returnConnection(connectionPoolKey, connection, null);
    }


    public void returnConnection(String connectionPoolKey, Connection connection, Properties info) {
        /** close the connection which will return it to the pool **/
        try {
            // Closing is what returns the connection to the OCI pool; a SQLException thrown here
            // is ignored, so the caller never learns of it.
            connection.close();
        } catch (SQLException e) {
        }
    }

    public void returnConnectionForInternalUse(String connectionPoolKey, Connection connection, Properties info) {
        returnConnection(connectionPoolKey, connection, info);
    }

    public void removeConnection(String connectionPoolKey, Connection connection) {
        /** no-op **/
    }

    public String generatePoolKey(String jdbcURL, Properties info) {
        return ConnectionPoolManagerHelper.generatePoolKey(jdbcURL, info);
    }

    public String generatePoolKey(String jdbcURL, String user, String passwd) {
        return ConnectionPoolManagerHelper.generatePoolKey(jdbcURL, user, passwd);
    }

    public int getInitPoolSize() {
        return 0;
    }

    public int getMaxPoolSize() {
        return 1;
    }

    @Override
    protected int getMonitorSleepInterval() {
        return -1;
    }

    @Override
    protected void createPoolMonitor() {
        /** no-op **/
    }
    
    private OracleOCIConnectionPool getConnectionPool(String poolKey, String url, Properties info,
                                                     String username, String password) throws SQLException {
        // The unsynchronized read serves the common case where the pool already exists. The second
        // read under mLock keeps two threads racing on the same key from creating two pools.
        OracleOCIConnectionPool ocp = (OracleOCIConnectionPool)getResourcePool(poolKey);
        if (ocp != null) {
            return ocp;
        }

        synchronized (mLock) {
            ocp = (OracleOCIConnectionPool) getResourcePool(poolKey);
            if (ocp == null) {
              // Null or empty arguments fall back to the "user" and "password" entries in info;
              // e.g. username "" with info user="app" creates the pool as "app".
              if(username == null || username.length() <=0)
                username = (String)info.get("user");
              if(password == null || password.length() <=0)
                password = (String)info.get("password");
              // null is passed as the pool's properties, so entries in info other than user and
              // password do not configure the pool.
              ocp = new OracleOCIConnectionPool(username, password, url, null);
              addResourcePool(poolKey, ocp);
            }
          }
        return ocp;
    }
}
