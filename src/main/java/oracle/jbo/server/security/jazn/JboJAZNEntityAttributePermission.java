/*
 * Marks its permissions with target type 1 and fills the action index and target name from a JAZN
 * permission class description.
 */
package oracle.jbo.server.security.jazn;

import java.util.Collection;
import java.util.Iterator;

import oracle.security.jazn.policy.PermissionClassDesc;
import oracle.security.jazn.util.NVPair;

/**
 * The JboJAZNEntityAttributePermission class used as a proxy to the JAZN EntityAttribute Permission.
 */
public class JboJAZNEntityAttributePermission
  extends JboJAZNPermission {

  public JboJAZNEntityAttributePermission(String name) {
    super(name);
    _targetType = 1;
  }

  public JboJAZNEntityAttributePermission(String name, String actions) {
    super(name, actions);
    _targetType = 1;
  }

  /**
   * Every NVPair action is matched against ATTR_PERMISSIONS, and the last match wins; actions with
   * no match leave _permission as it was, which is 0 on a new object.
   */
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
        for (int i=0; i < ATTR_PERMISSIONS.length; i++) {
          if (action.equals(ATTR_PERMISSIONS[i]))
            _permission = (byte)i;
        }
      }
    }

    // Only the first target is read, and only if it is an NVPair.
    Collection targets = desc.getTargetsDesc();
    iter = targets.iterator();
    if (iter.hasNext()) {
      o = iter.next();
      if (o instanceof NVPair)
        _targetName = ((NVPair)o).getName();
    }
  }

}
