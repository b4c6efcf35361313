/*
 * Finds which action index a realm role holds on a target. For each name in ATTR_PERMISSIONS it
 * builds a permission named target/action through the given class's String constructor. It tests
 * each one against the role's realm policy, or else the global policy, and keeps the granted ones,
 * parsing their target and index back from the name. All state is static and shared: the
 * constructor overwrites the single context, and the managers and the realm-policy flag are cached
 * for every instance.
 */
package oracle.jbo.server.security.jazn;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.server.security.JboJAASContext;
import oracle.jbo.server.security.JboJAASPolicyManager;
import oracle.jbo.server.security.JboPermission;
import oracle.security.jazn.JAZNContext;
import oracle.security.jazn.policy.Grantee;
import oracle.security.jazn.policy.JAZNPolicy;
import oracle.security.jazn.policy.PermissionClassManager;
import oracle.security.jazn.realm.Realm;
import oracle.security.jazn.realm.RealmManager;
import oracle.security.jazn.realm.RealmPrincipal;
import oracle.security.jazn.realm.RealmRole;
import oracle.security.jazn.realm.RoleManager;

/**
 * The JAZN PolicyManager to look up Entity/Attribute
 * security permissions.
 *
 */
public class JboJAZNPolicyManager
  implements JboJAASPolicyManager {

  private static JboJAASContext mContext = null;
  private static PermissionClassManager _permClsMgr = null;
  private static RealmManager _realmMgr = null;
  private static boolean isRealmPolicySupported = true;

  public final static String ENTITY_PERMISSION_CLASS = "oracle.jbo.server.security.jazn.JboJAZNEntityPermission";
  public final static String ENTITYATTRIBUTE_PERMISSION_CLASS = "oracle.jbo.server.security.jazn.JboJAZNEntityAttributePermission";


  public JboJAZNPolicyManager(JboJAASContext ctx) {

    // Every new instance replaces the shared context used by all instances.
    mContext = ctx;
  }

  public JboJAASContext getJAASContext() {
    return mContext;
  }

  public PermissionCollection getPermissions() {
    return null;
  }

  /**
   * A null from JAZNContext is not cached, so the next call asks again.
   */
  static PermissionClassManager getPermissionClassManager() {
    if (_permClsMgr == null)
      _permClsMgr = JAZNContext.getPermissionClassManager();
    return _permClsMgr;
  }

  static RealmManager getRealmManager() {
    if (_realmMgr == null)
      _realmMgr = JAZNContext.getRealmManager();
    return _realmMgr;
  }

  /**
   * Any failure, such as an unknown realm, gives null, which getPermission turns into error 24001.
   */
  static RealmRole getRealmRole(String role, String realm) {
    try {
      RoleManager rolemanager = getRealmManager().getRealm(realm).getRoleManager();
      return rolemanager.getRole(role);
    } catch (Exception e) {
      return null;
    }
  }

  static RoleManager getRoleManager(RealmRole realmRole) {
    try {
      return realmRole.getRealm().getRoleManager();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Gets the JAZN permission for a given role, target and permission class.
   * @param realmrole role name including optional realm
   * @param target Entity name
   * @param permClass The class of permission instance to lookup.
   */
  public byte getPermission(String realmrole, String target, String permClass) {
    String realm = "";
    String role = realmrole;

    // Splits at the first slash: "sales/clerk" gives realm sales and role clerk, while "clerk" or
    // "/clerk" keeps the whole string as the role.
    int ix = realmrole.indexOf("/");
    if (ix > 0) {
      realm = realmrole.substring(0, ix);
      role = realmrole.substring(ix + 1);
    }

    if (realm == null || realm.length() == 0) {
      // An empty realm falls back to the context's default realm, which requires the context to be
      // a JboJAZNContext.
      realm = ((JboJAZNContext)mContext).getDefaultRealm();
      Diagnostic.println("  Default Realm=" + realm);
    }

    Diagnostic.println("  Role = " + role + " Realm=" + realm + " Target=" + target);

    return getPermission(role, realm, target, permClass);
  }

  /**
   * Gets the JAZN permission for a given role, target and permission class.
   * @param role role name.
   * @param target Entity name
   * @param permClass The class of permission instance to lookup.
   */
  public byte getPermission(String role, String realm, String target, String permClass) {
    RealmRole realmRole = getRealmRole(role, realm);

    if (realmRole == null)
      throw new JboException(CSMessageBundle.class, "24001",
                             new Object[]{role});

    // Candidates come in ATTR_PERMISSIONS order, so the method returns the lowest granted index
    // whose target name equals target; if indexes 1 and 3 are granted, 1 comes back.
    ArrayList list = getRolePermissions(realmRole, target, permClass);
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        Permission p = (Permission)list.get(i);
        JboJAZNPermission perm = (JboJAZNPermission)p;
        if (perm.getTargetName().equals(target)) {
          Diagnostic.println("getPermission: target = " + target +
                             " permission = " + perm.getPermission());
          return perm.getPermission();
        }
      }
      // Returns 4 when nothing matches or when the lookup failed and gave null; a target that
      // itself holds a slash is split at that slash and never matches.
      return 4;
    }
    return 4;
  }


  public JAZNPolicy getGlobalPolicy() {

    JAZNPolicy jaznpolicy = null;
    try {
      jaznpolicy = ((JboJAZNContext)mContext).getJAZNConfig().getPolicyManager().getGlobalPolicy();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return jaznpolicy;
  }

  public JAZNPolicy getRealmPolicy(Realm realm) {

    JAZNPolicy jaznpolicy = null;

    // Once one realm-policy lookup has thrown, the static flag stops all later attempts, and
    // callers fall back to the global policy.
    if (!isRealmPolicySupported)
      return null;

    try {
      jaznpolicy = ((JboJAZNContext)mContext).getJAZNConfig().getPolicyManager().getRealmPolicy(realm);
    } catch (Exception e) {
      // Realm policies are not available; don't try again.
      isRealmPolicySupported = false;
    }

    return jaznpolicy;
  }


  public ArrayList getRolePermissions(RealmRole realmRole, String target, String permClass) {

    ArrayList permList = new ArrayList();

    try {
      // Try realm policy first and then global.
      JAZNPolicy jaznpolicy = getRealmPolicy(realmRole.getRealm());
      // When both policies are null, the hasPermission call below throws and the method returns
      // null.
      if (jaznpolicy == null)
        jaznpolicy = getGlobalPolicy();

      Grantee grantee = new Grantee((RealmPrincipal)realmRole);

      Class cls = Class.forName(permClass);
      for (int j = 0; j < JboPermission.ATTR_PERMISSIONS.length; j++) {

        // The class needs a public constructor that takes one String.
        Constructor ctr = cls.getConstructor(new Class[]{String.class});
        String pname = target + "/" + JboPermission.ATTR_PERMISSIONS[j];
        Permission perm = (Permission)ctr.newInstance(new Object[]{pname});
        if (jaznpolicy.hasPermission(grantee, perm)) {
          // The class must extend JboJAZNPermission; otherwise the cast throws and all results are
          // dropped.
          fixGrantPermission((JboJAZNPermission)perm);
          // Permission equality compares class and name, so this only drops repeated action names.
          if (!permList.contains(perm))
            permList.add(perm);
        }
      }
      return permList;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Splits the name at its first slash past position 0, so "Emp/update" sets target Emp and the
   * index of the last ATTR_PERMISSIONS entry equal to update. A name with no such slash is left
   * unchanged, and an unknown action keeps the old index.
   */
  void fixGrantPermission(JboJAZNPermission perm) {
    String name = perm.getName();
    int ix = name.indexOf("/");
    if (ix > 0) {
      String target = name.substring(0, ix);
      String action = name.substring(ix + 1);
      perm.setTargetName(target);
      for (int i = 0; i < JboPermission.ATTR_PERMISSIONS.length; i++) {
        if (JboPermission.ATTR_PERMISSIONS[i].equals(action))
          perm.setPermission((byte)i);
      }
    }
  }

}
