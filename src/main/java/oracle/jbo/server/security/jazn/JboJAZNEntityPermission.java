/*
 * Marks its permissions with target type 0 and fills the action index and target name from a JAZN
 * permission class description.
 */
package oracle.jbo.server.security.jazn;

import java.util.Collection;
import java.util.Iterator;

import oracle.security.jazn.policy.PermissionClassDesc;
import oracle.security.jazn.util.NVPair;

/**
 * The JboJAZNEntityPermission class used as a proxy to the JAZN Entity Permission.
 */
public class JboJAZNEntityPermission
  extends JboJAZNPermission {

  public JboJAZNEntityPermission(String name) {
    super(name);
    _targetType = 0;
  }

  public JboJAZNEntityPermission(String name, String actions) {
    super(name, actions);
    _targetType = 0;
  }

  public void setPermissionClassDesc(PermissionClassDesc desc) {

    _desc = desc;
    Collection actions = desc.getActionsDesc();
    Object o;
    Iterator iter;
    for (iter = actions.iterator(); iter.hasNext(); ) {
      o = iter.next();
      if (o instanceof NVPair) {
        NVPair v = (NVPair)o;
        String action = v.getName();
        // Each NVPair action overwrites _permission, so the last one decides, and an unknown
        // action resets it to 0.
        _permission=getPermissionFromString(action);
      }
    }

    Collection targets = desc.getTargetsDesc();
    iter = targets.iterator();
    if (iter.hasNext()) {
      o = iter.next();
      if (o instanceof NVPair)
        _targetName = ((NVPair)o).getName();
    }
  }
  /**
   * Returns the index of the last ATTR_PERMISSIONS entry equal to action, or 0 when none matches,
   * which is the same value as a match on the first entry; action must not be null.
   */
  public static byte getPermissionFromString(String action) {
     byte _permission=0;
      for (int i = 0; i < ATTR_PERMISSIONS.length; i++) {
            if (action.equals(ATTR_PERMISSIONS[i])) {
              _permission = (byte)i;
            }
          }
     return _permission;
  }

}
