package oracle.jbo;

import java.io.Serializable;

/**
 * Describes the connection of a transaction: its user, URL and data source. It is sent to remote
 * clients.
 */
public class ConnectionMetadata implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * All fields are final and set once. The class is Serializable, so each field must be
     * serializable too, which String is.
     */
    private final String mUser;
    private final String mUrl;
    private final String mDataSourceId;

    /**
     * @param dataSourceId identifies the data source of the connection, or null.
     */
    public ConnectionMetadata(String user, String url, String dataSourceId)
    {
        mUser = user;
        mUrl = url;
        mDataSourceId = dataSourceId;
    }
}
