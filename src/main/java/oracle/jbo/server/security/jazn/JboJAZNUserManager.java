package oracle.jbo.server.security.jazn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import oracle.jbo.server.security.JboJAASUserManager;
import oracle.security.jazn.realm.Realm;
import oracle.security.jazn.realm.RealmManager;
import oracle.security.jazn.realm.RealmRole;

/**
 * The users of the JAZN realms, and the roles they are granted.
 */
public class JboJAZNUserManager
  implements JboJAASUserManager {

  private final JboJAZNContext mContext;

  public JboJAZNUserManager(JboJAZNContext ctx) {
    mContext = ctx;
  }

  /**
   * A principal "myrealm/scott" is the user scott of realm myrealm; a principal without a realm
   * ("scott") is a user of the default realm.
   */
  public String[] getUserRoles(String principal) {
    String realmName = null;
    String user = principal;
    int ix = principal.indexOf("/");
    // The test is ix > 0, not >= 0. A leading slash ("/scott") leaves the realm unset, so the
    // whole string, slash included, is taken as a user of the default realm.
    if (ix > 0) {
      realmName = principal.substring(0, ix);
      user = principal.substring(ix + 1);
    }
    if (realmName == null || realmName.length() == 0)
      realmName = mContext.getDefaultRealm();

    RealmManager realmMgr = JboJAZNContext.getRealmManager();
    // With no realm name, no realm manager or no realm found, the user has no roles.
    Realm realm = (realmName == null || realmMgr == null) ? null : realmMgr.getRealm(realmName);
    if (realm == null)
      return new String[0];

    ArrayList roles = new ArrayList();
    Set granted = realm.getUserRoles(user);
    for (Iterator iter = granted.iterator(); iter.hasNext(); ) {
      RealmRole role = (RealmRole)iter.next();
      String name = realmName + "/" + role.getName();
      // Each role is qualified with the realm looked up, the default one included; a name seen
      // twice is kept once.
      if (!roles.contains(name))
        roles.add(name);
    }
    return (String[])roles.toArray(new String[roles.size()]);
  }

}
