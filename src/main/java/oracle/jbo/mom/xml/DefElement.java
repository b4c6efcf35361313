package oracle.jbo.mom.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The read API of a definition element, used by the loaders of every kind of
 * definition.
 * <p>
 * Simple values are attributes of the element. A string array is a child
 * element whose <code>Item</code> children carry the values in their
 * <code>Value</code> attribute:
 * <pre>
 *   &lt;Dependencies&gt;
 *     &lt;Item Value="Deptno"/&gt;
 *   &lt;/Dependencies&gt;
 * </pre>
 * A user object (an expression, for example) is the text of a child element.
 */
public interface DefElement extends DefNode
{
  /**
   * Returns the value of the attribute <code>name</code>, or null when the
   * attribute is absent (or empty).
   */
  String readString(String name);

  /**
   * Returns true when the attribute <code>name</code> is "true" (in any case);
   * an absent attribute reads as false.
   */
  boolean readBoolean(String name);

  /**
   * Returns the attribute <code>name</code> as an int; an absent attribute
   * reads as 0.
   */
  int readInt(String name);

  /**
   * Returns the text of the child element <code>name</code>, trimmed, or null
   * when there is no such child or its text is blank.
   */
  String readUserObjectTrim(String name);

  /**
   * Returns the values of the string array held by the child element
   * <code>name</code>, or null when there is no such child.
   */
  ArrayList readStringArrayList(String name);

  /**
   * As readStringArrayList, but the array element is the first element named
   * <code>name</code> anywhere below this element, not only among its
   * children.
   */
  ArrayList readStringArrayListElement(String name);

  /**
   * As readStringArrayList, as a Vector.
   */
  Vector readStringArray(String name);

  /**
   * Returns the child elements named <code>tagName</code> (DefElements), in
   * document order; an empty list when there are none.
   */
  ArrayList getChildrenList(String tagName);

  /**
   * Returns the first child element named <code>tagName</code>, or null.
   */
  DefElement findChildElement(String tagName);

  /**
   * Reads a table of pairs: the child element <code>tableTag</code> holds
   * <code>entryTag</code> elements, each giving a key and a value in its
   * attributes <code>keyAttr</code> and <code>valueAttr</code>. Example:
   * loadTableMap("Substitutes", "Substitute", "OldName", "NewName").
   * @return the map from key to value, or null when there is no table element
   */
  HashMap loadTableMap(String tableTag, String entryTag, String keyAttr, String valueAttr);
}
