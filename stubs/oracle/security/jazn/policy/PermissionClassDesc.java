// Stand-in for the security provider's oracle.security.jazn.policy.PermissionClassDesc: the targets and actions that a permission class describes, as NVPair entries.
package oracle.security.jazn.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class PermissionClassDesc
{
  private final Collection mTargets;
  private final Collection mActions;

  public PermissionClassDesc(Collection targetsDesc, Collection actionsDesc)
  {
    mTargets = Collections.unmodifiableCollection(new ArrayList(targetsDesc));
    mActions = Collections.unmodifiableCollection(new ArrayList(actionsDesc));
  }

  public Collection getTargetsDesc()
  {
    return mTargets;
  }

  public Collection getActionsDesc()
  {
    return mActions;
  }
}
