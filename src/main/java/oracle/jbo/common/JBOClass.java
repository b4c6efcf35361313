package oracle.jbo.common;

import java.util.HashMap;

import oracle.jbo.JboException;

/**
 * Loads the classes that definitions and settings name. Inside the database's own JVM
 * (see {@link JboEnvUtil#inJServer()}) classes and resources come through the in-database loader
 * <code>oracle.jbo.server.AuroraClassLoader</code>; elsewhere through the thread's context
 * class loader, falling back to the loader of this class.
 */
public class JBOClass
{
    private static final String IN_DB_LOADER = "oracle.jbo.server.AuroraClassLoader";

    /**
     * Primitive names map to their classes, since Class.forName cannot load "int" or the other
     * primitive names.
     */
    private static final HashMap mPrimitives = new HashMap();

    static
    {
        mPrimitives.put("boolean", Boolean.TYPE);
        mPrimitives.put("byte", Byte.TYPE);
        mPrimitives.put("char", Character.TYPE);
        mPrimitives.put("short", Short.TYPE);
        mPrimitives.put("int", Integer.TYPE);
        mPrimitives.put("long", Long.TYPE);
        mPrimitives.put("float", Float.TYPE);
        mPrimitives.put("double", Double.TYPE);
        mPrimitives.put("void", Void.TYPE);
    }

    private static JBOClassLoader mLoader;
    private static boolean mLoaderChosen;

    private JBOClass()
    {
    }

    /**
     * The in-database loader while the environment says the code runs there, else null; it is
     * made (and initialized) once.
     */
    private static synchronized JBOClassLoader getLoader()
    {
        // The loader is chosen once, the first time the environment reports the in-database JVM. A
        // failed attempt is not retried.
        if (!mLoaderChosen && JboEnvUtil.inJServer())
        {
            mLoaderChosen = true;
            if (JboEnvUtil.inJServer())
            {
                try
                {
                    JBOClassLoader loader = (JBOClassLoader)Class.forName(IN_DB_LOADER).newInstance();
                    loader.init();
                    mLoader = loader;
                }
                catch (Exception e)
                {
                    // On failure mLoader stays null and classes come through the ordinary loaders.
                    if (Diagnostic.isOn())
                    {
                        Diagnostic.println("JBOClass: cannot use " + IN_DB_LOADER + ": " + e);
                    }
                }
            }
        }
        // Outside the in-database JVM null is returned, even when a loader was made earlier.
        return JboEnvUtil.inJServer() ? mLoader : null;
    }

    /**
     * Loads a class by its binary name.
     */
    public static Class forName(String name) throws ClassNotFoundException
    {
        if (name == null)
        {
            // A null name fails like an unknown class rather than with a NullPointerException.
            throw new ClassNotFoundException("null");
        }
        JBOClassLoader loader = getLoader();
        if (loader != null)
        {
            // In the database the in-database loader alone answers; the other loaders are not
            // tried.
            return loader.loadClassForName(name);
        }
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        if (ctx != null)
        {
            try
            {
                return Class.forName(name, true, ctx);
            }
            catch (ClassNotFoundException e)
            {
                // try the loader of the framework itself
            }
        }
        // The framework's own loader is the last resort, and its ClassNotFoundException reaches
        // the caller.
        return Class.forName(name, true, JBOClass.class.getClassLoader());
    }

    /**
     * Opens a resource by its path on the class path ("a/b/Name.xml"), through the same loaders
     * as {@link #forName}; null when there is none.
     */
    public static java.io.InputStream getResourceAsStream(String path)
    {
        JBOClassLoader loader = getLoader();
        if (loader != null)
        {
            // The in-database loader gets the path with a leading slash; the other loaders get it
            // without.
            return loader.loadResourceAsStream("/" + path);
        }
        java.io.InputStream in = null;
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        if (ctx != null)
        {
            in = ctx.getResourceAsStream(path);
        }
        // This class's loader can be null (the bootstrap loader), hence the check.
        if (in == null && JBOClass.class.getClassLoader() != null)
        {
            in = JBOClass.class.getClassLoader().getResourceAsStream(path);
        }
        return in;
    }

    /**
     * Loads the class of a data type as definitions write it: a class name, a primitive
     * type name, or either followed by "[]" for an array.
     *
     * @throws JboException when the class cannot be found
     */
    public static Class findDataClass(String typeName)
    {
        if (typeName == null)
        {
            // A null type name gives null, not an exception.
            return null;
        }
        String name = typeName.trim();
        int dims = 0;
        // Each trailing "[]" adds a dimension: "int[][]" gives name "int" and dims 2.
        while (name.endsWith("[]"))
        {
            name = name.substring(0, name.length() - 2).trim();
            dims++;
        }
        try
        {
            Class cls = (Class)mPrimitives.get(name);
            if (cls == null)
            {
                cls = forName(name);
            }
            if (dims > 0)
            {
                // An empty array of the wanted dimensions gives the array class:
                // "java.lang.String[]" gives String[].class.
                cls = java.lang.reflect.Array.newInstance(cls, new int[dims]).getClass();
            }
            return cls;
        }
        catch (ClassNotFoundException e)
        {
            throw new JboException(e);
        }
    }

    /**
     * Loads a class that an application supplies (a component class, a listener, ...).
     *
     * @param baseClass when not null, the class must be assignable to it
     * @throws JboException when the class cannot be found or does not extend baseClass
     */
    public static Class findCustomClass(String className, Class baseClass)
    {
        Class cls;
        try
        {
            cls = forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new JboException(e);
        }
        // The class is loaded before it is checked, so a missing class and a wrong class both end
        // as a JboException.
        if (baseClass != null && !baseClass.isAssignableFrom(cls))
        {
            throw new JboException(new ClassCastException(cls.getName() + " is not a " + baseClass.getName()));
        }
        return cls;
    }

    /**
     * Creates an instance through the class's public no-argument constructor.
     */
    public static Object newInstance(Class cls)
    {
        try
        {
            return cls.getDeclaredConstructor().newInstance();
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            // An exception thrown by the constructor is unwrapped: runtime exceptions pass
            // unchanged, and checked ones are wrapped in a JboException.
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
            {
                throw (RuntimeException)t;
            }
            throw new JboException(t);
        }
        catch (Exception e)
        {
            // Other failures, such as no no-argument constructor, an abstract class or no access,
            // are wrapped.
            throw new JboException(e);
        }
    }

    /**
     * Loads the named class and creates an instance of it.
     */
    public static Object newInstance(String className)
    {
        return newInstance(findCustomClass(className, null));
    }

    /**
     * @return the wrapper class of a primitive type (Integer for int, ...); any other class
     *         as it is
     */
    public static Class getObjectClass(Class cls)
    {
        if (cls == null || !cls.isPrimitive())
        {
            return cls;
        }
        if (cls == Boolean.TYPE) return Boolean.class;
        if (cls == Byte.TYPE) return Byte.class;
        if (cls == Character.TYPE) return Character.class;
        if (cls == Short.TYPE) return Short.class;
        if (cls == Integer.TYPE) return Integer.class;
        if (cls == Long.TYPE) return Long.class;
        if (cls == Float.TYPE) return Float.class;
        if (cls == Double.TYPE) return Double.class;
        // Only void is left among the primitive types.
        return Void.class;
    }
}
