package oracle.jbo.server.security;

/**
 * A permission on an entity or on an entity attribute. The permission value of a grant is the
 * index of its action in {@link #ATTR_PERMISSIONS}; the values are those of an attribute's
 * updateable flag: 0 read only, 1 updateable while new, 2 updateable.
 */
public interface JboPermission {

  /**
   * The actions a permission grants, by permission value.
   */
  String[] ATTR_PERMISSIONS = { "read", "create", "update" };

}
