package oracle.jbo.mom.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import oracle.jbo.mom.DefinitionManager;
import oracle.xml.parser.v2.DTD;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.apache.xerces.dom.ElementDefinitionImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses a definition file into an XMLDocument that is also a DefDocument.
 * <p>
 * The attribute defaults of the definition manager's DTD (getJboDTD) are filled
 * into every element that lacks them, so that an attribute left out of a file
 * reads as its declared default (the writers leave out the attributes that
 * have their default value). External DTDs named by the files themselves are
 * not fetched.
 * <p>
 * One parser parses one document at a time: parse, getDocument, reset.
 */
public class DefXMLParser
{
  private static final String FEATURE_DEFER =
    "http://apache.org/xml/features/dom/defer-node-expansion";
  private static final String FEATURE_LOAD_DTD =
    "http://apache.org/xml/features/nonvalidating/load-external-dtd";
  private static final String PROPERTY_DOCUMENT_CLASS =
    "http://apache.org/xml/properties/dom/document-class-name";

  // The root element of the one-line document that carries the DTD (getJboDTD).
  private static final String DTD_ROOT = "jbo";

  private DefinitionManager mDefMgr;
  private DOMParser         mParser;
  private XMLDocument       mDocument;

  /**
   * Creates a parser for the definitions of <code>defMgr</code> (null: no DTD
   * defaults).
   */
  public DefXMLParser(DefinitionManager defMgr) throws XMLParseException
  {
    mDefMgr = defMgr;
    // One parser is built here and reused for every parse. It builds DefXMLDocuments and never
    // fetches an external DTD named by a file.
    mParser = createDOMParser(DefXMLDocument.class.getName(), false);
  }

  /**
   * Parses the definition read from the stream (the stream is not closed).
   */
  public void parse(InputStream in) throws XMLParseException, IOException
  {
    parse(new InputSource(in));
  }

  /**
   * Parses the definition read from the reader (the reader is not closed).
   */
  public void parse(Reader in) throws XMLParseException, IOException
  {
    parse(new InputSource(in));
  }

  /**
   * Returns the document of the last parse, a DefDocument; null before a
   * parse or after reset.
   */
  public XMLDocument getDocument()
  {
    return mDocument;
  }

  /**
   * Drops the document of the last parse.
   */
  public void reset()
  {
    mDocument = null;
  }

  /**
   * Reads the DTD with the given class path name.
   * @throws XMLParseException when it is not on the class path or is not a
   *         well-formed DTD
   */
  public static DTD getJboDTD(String dtdName) throws XMLParseException
  {
    URL url = findResource(dtdName);
    if (url == null)
      throw new XMLParseException("DTD not found on the class path: " + dtdName,
                                  null, dtdName, -1, -1);

    // A document of one empty element whose document type is the DTD; the
    // parser keeps the attribute defaults of the DTD in the document type node.
    DOMParser parser = createDOMParser(XMLDocument.class.getName(), true);
    // The system identifier is the resource URL. This parser has external DTD loading on, so
    // parsing the one empty element reads the DTD from the class path.
    String text = "<!DOCTYPE " + DTD_ROOT + " SYSTEM \"" + url + "\"><" + DTD_ROOT + "/>";
    try
    {
      parser.parse(new InputSource(new StringReader(text)));
    }
    catch (SAXException e)
    {
      throw toParseException(e);
    }
    catch (IOException e)
    {
      throw new XMLParseException("Cannot read DTD " + dtdName + ": " + e.getMessage(),
                                  null, dtdName, -1, -1);
    }
    return (DTD) parser.getDocument().getDoctype();
  }

  private void parse(InputSource source) throws XMLParseException, IOException
  {
    // Cleared first so that a failed parse leaves getDocument returning null, not the document of
    // the previous parse.
    mDocument = null;
    XMLDocument doc;
    try
    {
      mParser.parse(source);
      // The document is taken here, before the finally block drops the parser's reference to it.
      doc = (XMLDocument) mParser.getDocument();
    }
    catch (SAXException e)
    {
      throw toParseException(e);
    }
    finally
    {
      // This also runs when the parse fails, so the reused parser never holds a document between
      // parses.
      mParser.dropDocumentReferences();
    }

    // Defaults are filled in after parsing. With no manager, no DTD or no root element, the
    // document stays as parsed.
    DTD dtd = (mDefMgr != null) ? mDefMgr.getJboDTD() : null;
    if (dtd != null && doc.getDocumentElement() != null)
      addDefaultAttributes(doc.getDocumentElement(), dtd.getElements());
    mDocument = doc;
  }

