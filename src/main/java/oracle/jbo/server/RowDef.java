package oracle.jbo.server;

import oracle.jbo.common.ResourceBundleDef;

/**
 * A definition whose rows hold attributes (an entity definition or a view definition): what the
 * attributes, accessors and association ends of the rows need to know of their owner.
 */
public interface RowDef
{
  /**
   * The short name; the full name adds the package, as a.b.DeptView for DeptView in package a.b.
   */
  String getName();

  /**
   * The name that definitions are registered and found by.
   */
  String getFullName();

  int getDefScope();

  /**
   * The database object (table, view) the rows come from, or null.
   */
  String getSource();

  /**
   * The alias of the source in the SQL this definition builds.
   */
  String getAliasName();

  /**
   * The bind variable style of the SQL: 0 JDBC ("?"), 1 Oracle positional (":1"), 2 Oracle
   * named (":name").
   */
  int getBindingStyle();

  /**
   * The class of the rows.
   */
  Class getRowClass();

  Class getMessageBundleClass();

  ResourceBundleDef getResourceBundleDef();

  /**
   * Appends the name of the bind variable that stands for attr in this definition's SQL to buf
   * (a new buffer when null), and returns the buffer.
   */
  StringBuffer appendBindingNameForAttr(StringBuffer buf, AttributeDefImpl attr);

  /**
   * Appends "column = bind" to where for the column of attr, with the bind variable in the given
   * style for the value of bindAttr; returns the number of bind variables used so far, given
   * placeholderCount before this one.
   */
  int appendBindingSpec(StringBuffer where, int bindingStyle, int placeholderCount,
                        AttributeDefImpl attr, AttributeDefImpl bindAttr);
}
