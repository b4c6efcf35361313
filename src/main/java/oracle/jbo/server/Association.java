package oracle.jbo.server;

/**
 * A relation between two kinds of rows (an entity association or a view link), made of two
 * named ends, each with the attributes of its owner that the relation is made on.
 */
public interface Association
{
  /**
   * The relation's own name. Ends are found by their names through findEndByName.
   */
  String getName();

  /**
   * The end of that name (its short name, or a name ending in ".&lt;end name&gt;"), or null.
   */
  AssociationEnd findEndByName(String endName);

  /**
   * The attributes of the end of that name, or null when there is no such end.
   */
  AttributeDefImpl[] getAttributeDefImplsByEndName(String endName);
}
