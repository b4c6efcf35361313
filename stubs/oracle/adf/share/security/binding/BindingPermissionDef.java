// Stand-in for the framework's oracle.adf.share.security.binding.BindingPermissionDef: the permission declared by a <Permission> element of a definition file.
package oracle.adf.share.security.binding;

import java.util.HashMap;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read from an element of the form
 * <pre>
 *   &lt;Permission target="Emp.Sal" ...&gt;
 *     &lt;privilege-map operation="update" privilege="write"/&gt;
 *     &lt;privilege-map operation="removeCurrentRow" privilege="delete"/&gt;
 *   &lt;/Permission&gt;
 * </pre>
 * Every attribute of the element is a permission property; "target" names the protected object.
 * Each privilege-map child maps an operation to the privilege it needs (the operation's own name
 * when privilege is left out).
 */
public class BindingPermissionDef
{
  private Object mTarget;
  private Hashtable mProperties = new Hashtable();
  private HashMap mPrivileges = new HashMap();

  public BindingPermissionDef()
  {
  }

  public void retrieveFromXML(Node element)
  {
    mProperties = new Hashtable();
    mPrivileges = new HashMap();
    mTarget = null;

    NamedNodeMap attrs = element.getAttributes();
    if (attrs != null)
    {
      for (int i = 0; i < attrs.getLength(); i++)
      {
        Node attr = attrs.item(i);
        String value = attr.getNodeValue();
        if (value != null)
          mProperties.put(localName(attr), value);
      }
    }
    mTarget = mProperties.get("target");

    NodeList children = element.getChildNodes();
    for (int i = 0; children != null && i < children.getLength(); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE || !"privilege-map".equals(localName(child)))
        continue;
      NamedNodeMap childAttrs = child.getAttributes();
      Node op = childAttrs.getNamedItem("operation");
      if (op == null || op.getNodeValue() == null || op.getNodeValue().length() == 0)
        continue;
      Node priv = childAttrs.getNamedItem("privilege");
      String privilege = (priv == null || priv.getNodeValue() == null || priv.getNodeValue().length() == 0)
        ? op.getNodeValue() : priv.getNodeValue();
      mPrivileges.put(op.getNodeValue(), privilege);
    }
  }

  private static String localName(Node node)
  {
    String name = node.getLocalName();
    return name != null ? name : node.getNodeName();
  }

  public Object getTarget()
  {
    return mTarget;
  }

  /**
   * The element's attributes by name. Callers clone it before adding their own entries.
   */
  public Hashtable getPermissionProperties()
  {
    return mProperties;
  }

  /**
   * Operation name to privilege name.
   */
  public HashMap getPrivileges()
  {
    return mPrivileges;
  }
}
