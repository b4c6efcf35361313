package oracle.jbo.mom.xml;

/**
 * A node of a definition tree: an element, an attribute, or a piece of text
 * (text or CDATA section).
 */
public interface DefNode
{
  /**
   * Returns the qualified name of an element or attribute, or "#text" /
   * "#cdata-section" for text.
   */
  String getNodeName();

  /**
   * Returns the text of a text node or the value of an attribute; an element
   * has no value (null).
   */
  String getNodeValue();
}
