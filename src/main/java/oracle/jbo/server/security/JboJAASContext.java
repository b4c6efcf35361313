package oracle.jbo.server.security;

/**
 * A JAAS security context: it holds the policy manager and the user manager of a security
 * provider.
 */
public interface JboJAASContext {

  /**
   * @return the manager of the provider's users and their roles.
   */
  JboJAASUserManager getJAASUserManager();

}