  /**
   * Sets on the element, and on every element below it, each attribute that
   * the DTD gives a default value and that the element lacks.
   */
  private static void addDefaultAttributes(Element elem, NamedNodeMap elementDefs)
  {
    // Definitions are looked up by the element's qualified name, case included. An element that
    // the DTD does not declare gets no defaults, but its children are still visited.
    ElementDefinitionImpl def = (ElementDefinitionImpl) elementDefs.getNamedItem(elem.getNodeName());
    if (def != null)
    {
      NamedNodeMap defaults = def.getAttributes();
      for (int i = 0; i < defaults.getLength(); i++)
      {
        Attr attr = (Attr) defaults.item(i);
        // An attribute written in the file wins over the default, even when its value is empty.
        if (!elem.hasAttribute(attr.getName()))
          elem.setAttribute(attr.getName(), attr.getValue());
      }
    }
    for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        addDefaultAttributes((Element) child, elementDefs);
    }
  }

  /**
   * A namespace-aware DOM parser that builds documents of the given class and
   * stops at the first error.
   */
  private static DOMParser createDOMParser(String documentClass, boolean loadExternalDTD)
    throws XMLParseException
  {
    DOMParser parser = new DOMParser();
    try
    {
      // Nodes are built in full during the parse, not expanded on first access.
      parser.setFeature(FEATURE_DEFER, false);
      // Only getJboDTD turns this on; definition files are parsed without fetching the DTD they
      // name.
      parser.setFeature(FEATURE_LOAD_DTD, loadExternalDTD);
      parser.setProperty(PROPERTY_DOCUMENT_CLASS, documentClass);
    }
    catch (SAXException e)
    {
      throw toParseException(e);
    }
    // Warnings are dropped. Errors and fatal errors are rethrown, so the first one ends the parse
    // and reaches the caller as an XMLParseException.
    parser.setErrorHandler(new ErrorHandler()
    {
      public void warning(SAXParseException e)
      {
      }

      public void error(SAXParseException e) throws SAXException
      {
        throw e;
      }

      public void fatalError(SAXParseException e) throws SAXException
      {
        throw e;
      }
    });
    return parser;
  }

  private static XMLParseException toParseException(SAXException e)
  {
    // An XMLParseException passes through unchanged and a SAXParseException keeps its location.
    // Any other SAXException is wrapped with its message and has no location.
    if (e instanceof XMLParseException)
      return (XMLParseException) e;
    if (e instanceof SAXParseException)
      return new XMLParseException((SAXParseException) e);
    return new XMLParseException(new SAXParseException(e.getMessage(), null, e));
  }

  private static URL findResource(String name)
  {
    URL url = null;
    // The context class loader is tried first, then the loader of this class. That loader is null
    // for a class loaded by the bootstrap loader, hence the check.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader != null)
      url = loader.getResource(name);
    if (url == null && DefXMLParser.class.getClassLoader() != null)
      url = DefXMLParser.class.getClassLoader().getResource(name);
    return url;
  }

  /**
   * The document that the parser builds: an XMLDocument seen as a DefDocument.
   * Public with a public constructor, as the XML parser creates it by its class
   * name.
   */
  public static class DefXMLDocument extends XMLDocument implements DefDocument
  {
    public DefXMLDocument()
    {
      super();
    }

    public DefElement getRootDefElement()
    {
      Element root = getDocumentElement();
      // A new wrapper is made on each call; a document without a root element gives null.
      return (root == null) ? null : new DOMDefElement(root);
    }
  }

  /**
   * DefElement over a DOM element; it is also the element's DOM Node, as the loaders hand a
   * DefElement on as a Node (a Permission element, for instance).
   */
  static class DOMDefElement extends WrapperDefElement implements Node
  {
    private Element mElement;

    DOMDefElement(Element element)
    {
      mElement = element;
    }

    // Node, answered by the wrapped element.
    public void setNodeValue(String value) { mElement.setNodeValue(value); }
    public short getNodeType() { return mElement.getNodeType(); }
    public Node getParentNode() { return mElement.getParentNode(); }
    public org.w3c.dom.NodeList getChildNodes() { return mElement.getChildNodes(); }
    public Node getFirstChild() { return mElement.getFirstChild(); }
    public Node getLastChild() { return mElement.getLastChild(); }
    public Node getPreviousSibling() { return mElement.getPreviousSibling(); }
    public Node getNextSibling() { return mElement.getNextSibling(); }
    public NamedNodeMap getAttributes() { return mElement.getAttributes(); }
    public org.w3c.dom.Document getOwnerDocument() { return mElement.getOwnerDocument(); }
    public Node insertBefore(Node child, Node ref) { return mElement.insertBefore(child, ref); }
    public Node replaceChild(Node child, Node old) { return mElement.replaceChild(child, old); }
    public Node removeChild(Node child) { return mElement.removeChild(child); }
    public Node appendChild(Node child) { return mElement.appendChild(child); }
    public boolean hasChildNodes() { return mElement.hasChildNodes(); }
    public Node cloneNode(boolean deep) { return mElement.cloneNode(deep); }
    public void normalize() { mElement.normalize(); }
    public boolean isSupported(String feature, String version) { return mElement.isSupported(feature, version); }
    public String getNamespaceURI() { return mElement.getNamespaceURI(); }
    public String getPrefix() { return mElement.getPrefix(); }
    public void setPrefix(String prefix) { mElement.setPrefix(prefix); }
    public String getLocalName() { return mElement.getLocalName(); }
    public boolean hasAttributes() { return mElement.hasAttributes(); }
    public String getBaseURI() { return mElement.getBaseURI(); }
    public short compareDocumentPosition(Node other) { return mElement.compareDocumentPosition(other); }
    public String getTextContent() { return mElement.getTextContent(); }
    public void setTextContent(String text) { mElement.setTextContent(text); }
    public boolean isSameNode(Node other) { return mElement.isSameNode(other); }
    public String lookupPrefix(String uri) { return mElement.lookupPrefix(uri); }
    public boolean isDefaultNamespace(String uri) { return mElement.isDefaultNamespace(uri); }
    public String lookupNamespaceURI(String prefix) { return mElement.lookupNamespaceURI(prefix); }
    public boolean isEqualNode(Node other) { return mElement.isEqualNode(other); }
    public Object getFeature(String feature, String version) { return mElement.getFeature(feature, version); }
    public Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler) { return mElement.setUserData(key, data, handler); }
    public Object getUserData(String key) { return mElement.getUserData(key); }

    public String getNodeName()
    {
      return mElement.getNodeName();
    }

    public String getAttribute(String attr)
    {
      return mElement.getAttribute(attr);
    }

    public ArrayList getChildrenList(short[] types, String tagName)
    {
      // Each match is wrapped anew, so two calls return distinct wrappers over the same nodes.
      ArrayList list = new ArrayList();
      // A null types array gives every bit, so all node types pass. DOM node type codes run up to
      // 12, so 1 << type stays inside the int.
      int mask = getBitmaskOfNodeTypes(types);
      for (Node child = mElement.getFirstChild(); child != null; child = child.getNextSibling())
      {
        short type = child.getNodeType();
        if (((1 << type) & mask) == 0)
          continue;
        switch (type)
        {
        case Node.ELEMENT_NODE:
          // Names match ignoring case: the qualified name, or the local name
          // when tagName has no prefix.
          if (tagName == null
              || tagName.equalsIgnoreCase(child.getNodeName())
              || (tagName.indexOf(':') == -1 && tagName.equalsIgnoreCase(child.getLocalName())))
            list.add(new DOMDefElement((Element) child));
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          // Text nodes match only by their DOM node name, "#text" or "#cdata-section". Other node
          // types, such as comments, are never listed.
          if (tagName == null || tagName.equalsIgnoreCase(child.getNodeName()))
            list.add(new DOMDefNode(child));
          break;
        default:
          break;
        }
      }
      return list;
    }

    protected DefElement getFirstChildByTagName(String tagName)
    {
      // Unlike getChildrenList, the name here must equal the qualified name exactly, case
      // included.
      boolean matchAll = tagName.equals("*");
      for (Node child = mElement.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if (child.getNodeType() == Node.ELEMENT_NODE
            && (matchAll || child.getNodeName().equals(tagName)))
          return new DOMDefElement((Element) child);
      }
      return null;
    }

    protected DefElement getFirstElementByTagName(String tagName)
    {
      Element found = findFirst(mElement, tagName);
      return (found == null) ? null : new DOMDefElement(found);
    }

    /**
     * The search is depth first in document order, so a match inside an earlier child's subtree
     * wins over a later child. Nothing below a matching element is searched.
     */
    private static Element findFirst(Element elem, String tagName)
    {
      for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          if (child.getNodeName().equals(tagName))
            return (Element) child;
          Element found = findFirst((Element) child, tagName);
          if (found != null)
            return found;
        }
      }
      return null;
    }
  }

  /**
   * DefNode over a DOM text or CDATA node.
   */
  static class DOMDefNode implements DefNode
  {
    private Node mNode;

    DOMDefNode(Node node)
    {
      mNode = node;
    }

    public String getNodeName()
    {
      return mNode.getNodeName();
    }

    public String getNodeValue()
    {
      return mNode.getNodeValue();
    }
  }
}
