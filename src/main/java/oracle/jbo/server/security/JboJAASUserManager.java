package oracle.jbo.server.security;

/**
 * The users of a JAAS security provider.
 */
public interface JboJAASUserManager {

  /**
   * @param principal the user's name, as "realm/user" or as "user" of the default realm.
   * @return the roles granted to the user, each as "realm/role"; none for an unknown user.
   */
  String[] getUserRoles(String principal);

}
