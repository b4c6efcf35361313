package oracle.jbo.domain;

import java.io.PrintWriter;
import java.util.Hashtable;

import oracle.jbo.AttributeDef;
import oracle.jbo.Row;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The XML form of attribute values: the content node written for a value (on XML export and when
 * state is saved) and the DTD line of a plain attribute.
 * <p>
 * A value is written as text (or as a CDATA section when asked) in the form that
 * {@link TypeFactory} reads back: its toString, hex digits for a byte array, the data of a domain
 * value. A value that is itself an XML node is written as XML: when state is saved a deep copy of
 * the node is imported into the document, so that it can be read back as XML; on export its text
 * content is written.
 */
public class DomainAttributeDef {
    private DomainAttributeDef() {
    }

    /**
     * Same as {@link #getXMLContentNode(Document, Object, boolean, boolean)} for export.
     */
    public static Node getXMLContentNode(Document doc, Object value, boolean isCDATA) {
        return getXMLContentNode(doc, value, isCDATA, false);
    }

    /**
     * @param doc the document the node is made for.
     * @param value the attribute value.
     * @param isCDATA write the text as a CDATA section.
     * @param serialize the node is written to save state (as opposed to export).
     * @return the content node, or null for a null value.
     */
    public static Node getXMLContentNode(Document doc, Object value, boolean isCDATA, boolean serialize) {
        // Both a plain null and a NullValue write no node, so the element is left without content.
        if (value == null || value instanceof NullValue) {
            return null;
        }
        if (value instanceof Node) {
            Node node = (Node)value;
            if (serialize) {
                // importNode cannot take a Document node, so its root element is imported instead.
                if (node instanceof Document) {
                    node = ((Document)node).getDocumentElement();
                }
                // The copy is deep so that the whole subtree can be read back as XML.
                return doc.importNode(node, true);
            }
            // Export flattens the node to its text. A Document's text content is null, which
            // makeText writes as empty text.
            return makeText(doc, node.getTextContent(), isCDATA);
        }
        // This goes through the same conversion that reads the value back, so a byte array comes
        // out as hex digits.
        String text = (String)TypeFactory.getInstance(String.class, value);
        if (text == null) {
            return null;
        }
        return makeText(doc, text, isCDATA);
    }

    private static Node makeText(Document doc, String text, boolean isCDATA) {
        // A null text still gives a node, so a value that is present is never dropped.
        if (text == null) {
            text = "";
        }
        return isCDATA ? (Node)doc.createCDATASection(text) : (Node)doc.createTextNode(text);
    }

    /**
     * Prints the DTD element of a plain attribute, once per tag.
     * @param row the row whose definition is printed.
     * @param xmlTag the attribute's element tag.
     * @param attrDef the attribute.
     * @param allDefs the elements printed so far, by tag.
     * @param pw where the DTD is printed.
     * @param deep whether nested structures are printed too (a plain value has none).
     * @return the attribute's entry in its row's element list: the tag, optional since null values
     *         are not written.
     */
    public static String printAttrXMLDefinition(Row row, String xmlTag, AttributeDef attrDef,
                                                Hashtable allDefs, PrintWriter pw, boolean deep) {
        // allDefs is shared across attributes, so a tag used by several rows is printed only once.
        if (allDefs.get(xmlTag) == null) {
            String dtd = "<!ELEMENT " + xmlTag + " (#PCDATA)>";
            allDefs.put(xmlTag, dtd);
            pw.println(dtd);
        }
        // The "?" marks the element as optional, because a null value writes no element.
        return xmlTag + "?";
    }
}
