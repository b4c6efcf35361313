package oracle.jbo.mom.xml;

import java.lang.reflect.Constructor;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import oracle.jbo.common.JBOClass;
import oracle.jbo.common.PropertyMetadata;

/**
 * XMLInitialContextFactory is an implementation of JNDI's InitialContextFactory.
 * It creates the context class named in the environment, or the default
 * MOM initial context class if none is named.
 */

public class XMLInitialContextFactory implements InitialContextFactory
{
  /**
   * Returns a context implementation as specified in the environment property
   * "XMLContext".
   * @param environment: Hashtable containing initial context environment attributes
   * @return an object that implements the Context interface
   */
  public Context getInitialContext(Hashtable environment) throws NamingException
  {
    // The "XMLContext" environment entry names the Context class to create. That class must have a
    // public constructor taking a Hashtable.
    String impl = (String)environment.get("XMLContext");
    
    if (impl == null)
    {
      // With no "XMLContext" entry, the default from PropertyMetadata.MOM_INITIAL_CONTEXT is used.
      impl = PropertyMetadata.MOM_INITIAL_CONTEXT.pDefault;      
    }
    
    try
    {
      Class connClass = JBOClass.forName(impl);
      Class[] constructorParams = new Class[] { Hashtable.class };
      Constructor constructor = connClass.getConstructor(constructorParams);
      return (Context)constructor.newInstance(new Object[] {environment});
    }
    catch (Exception e)
    {
      // Any failure in loading or constructing the class is rethrown as a NamingException, with
      // the original exception kept as the root cause.
      NamingException ne = new NamingException(e.getMessage());
      ne.setRootCause(e);
      throw ne;
    }    
  }
}
