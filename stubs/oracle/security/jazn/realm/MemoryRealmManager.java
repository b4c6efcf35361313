// Stand-in for the security provider's realm manager: realms kept in memory, made by calls or from a configuration file.
package oracle.security.jazn.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryRealmManager implements RealmManager
{
  private final Map mRealms = new LinkedHashMap();

  public synchronized Realm getRealm(String name)
  {
    return (Realm) mRealms.get(name);
  }

  /**
   * Returns the realm with this name, making it when there is none yet.
   */
  public synchronized MemoryRealm createRealm(String name)
  {
    MemoryRealm realm = (MemoryRealm) mRealms.get(name);
    if (realm == null)
    {
      realm = new MemoryRealm(name);
      mRealms.put(name, realm);
    }
    return realm;
  }

  /**
   * The name of the first realm made, or null when there is none.
   */
  public synchronized String getFirstRealmName()
  {
    return mRealms.isEmpty() ? null : (String) mRealms.keySet().iterator().next();
  }
}
