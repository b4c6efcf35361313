// Stand-in for the security provider's oracle.security.jazn.policy.PermissionClassManager: the registry of permission classes (the tree only passes it around).
package oracle.security.jazn.policy;

public interface PermissionClassManager
{
}
