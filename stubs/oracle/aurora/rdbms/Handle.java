// Stand-in for the in-database JVM's oracle.aurora.rdbms.Handle: class handles looked up on the class path instead of in the database.
package oracle.aurora.rdbms;

public class Handle
{
  /**
   * Returns a handle for the named class when the resolver serves the name and the class file is
   * found through the context class loader; null otherwise.
   */
  public static ClassHandle lookupClass(String name, Resolver resolver)
  {
    if (name == null || resolver == null || !resolver.matches(name))
      return null;
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null)
      loader = Handle.class.getClassLoader();
    if (loader == null)
      loader = ClassLoader.getSystemClassLoader();
    if (loader.getResource(name.replace('.', '/') + ".class") == null)
      return null;
    return new PathClassHandle(name, loader);
  }

  private static final class PathClassHandle implements ClassHandle
  {
    private final String mName;
    private final ClassLoader mLoader;

    PathClassHandle(String name, ClassLoader loader)
    {
      mName = name;
      mLoader = loader;
    }

    public Class loadClass() throws ObjectTypeChangedException
    {
      try
      {
        return Class.forName(mName, true, mLoader);
      }
      catch (ClassNotFoundException e)
      {
        // The class file was there at lookup time but no longer yields this class.
        throw new ObjectTypeChangedException(mName, e);
      }
      catch (LinkageError e)
      {
        throw new ObjectTypeChangedException(mName, e);
      }
    }

    public String toString()
    {
      return "ClassHandle(" + mName + ")";
    }
  }
}
