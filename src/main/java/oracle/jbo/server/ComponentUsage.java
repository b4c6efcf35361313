package oracle.jbo.server;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A component usage of an application module definition (&lt;ComponentUsage&gt;): the component
 * definition to make the component of, and its client proxy class for each remote platform.
 */
class ComponentUsage
{
    private String mCompDefName;
    private HashMap mProxyClassNames;

    ComponentUsage(String compDefName)
    {
        mCompDefName = compDefName;
        // Each platform has one proxy class; setting it again for a platform replaces it.
        mProxyClassNames = new HashMap(3);
    }

    String getCompDefName()
    {
        return mCompDefName;
    }

    void setProxyClassName(String platform, String className)
    {
        mProxyClassNames.put(platform, className);
    }

    String getProxyClassName(String platform)
    {
        return (String) mProxyClassNames.get(platform);
    }

    /**
     * The platforms given a client proxy class.
     */
    Iterator getPlatforms()
    {
        // The iterator runs over the map's live key set, so proxy classes are not to be added
        // while iterating.
        return mProxyClassNames.keySet().iterator();
    }
}
