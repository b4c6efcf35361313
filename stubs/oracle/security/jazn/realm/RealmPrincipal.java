// Stand-in for the security provider's oracle.security.jazn.realm.RealmPrincipal: a principal (user or role) that belongs to a realm.
package oracle.security.jazn.realm;

import java.security.Principal;

public interface RealmPrincipal extends Principal
{
}
