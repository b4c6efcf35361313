// Stand-in for the security provider's policy manager: one global policy for every realm; no policy is kept per realm.
package oracle.security.jazn.policy;

import oracle.security.jazn.realm.Realm;

public class PolicyManager
{
  private final MemoryPolicy mGlobalPolicy = new MemoryPolicy();

  public MemoryPolicy getGlobalPolicy()
  {
    return mGlobalPolicy;
  }

  /**
   * Always null: grants live in the global policy.
   */
  public JAZNPolicy getRealmPolicy(Realm realm)
  {
    return null;
  }
}
