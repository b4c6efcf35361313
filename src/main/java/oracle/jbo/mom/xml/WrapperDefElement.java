package oracle.jbo.mom.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Base of the DefElements that wrap the element of some XML tree (a DOM
 * element, an MDS MElement). It implements the whole DefElement read API over
 * the few primitives that a wrapper supplies: its name, its attributes, its
 * children by node type, and the first child or descendant of a given name.
 */
public abstract class WrapperDefElement implements DefElement
{
  // Node type codes, as in the DOM: 1 element, 3 text, 4 CDATA section.
  private static final short[] ELEMENT_NODES = { 1 };
  private static final short[] TEXT_NODES = { 3, 4 };

  private static final String ARRAY_ITEM  = "Item";
  private static final String ITEM_VALUE  = "Value";

  /**
   * Returns the set of the given node types as a bitmask: bit <i>n</i> is set
   * for node type <i>n</i>. Example: {1, 3} gives 0b1010. A null array stands
   * for every node type (all bits set).
   */
  public static int getBitmaskOfNodeTypes(short[] types)
  {
    // -1 has all 32 bits set. A type of 32 or more wraps, because Java takes the shift distance
    // modulo 32 (type 33 sets bit 1).
    if (types == null)
      return -1;
    int mask = 0;
    for (int i = 0; i < types.length; i++)
      mask |= (1 << types[i]);
    return mask;
  }

  /**
   * Returns the children of this element whose node type is one of
   * <code>types</code> (null for all), as DefElements for elements and
   * DefNodes for text. A non-null <code>tagName</code> keeps only the nodes of
   * that name.
   */
  public abstract ArrayList getChildrenList(short[] types, String tagName);

  /**
   * Returns the value of the attribute <code>attr</code>; an empty string when
   * it is absent.
   */
  public abstract String getAttribute(String attr);

  /**
   * Returns the first child element named <code>tagName</code> ("*" for any),
   * or null.
   */
  protected abstract DefElement getFirstChildByTagName(String tagName);

  /**
   * Returns the first element named <code>tagName</code> below this element
   * (depth first, this element excluded), or null.
   */
  protected abstract DefElement getFirstElementByTagName(String tagName);

  /**
   * An element has no node value.
   */
  public String getNodeValue()
  {
    return null;
  }

  public String readString(String name)
  {
    String value = getAttribute(name);
    // Null and empty both read as absent, so an empty attribute cannot be told from a missing one.
    return (value == null || value.length() == 0) ? null : value;
  }

  public boolean readBoolean(String name)
  {
    String value = readString(name);
    // Surrounding blanks are ignored; any text other than "true" reads as false.
    return (value != null) && value.trim().equalsIgnoreCase("true");
  }

  public int readInt(String name)
  {
    String value = readString(name);
    // Non-numeric text throws NumberFormatException rather than reading as 0.
    return (value == null) ? 0 : Integer.parseInt(value.trim());
  }

  public String readUserObjectTrim(String name)
  {
    DefElement child = getFirstChildByTagName(name);
    if (child == null)
      return null;

    // The text may be split over several text and CDATA nodes.
    StringBuffer text = new StringBuffer();
    // This cast relies on a wrapper's child elements being wrappers as well.
    ArrayList nodes = ((WrapperDefElement) child).getChildrenList(TEXT_NODES, null);
    for (int i = 0; i < nodes.size(); i++)
    {
      String value = ((DefNode) nodes.get(i)).getNodeValue();
      if (value != null)
        text.append(value);
    }
    String value = text.toString().trim();
    return (value.length() == 0) ? null : value;
  }

  public ArrayList readStringArrayList(String name)
  {
    return readItems(getFirstChildByTagName(name));
  }

  public ArrayList readStringArrayListElement(String name)
  {
    return readItems(getFirstElementByTagName(name));
  }

  public Vector readStringArray(String name)
  {
    ArrayList values = readStringArrayList(name);
    return (values == null) ? null : new Vector(values);
  }

  public ArrayList getChildrenList(String tagName)
  {
    return getChildrenList(ELEMENT_NODES, tagName);
  }

  public DefElement findChildElement(String tagName)
  {
    return getFirstChildByTagName(tagName);
  }

  public HashMap loadTableMap(String tableTag, String entryTag, String keyAttr, String valueAttr)
  {
    DefElement table = getFirstChildByTagName(tableTag);
    if (table == null)
      return null;

    HashMap map = new HashMap();
    ArrayList entries = table.getChildrenList(entryTag);
    for (int i = 0; i < entries.size(); i++)
    {
      DefElement entry = (DefElement) entries.get(i);
      String key = entry.readString(keyAttr);
      // Entries without a key are skipped. A repeated key keeps the last value, which may be null.
      if (key != null)
        map.put(key, entry.readString(valueAttr));
    }
    return map;
  }

  /**
   * The Value attributes of the Item children of <code>arrayElem</code>, in
   * order; null for a null element.
   */
  private static ArrayList readItems(DefElement arrayElem)
  {
    if (arrayElem == null)
      return null;

    ArrayList values = new ArrayList();
    ArrayList items = arrayElem.getChildrenList(ARRAY_ITEM);
    for (int i = 0; i < items.size(); i++)
    {
      String value = ((DefElement) items.get(i)).readString(ITEM_VALUE);
      // Items without a Value are dropped, so positions can shift. An array element with no items
      // gives an empty list, not null.
      if (value != null)
        values.add(value);
    }
    return values;
  }
}
