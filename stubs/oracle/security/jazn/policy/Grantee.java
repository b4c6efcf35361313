// Stand-in for the security provider's oracle.security.jazn.policy.Grantee: the principal that permissions are granted to.
package oracle.security.jazn.policy;

import oracle.security.jazn.realm.RealmPrincipal;

public class Grantee
{
  private final RealmPrincipal mPrincipal;

  public Grantee(RealmPrincipal principal)
  {
    if (principal == null)
      throw new IllegalArgumentException("null principal");
    mPrincipal = principal;
  }

  public boolean equals(Object o)
  {
    return (o instanceof Grantee) && mPrincipal.equals(((Grantee) o).mPrincipal);
  }

  public int hashCode()
  {
    return mPrincipal.hashCode();
  }

  public String toString()
  {
    return "Grantee(" + mPrincipal + ")";
  }
}
