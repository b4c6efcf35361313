package oracle.jbo.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object input stream that resolves the classes of the objects it reads through the given
 * class loader or, when that is null, through {@link JBOClass}.
 */
public class JboObjectInputStream extends ObjectInputStream
{
    private final ClassLoader mLoader;

    public JboObjectInputStream(InputStream in, ClassLoader loader) throws IOException
    {
        super(in);
        mLoader = loader;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        String name = desc.getName();
        try
        {
            // A given loader takes precedence; JBOClass is asked only when there is none.
            if (mLoader != null)
            {
                // Passing false loads the class without running its static initializers, as the
                // default resolution does.
                return Class.forName(name, false, mLoader);
            }
            return JBOClass.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // primitive types and arrays of them
            return super.resolveClass(desc);
        }
    }
}
