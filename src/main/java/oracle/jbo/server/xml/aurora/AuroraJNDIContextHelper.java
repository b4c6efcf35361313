package oracle.jbo.server.xml.aurora;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import oracle.jbo.common.JBOClass;

/**
 * Makes the definition manager's JNDI context inside the database's own JVM: the context
 * factory that the environment names (Context.INITIAL_CONTEXT_FACTORY) is loaded through
 * JBOClass, hence through the in-database class loader, and asked for the context.
 */
public class AuroraJNDIContextHelper
{
  private AuroraJNDIContextHelper()
  {
  }

  public static Context createContext(Hashtable env) throws NamingException
  {
    // The environment must name the factory. The class must implement InitialContextFactory, or
    // the cast throws ClassCastException.
    String factoryName = (String) env.get(Context.INITIAL_CONTEXT_FACTORY);
    InitialContextFactory factory = (InitialContextFactory) JBOClass.newInstance(factoryName);
    // The whole environment goes to the factory, the factory name included.
    return factory.getInitialContext(env);
  }
}
