package oracle.jbo.server.security;

/**
 * The permission policy of a JAAS security provider.
 */
public interface JboJAASPolicyManager {

  /**
   * @return the context this policy belongs to.
   */
  JboJAASContext getJAASContext();

  /**
   * @param realmrole the role, as "realm/role" or as "role" of the default realm.
   * @param target    the name of the entity or entity attribute.
   * @param permClass the class of the permission to look up.
   * @return the permission value granted to the role on the target (an index into
   *         {@link JboPermission#ATTR_PERMISSIONS}), or 4 when the role is granted none.
   */
  byte getPermission(String realmrole, String target, String permClass);

}
