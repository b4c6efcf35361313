package oracle.jbo.server.security;

import oracle.jbo.server.AttributeDefImpl;
import oracle.jbo.server.EntityDefImpl;

/**
 * Answers the permissions of a user on the attributes of an entity from the policy of a JAAS
 * security provider.
 * <p>
 * A user holds the permissions granted to its roles. The permission on an attribute is the one
 * granted on the attribute (target "Entity.Attribute", e.g. "pkg.Dept.Dname"); an attribute with
 * no grant of its own takes the permission granted on its entity (target "pkg.Dept"). Where several
 * roles are granted one, the widest wins. A user with no grant on an attribute or its entity may
 * only read it.
 */
public class JboPolicyManager {

  /** Permission value of a role that is granted nothing on a target. */
  private static final byte NOT_GRANTED = 4;

  /** Permission value of an attribute that the user is granted nothing on: read only. */
  private static final byte READ_ONLY = 0;

  private static final String ENTITY_PERMISSION_CLASS =
    "oracle.jbo.server.security.jazn.JboJAZNEntityPermission";
  private static final String ENTITYATTRIBUTE_PERMISSION_CLASS =
    "oracle.jbo.server.security.jazn.JboJAZNEntityAttributePermission";

  private final JboJAASPolicyManager mPolicyManager;

  public JboPolicyManager(JboJAASPolicyManager policyManager) {
    mPolicyManager = policyManager;
  }

  /**
   * @param principal  the user, as "realm/user" or "user" of the default realm.
   * @param entityName the full name of the entity definition.
   * @return the permission of the user on each attribute of the entity, in the order of the
   *         entity's attributes (their index): 0 read only, 1 updateable while new, 2 updateable.
   */
  public byte[] getEntityAttributesPermission(String principal, String entityName) {
    EntityDefImpl entityDef = EntityDefImpl.findDefObject(entityName);
    AttributeDefImpl[] attrs = entityDef.getAttributeDefImpls();
    // A null principal has no roles, so every attribute ends read only.
    String[] roles = (principal == null) ? new String[0]
      : mPolicyManager.getJAASContext().getJAASUserManager().getUserRoles(principal);

    // The entity grant is looked up once and reused for every attribute without a grant of its
    // own.
    byte entityPerm = getGrantedPermission(roles, entityName, ENTITY_PERMISSION_CLASS);

    byte[] perms = new byte[attrs.length];
    for (int i = 0; i < attrs.length; i++) {
      byte perm = getGrantedPermission(roles, entityName + "." + attrs[i].getName(),
                                       ENTITYATTRIBUTE_PERMISSION_CLASS);
      // The fallback order is the attribute's own grant, then the entity's, then read only. For
      // example, roles with nothing on pkg.Dept.Dname but 2 on pkg.Dept give Dname 2.
      if (perm == NOT_GRANTED)
        perm = entityPerm;
      if (perm == NOT_GRANTED)
        perm = READ_ONLY;
      perms[i] = perm;
    }
    return perms;
  }

  /**
   * @return the widest permission granted to one of the roles on the target, or NOT_GRANTED.
   */
  private byte getGrantedPermission(String[] roles, String target, String permClass) {
    byte granted = NOT_GRANTED;
    for (int i = 0; i < roles.length; i++) {
      byte perm = mPolicyManager.getPermission(roles[i], target, permClass);
      // NOT_GRANTED is 4, above every real value 0 to 2, so it must be ruled out before comparing.
      // Otherwise a role granted nothing would outrank a role granted update.
      if (perm != NOT_GRANTED && (granted == NOT_GRANTED || perm > granted))
        granted = perm;
    }
    return granted;
  }

}
