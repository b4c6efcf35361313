/*
 * A permission that carries a byte action index, a target name and a target type, which subclasses
 * set and fill from a JAZN class description.
 */
package oracle.jbo.server.security.jazn;

import java.security.BasicPermission;

import oracle.jbo.server.security.JboPermission;
import oracle.security.jazn.policy.PermissionClassDesc;

/**
 * The JboJAZNPermission class used as a proxy to the JAZN Permission.
 */
public class JboJAZNPermission
  extends BasicPermission
  implements JboPermission {
  PermissionClassDesc _desc = null;
  byte _permission = 0;
  String _targetName = null;
  /**
   * These constructors leave it at 0; the entity subclass uses 0 and the entity attribute subclass
   * uses 1.
   */
  int _targetType;

  public JboJAZNPermission(String name) {
    super(name);
  }

  public JboJAZNPermission(String name, String actions) {
    super(name, actions);
  }

  public byte getPermission() {
    return _permission;
  }

  public String getTargetName() {
    return _targetName;
  }

  /**
   * Does nothing here; subclasses override it.
   */
  public void setPermissionClassDesc(PermissionClassDesc desc) {
  }

  public int getType() {
    return _targetType;
  }

  public void setTargetName(String targetName) {
    _targetName = targetName;
  }

  public void setPermission(byte permission) {
    _permission = permission;
  }

}
