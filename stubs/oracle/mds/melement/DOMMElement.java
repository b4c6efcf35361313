// Stand-in for the metadata service's element implementation: an MElement view over an org.w3c.dom Element.
package oracle.mds.melement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMMElement implements MElement
{
  private final Element mElement;

  public DOMMElement(Element element)
  {
    mElement = element;
  }

  public short getNodeType()
  {
    return Node.ELEMENT_NODE;
  }

  public String getLocalName()
  {
    String name = mElement.getLocalName();
    return name != null ? name : mElement.getTagName();
  }

  public String getNamespaceURI()
  {
    return mElement.getNamespaceURI();
  }

  public String getQName()
  {
    return mElement.getTagName();
  }

  public Iterator getAttributeList()
  {
    List list = new ArrayList();
    NamedNodeMap attrs = mElement.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
      list.add(new DOMMAttribute((Attr) attrs.item(i)));
    return list.iterator();
  }

  public Object getAttributeValue(String qname)
  {
    Attr attr = mElement.getAttributeNode(qname);
    return attr == null ? null : attr.getValue();
  }

  public MNodeList getChildren()
  {
    final List nodes = new ArrayList();
    NodeList children = mElement.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node child = children.item(i);
      switch (child.getNodeType())
      {
        case Node.ELEMENT_NODE:
          nodes.add(new DOMMElement((Element) child));
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          nodes.add(new DOMMText((CharacterData) child));
          break;
        default:
          break; // comments and processing instructions are not metadata
      }
    }
    if (nodes.isEmpty())
      return null;
    return new MNodeList() {
      public int length()
      {
        return nodes.size();
      }

      public MNode item(int index)
      {
        return (index < 0 || index >= nodes.size()) ? null : (MNode) nodes.get(index);
      }
    };
  }

  private static final class DOMMText implements MText
  {
    private final CharacterData mText;

    DOMMText(CharacterData text)
    {
      mText = text;
    }

    public short getNodeType()
    {
      return mText.getNodeType();
    }

    public String getData()
    {
      return mText.getData();
    }
  }

  private static final class DOMMAttribute implements MAttribute
  {
    private final Attr mAttr;

    DOMMAttribute(Attr attr)
    {
      mAttr = attr;
    }

    public String getLocalName()
    {
      String name = mAttr.getLocalName();
      return name != null ? name : mAttr.getName();
    }

    public String getNamespaceURI()
    {
      return mAttr.getNamespaceURI();
    }

    public String getQName()
    {
      return mAttr.getName();
    }

    public Object getValue()
    {
      return mAttr.getValue();
    }
  }
}
