// Stand-in for the XML parser's oracle.xml.parser.v2.XMLDocument: a Xerces DOM document whose elements are XMLElements.
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;

/**
 * A DOM document. Every element made in it, by the caller or by a parser that is
 * given this class as its document class, is an XMLElement.
 */
public class XMLDocument extends DocumentImpl {

    public XMLDocument() {
        super();
    }

    public XMLElement createElement(String tagName) throws DOMException {
        if (errorChecking && !isXMLName(tagName, "1.1".equals(getXmlVersion()))) {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
                                   "Invalid XML name: " + tagName);
        }
        return new XMLElement(this, tagName);
    }

    public XMLElement createElementNS(String namespaceURI, String qualifiedName)
        throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName);
    }

    /** The form that the Xerces parser calls for elements of a namespace-aware parse. */
    public XMLElement createElementNS(String namespaceURI, String qualifiedName,
                                      String localpart) throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName, localpart);
    }

    /** The document type node of a parsed document is a DTD. */
    public DocumentType createDocumentType(String qualifiedName, String publicID,
                                           String systemID) throws DOMException {
        return new DTD(this, qualifiedName, publicID, systemID);
    }

    public void print(OutputStream out) throws TransformerException {
        printNode(this, new StreamResult(out));
    }

    public void print(Writer out) throws TransformerException {
        printNode(this, new StreamResult(out));
    }

    /** Writes the node as XML text, as it is (no added whitespace), through the JDK's identity transform. */
    static void printNode(Node node, Result result) throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        if (node.getNodeType() != Node.DOCUMENT_NODE) {
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        t.transform(new DOMSource(node), result);
    }
}
