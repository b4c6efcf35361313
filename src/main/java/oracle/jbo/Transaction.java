package oracle.jbo;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The database transaction of a root application module: its connection and the changes that it
 * posts and commits.
 */
public interface Transaction
{
    void connect(String url);

    void connect(String url, Properties info);

    void connect(String url, String user, String password);

    /** Connects through a data source that is looked up by name in a naming service. */
    void connectToDataSource(String namingFactory, String namingUrl, String namingCredentials,
                             String dataSourceName);

    void connectToDataSource(String namingFactory, String namingUrl, String namingCredentials,
                             String dataSourceName, String user, String password);

    void connectToDataSource(Hashtable env, String dataSourceName, String user, String password,
                             boolean isJTABased);

    void connectToDataSource(Hashtable env, String dataSourceName, boolean isJTABased);

    boolean isConnected();

    void disconnect();

    /** Disconnects; retainState keeps the state so that it can be restored on reconnect. */
    void disconnect(boolean retainState);

    void reconnect();

    void reconnect(boolean force);

    ConnectionMetadata getConnectionMetadata();

    void postChanges();

    void validate();

    void commit();

    void rollback();

    boolean isDirty();

    /** Commits and keeps the changes as a change set; returns its id. */
    int commitAndSaveChangeSet();

    /**
     * Takes an id that commitAndSaveChangeSet returned.
     */
    void applyChangeSet(int id);

    /**
     * Takes an id that commitAndSaveChangeSet returned.
     */
    void removeChangeSet(int id);

    int getLockingMode();

    void setLockingMode(int mode);

    boolean isBundledExceptionMode();

    /**
     * In bundled mode, validation failures are collected and raised together as peer exceptions.
     */
    void setBundledExceptionMode(boolean bundled);

    boolean isClearCacheOnCommit();

    /**
     * Whether the cache was cleared reaches listeners through TransactionStateEvent.isClearCache.
     */
    void setClearCacheOnCommit(boolean clear);

    boolean isClearCacheOnRollback();

    /**
     * Whether the cache was cleared reaches listeners through TransactionStateEvent.isClearCache.
     */
    void setClearCacheOnRollback(boolean clear);

    void clearEntityCache(String entityName);

    int getDMLOperationTimeOut();

    void setDMLOperationTimeOut(int timeOutMillis);

    /** Cancels the statements that are running; true when there were any. */
    boolean cancelDMLOperations();

    /** Runs a SQL statement and returns the number of rows it changed. */
    int executeCommand(String command);

    /** Runs a query and returns its rows as text, written by the named dump class. */
    String dumpQueryResult(String query, String dumpClassName, String[] data);

    void addTransactionStateListener(TransactionStateListener listener);

    void removeTransactionStateListener(TransactionStateListener listener);

    void addViewClearCacheListener(ViewClearCacheListener listener);

    void removeViewClearCacheListener(ViewClearCacheListener listener);
}
