// Stand-in for the framework's oracle.adf.share.ADFContext: a per-thread context with application, session and request scope maps, a configuration and a security context.
package oracle.adf.share;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.adf.share.security.SecurityContext;
import oracle.adf.share.security.SecurityContextImpl;

public class ADFContext
{
  public static final String APPLICATION_SCOPE = "applicationScope";
  public static final String SESSION_SCOPE = "sessionScope";
  public static final String REQUEST_SCOPE = "requestScope";

  /** Shared by every context of the process. */
  private static final Map mApplicationScope = Collections.synchronizedMap(new HashMap());
  private static final ADFConfig mConfig = new ADFConfig("default");
  private static final SecurityContext mSecurityContext = new SecurityContextImpl();

  private static final ThreadLocal mCurrent = new ThreadLocal() {
    protected Object initialValue() {
      return new ADFContext();
    }
  };

  /** Kept per context, that is per thread. */
  private final Map mSessionScope = Collections.synchronizedMap(new HashMap());
  private final Map mRequestScope = Collections.synchronizedMap(new HashMap());

  private ADFContext()
  {
  }

  /**
   * The calling thread's context, made on first use.
   */
  public static ADFContext getCurrent()
  {
    return (ADFContext) mCurrent.get();
  }

  public Map getScope(String name)
  {
    if (APPLICATION_SCOPE.equals(name))
      return mApplicationScope;
    if (SESSION_SCOPE.equals(name))
      return mSessionScope;
    if (REQUEST_SCOPE.equals(name))
      return mRequestScope;
    throw new IllegalArgumentException("Unknown scope: " + name);
  }

  public ADFConfig getADFConfig()
  {
    return mConfig;
  }

  public SecurityContext getSecurityContext()
  {
    return mSecurityContext;
  }

  public boolean hasSecurityContext()
  {
    return getSecurityContext() != null;
  }
}
