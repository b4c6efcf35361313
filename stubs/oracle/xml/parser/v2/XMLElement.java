// Stand-in for the XML parser's oracle.xml.parser.v2.XMLElement: a Xerces DOM element with child lookup by tag.
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of an XMLDocument. Made only by the document (createElement,
 * createElementNS), never directly.
 */
public class XMLElement extends ElementNSImpl {

    /** An element without namespace (DOM level 1 createElement). */
    protected XMLElement(CoreDocumentImpl ownerDoc, String tagName) {
        super(ownerDoc, tagName);
    }

    protected XMLElement(CoreDocumentImpl ownerDoc, String namespaceURI,
                         String qualifiedName) throws DOMException {
        super(ownerDoc, namespaceURI, qualifiedName);
    }

    protected XMLElement(CoreDocumentImpl ownerDoc, String namespaceURI,
                         String qualifiedName, String localName) throws DOMException {
        super(ownerDoc, namespaceURI, qualifiedName, localName);
    }

    /**
     * The direct child elements whose tag name is the given name, in document
     * order (getElementsByTagName, by contrast, searches all descendants).
     */
    public NodeList getChildrenByTagName(String name) {
        final ArrayList found = new ArrayList();
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                found.add(n);
            }
        }
        return new NodeList() {
            public Node item(int index) {
                return (index >= 0 && index < found.size()) ? (Node) found.get(index) : null;
            }

            public int getLength() {
                return found.size();
            }
        };
    }

    public void print(OutputStream out) throws TransformerException {
        XMLDocument.printNode(this, new StreamResult(out));
    }

    public void print(Writer out) throws TransformerException {
        XMLDocument.printNode(this, new StreamResult(out));
    }
}
