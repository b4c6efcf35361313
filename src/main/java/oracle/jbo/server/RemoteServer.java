package oracle.jbo.server;

/**
 * The classes an application module definition names for one remote platform (a &lt;Remote&gt;
 * element): the server-side class and the client proxy class.
 */
class RemoteServer
{
    private String mServerClassName;
    private String mProxyClassName;

    /**
     * Both names are kept as given, null included. There are no setters, so they never change.
     */
    RemoteServer(String serverClassName, String proxyClassName)
    {
        mServerClassName = serverClassName;
        mProxyClassName = proxyClassName;
    }

    String getServerClassName()
    {
        return mServerClassName;
    }

    String getProxyClassName()
    {
        return mProxyClassName;
    }
}
