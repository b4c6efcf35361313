/*
 * Loads classes for the framework inside the database's Java runtime through an Aurora resolver
 * instead of a standard ClassLoader. init must run before loadClassForName, because it builds the
 * resolver that every lookup uses.
 */
package oracle.jbo.server;

import java.io.InputStream;

import oracle.aurora.rdbms.ClassHandle;
import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.ObjectTypeChangedException;
import oracle.aurora.rdbms.Resolver;
import oracle.jbo.JboException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClassLoader;
import oracle.jbo.common.MOMProperties;

public final class AuroraClassLoader implements JBOClassLoader
{
  /**
   * Stays null until init runs.
   */
  private Resolver mResolver=null;

  public AuroraClassLoader()
  {
    super();
  }

  public void init()
  {
    try
    {
      mResolver=Resolver.defaultResolver();
      String schema=MOMProperties.getProperty("oracle.jbo.schema");
      if (schema!=null)
      {
        // When oracle.jbo.schema is set, its trimmed name is added to the default resolver's
        // search.
        mResolver.concatenate(new Resolver("((* "+schema.trim()+" ))"));
      }
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Using resolver: "+mResolver.toString());
      }
    }
    catch (Exception e)
    {
      // Any failure while building the resolver is rethrown unchecked.
      throw new JboException(e);
    }
  }

  public Class loadClassForName(String name) throws ClassNotFoundException
  {
    ClassHandle classHandle=Handle.lookupClass(name,mResolver);
    // A null handle means no class of that name was found, which is reported as
    // ClassNotFoundException.
    if (classHandle==null)
    {
      throw new ClassNotFoundException(name);
    }
    try
    {
      return classHandle.loadClass();
    }
    catch (ObjectTypeChangedException e)
    {
      throw new JboException(e);
    }
  }

  public InputStream loadResourceAsStream(String resourceName)
  {
    // Resources are found relative to this class, not through the resolver.
    return this.getClass().getResourceAsStream(resourceName);
  }

  public ClassLoader getCurrentClassLoader()
  {
    throw new IllegalArgumentException("Unimplemented");
  }
}
