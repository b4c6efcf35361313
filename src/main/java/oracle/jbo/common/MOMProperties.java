package oracle.jbo.common;

import java.util.Properties;

/**
 * The properties that the metadata manager and the connection layer read: the JVM's
 * system properties.
 */
public class MOMProperties
{
    private MOMProperties()
    {
    }

    /**
     * @return the live system properties of the JVM
     */
    public static Properties getProperties()
    {
        // Not a copy: changes made through it change the system properties for the whole JVM.
        return System.getProperties();
    }

    /**
     * @return the value of the named property, or null when it is not set
     */
    public static String getProperty(String name)
    {
        return getProperties().getProperty(name);
    }
}
