// Stand-in for the security provider's realm: users with passwords and roles, kept in memory.
package oracle.security.jazn.realm;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MemoryRealm implements Realm
{
  private final String mName;
  private final Map mRoles = new HashMap();        // role name -> Role
  private final Map mPasswords = new HashMap();    // user name -> password
  private final Map mUserRoles = new HashMap();    // user name -> Set of Role

  MemoryRealm(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  public RoleManager getRoleManager()
  {
    return new RoleManager() {
      public RealmRole getRole(String name)
      {
        synchronized (MemoryRealm.this)
        {
          return (RealmRole) mRoles.get(name);
        }
      }
    };
  }

  /**
   * Returns the role with this name, making it when there is none yet.
   */
  public synchronized RealmRole createRole(String name)
  {
    Role role = (Role) mRoles.get(name);
    if (role == null)
    {
      role = new Role(this, name);
      mRoles.put(name, role);
    }
    return role;
  }

  /**
   * Adds a user, or sets the password of an existing one.
   */
  public synchronized void createUser(String name, String password)
  {
    mPasswords.put(name, password);
    if (!mUserRoles.containsKey(name))
      mUserRoles.put(name, new LinkedHashSet());
  }

  /**
   * Makes the user a member of the role (made when missing).
   */
  public synchronized void grantRole(String user, String role)
  {
    Set roles = (Set) mUserRoles.get(user);
    if (roles == null)
      throw new IllegalArgumentException("No user " + user + " in realm " + mName);
    roles.add(createRole(role));
  }

  public synchronized boolean authenticate(String user, String password)
  {
    Object expected = mPasswords.get(user);
    return expected != null && expected.equals(password);
  }

  /**
   * The user's principal, or null when the realm has no such user.
   */
  public synchronized RealmPrincipal getUser(String name)
  {
    return mPasswords.containsKey(name) ? new User(this, name) : null;
  }

  /**
   * The roles the user is a member of (empty for an unknown user).
   */
  public synchronized Set getUserRoles(String user)
  {
    Set roles = (Set) mUserRoles.get(user);
    return roles == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(new HashSet(roles));
  }

  public String toString()
  {
    return mName;
  }

  private abstract static class Member implements RealmPrincipal
  {
    final MemoryRealm mRealm;
    final String mPrincipalName;

    Member(MemoryRealm realm, String name)
    {
      mRealm = realm;
      mPrincipalName = name;
    }

    public String getName()
    {
      return mPrincipalName;
    }

    public boolean equals(Object o)
    {
      if (o == null || o.getClass() != getClass())
        return false;
      Member other = (Member) o;
      return mPrincipalName.equals(other.mPrincipalName) && mRealm.mName.equals(other.mRealm.mName);
    }

    public int hashCode()
    {
      return mPrincipalName.hashCode() * 31 + mRealm.mName.hashCode();
    }

    public String toString()
    {
      return mRealm.mName + "/" + mPrincipalName;
    }
  }

  static final class Role extends Member implements RealmRole
  {
    Role(MemoryRealm realm, String name)
    {
      super(realm, name);
    }

    public Realm getRealm()
    {
      return mRealm;
    }
  }

  static final class User extends Member
  {
    User(MemoryRealm realm, String name)
    {
      super(realm, name);
    }
  }
}
