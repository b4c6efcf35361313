// Stand-in for the JDBC driver's oracle.jdbc.pool.OracleOCIConnectionPool: a small pool of connections to one URL; closing a handed-out connection gives it back.
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

public class OracleOCIConnectionPool {
    private final String mUser;
    private final String mPassword;
    private final String mURL;
    private final LinkedList<Connection> mIdle = new LinkedList<Connection>();

    /**
     * conf is ignored, so no pool limits apply, unlike the real pool, which reads them from it.
     */
    public OracleOCIConnectionPool(String user, String password, String url, Properties conf) throws SQLException {
        mUser = user;
        mPassword = password;
        mURL = url;
    }

    /** An idle connection that is still valid, else a new one; close() on it returns it here. */
    public Connection getConnection() throws SQLException {
        Connection conn = null;
        synchronized (mIdle) {
            while (conn == null && !mIdle.isEmpty()) {
                conn = mIdle.removeFirst();
                if (!conn.isValid(1)) {
                    conn.close();
                    conn = null;
                }
            }
        }
        if (conn == null)
            conn = DriverManager.getConnection(mURL, mUser, mPassword);
        return lend(conn);
    }

    /**
     * A connection of its own (not pooled) as the user and password in props, falling back to the
     * pool's login for either one that props lacks.
     */
    public Connection getProxyConnection(String proxyType, Properties props) throws SQLException {
        // proxyType is ignored; this is a direct login, not a proxy session as in the real pool.
        return DriverManager.getConnection(mURL, props.getProperty("user", mUser), props.getProperty("password", mPassword));
    }

    private void giveBack(Connection conn) throws SQLException {
        if (!conn.getAutoCommit())
            conn.rollback();
        synchronized (mIdle) {
            mIdle.addLast(conn);
        }
    }

    private Connection lend(final Connection conn) {
        return (Connection)Proxy.newProxyInstance(OracleOCIConnectionPool.class.getClassLoader(),
                                                  new Class[] { OracleConnection.class }, new InvocationHandler() {
            private boolean mClosed;

            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                String name = m.getName();
                if (name.equals("equals") && m.getParameterCount() == 1)
                    return proxy == args[0];
                if (name.equals("hashCode") && m.getParameterCount() == 0)
                    return System.identityHashCode(proxy);
                if (name.equals("isClosed"))
                    return mClosed;
                if (name.equals("close")) {
                    if (!mClosed) {
                        mClosed = true;
                        giveBack(conn);
                    }
                    return null;
                }
                if (mClosed)
                    throw new SQLException("Connection was returned to the pool");
                try {
                    return m.invoke(conn, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }
}
