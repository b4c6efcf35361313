// Stand-in for the security provider's oracle.security.jazn.action.SetSystemPropertyAction: a privileged action that sets one system property.
package oracle.security.jazn.action;

import java.security.PrivilegedAction;

public class SetSystemPropertyAction implements PrivilegedAction
{
  private final String mName;
  private final String mValue;

  public SetSystemPropertyAction(String name, String value)
  {
    mName = name;
    mValue = value;
  }

  /**
   * Sets the property and returns its previous value.
   */
  public Object run()
  {
    return System.setProperty(mName, mValue);
  }
}
