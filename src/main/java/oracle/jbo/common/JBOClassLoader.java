package oracle.jbo.common;

import java.io.InputStream;

/**
 * A class loader that {@link JBOClass} can use in place of the usual class path loaders,
 * for example inside the database's own JVM.
 */
public interface JBOClassLoader
{
    /**
     * Prepares the loader; called once before it is used.
     */
    void init();

    /**
     * Throws ClassNotFoundException when this loader cannot find the named class.
     */
    Class loadClassForName(String name) throws ClassNotFoundException;

    InputStream loadResourceAsStream(String resourceName);

    ClassLoader getCurrentClassLoader();
}
