package oracle.jbo.mom.xml;

import javax.naming.Context;

/**
 * The JNDI context of the definition manager: looking up the name of a
 * definition (a.b.Name) gives an InputStream over its XML file, or null when
 * there is none; bind and listBindings hold the name substitutions.
 */
public interface XMLContext extends Context
{
}
