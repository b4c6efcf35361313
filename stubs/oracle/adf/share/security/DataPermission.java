// Stand-in for the framework's data permission: a target name (exact, "*" or "prefix.*") with a set of privileges, as SecurityContext.createPermissionInstance builds it.
package oracle.adf.share.security;

import java.security.Permission;
import java.util.Iterator;
import java.util.TreeSet;

public final class DataPermission extends Permission
{
  private final TreeSet mPrivileges = new TreeSet();

  /**
   * @param target the protected object's name
   * @param privileges comma-separated privilege names
   */
  public DataPermission(String target, String privileges)
  {
    super(target);
    if (privileges != null)
    {
      String[] parts = privileges.split(",");
      for (int i = 0; i < parts.length; i++)
      {
        String p = parts[i].trim();
        if (p.length() > 0)
          mPrivileges.add(p);
      }
    }
  }

  public boolean implies(Permission permission)
  {
    if (!(permission instanceof DataPermission))
      return false;
    DataPermission other = (DataPermission) permission;
    String name = getName();
    boolean targetOk;
    if (name.equals("*"))
      targetOk = true;
    else if (name.endsWith(".*"))
      targetOk = other.getName().startsWith(name.substring(0, name.length() - 1));
    else
      targetOk = name.equals(other.getName());
    return targetOk && mPrivileges.containsAll(other.mPrivileges);
  }

  public String getActions()
  {
    StringBuffer buf = new StringBuffer();
    for (Iterator it = mPrivileges.iterator(); it.hasNext(); )
    {
      if (buf.length() > 0)
        buf.append(',');
      buf.append(it.next());
    }
    return buf.toString();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DataPermission))
      return false;
    DataPermission other = (DataPermission) o;
    return getName().equals(other.getName()) && mPrivileges.equals(other.mPrivileges);
  }

  public int hashCode()
  {
    return getName().hashCode() * 31 + mPrivileges.hashCode();
  }
}
