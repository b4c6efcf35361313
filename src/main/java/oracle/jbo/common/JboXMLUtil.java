package oracle.jbo.common;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.jbo.JboException;
import oracle.jbo.server.RowImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.apache.xerces.parsers.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers: writing rows and view objects as XML through a stylesheet, reading them back,
 * and turning XML into text and back.
 */
public class JboXMLUtil
{
    /**
     * Only static helpers; no instances are made.
     */
    private JboXMLUtil()
    {
    }

    /**
     * @return the first child of the element with the node type, or null
     */
    public static Node getFirstChildByType(Element elem, short nodeType)
    {
        if (elem == null)
        {
            return null;
        }
        // Looks at direct children only, not deeper descendants, and returns the first match in
        // document order.
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == nodeType)
            {
                return n;
            }
        }
        return null;
    }

    /**
     * @return the strings joined by commas, a comma or backslash inside a string escaped with a
     *         backslash; null for null
     */
    public static String serializeStrings(String[] strings)
    {
        if (strings == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strings.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            // A null entry is written as an empty string, so it reads back as "" and not as null.
            String s = (strings[i] == null) ? "" : strings[i];
            for (int j = 0; j < s.length(); j++)
            {
                char c = s.charAt(j);
                // Escaping both the comma and the backslash keeps the join reversible: {"a,b",
                // "c"} gives "a\,b,c".
                if (c == ',' || c == '\\')
                {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @return the strings that {@link #serializeStrings} joined; null for null
     */
    public static String[] deserializeStrings(String str)
    {
        if (str == null)
        {
            return null;
        }
        ArrayList list = new ArrayList();
        StringBuffer cur = new StringBuffer();
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            // A backslash takes the next character literally. A backslash that ends the text has
            // nothing after it, so it falls to the last branch and is kept as it is.
            if (c == '\\' && i + 1 < str.length())
            {
                cur.append(str.charAt(++i));
            }
            else if (c == ',')
            {
                list.add(cur.toString());
                cur.setLength(0);
            }
            else
            {
                cur.append(c);
            }
        }
        // The last piece is always added. So "" gives {""}, "a," gives {"a", ""}, and an empty
        // array written by serializeStrings reads back as one empty string.
        list.add(cur.toString());
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * @return the node written as XML text (without an XML declaration); the text also goes
     *         to the trace when it is on
     */
    public static String streamXMLNodeToString(Node node)
    {
        if (node == null)
        {
            return null;
        }
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Without the declaration, the text can be placed inside other XML.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(out));
            String text = out.toString();
            if (Diagnostic.isOn())
            {
                Diagnostic.println(text);
            }
            return text;
        }
        catch (TransformerException e)
        {
            throw new JboException(e);
        }
    }

    /**
     * Parses XML text.
     *
     * @return the document element, an element of an {@link XMLDocument}
     */
    public static Element convertStringToElement(String xml)
    {
        DOMParser parser = new DOMParser();
        try
        {
            // Turning deferred expansion off makes the parser build every node now, so the tree is
            // complete when it is returned.
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            // Makes the parser build an XMLDocument rather than its default document class.
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                               XMLDocument.class.getName());
            parser.parse(new InputSource(new StringReader(xml)));
        }
        catch (SAXException e)
        {
            throw new JboException(e);
        }
        catch (IOException e)
        {
            throw new JboException(e);
        }
        return parser.getDocument().getDocumentElement();
    }

    /**
     * Transforms a document with a stylesheet.
     *
     * @return a new document holding the result
     */
    public static XMLDocument processXSL(Document doc, XSLStylesheet xsl)
    {
        try
        {
            XMLDocument result = new XMLDocument();
            // The result goes into the new, empty document, so the input document is left as it
            // was.
            xsl.newTransformer().transform(new DOMSource(doc), new DOMResult(result));
            return result;
        }
        catch (TransformerException e)
        {
            throw new JboException(e);
        }
    }

    /**
     * @return the node as a document element of its own, for transforming
     */
    private static XMLDocument toDocument(Node node)
    {
        XMLDocument doc = new XMLDocument();
        // Side effect: the caller's node is taken out of its tree, even though only a deep copy of
        // it is put in the new document.
        if (node.getParentNode() != null)
        {
            node.getParentNode().removeChild(node);
        }
        doc.appendChild(doc.importNode(node, true));
        return doc;
    }

    /**
     * With no stylesheet or no node, the node comes back unchanged and still in its tree.
     */
    private static Node process(Node node, XSLStylesheet xsl)
    {
        if (xsl == null || node == null)
        {
            return node;
        }
        XMLDocument result = processXSL(toDocument(node), xsl);
        Node root = result.getDocumentElement();
        if (root != null)
        {
            // Detaching the result's root lets the caller append it to another tree. The result is
            // null when the transform produced no element.
            result.removeChild(root);
        }
        return root;
    }

    public static Node writeAndProcessXML(RowImpl row, long options, HashMap attrMap, XSLStylesheet xsl)
    {
        return process(row.writeXML(options, attrMap), xsl);
    }

    public static Node writeAndProcessXML(RowImpl row, int depthCount, long options, XSLStylesheet xsl)
    {
        return process(row.writeXML(depthCount, options), xsl);
    }

    public static Node writeAndProcessXML(ViewObjectImpl vo, int depthCount, long options, XSLStylesheet xsl)
    {
        return process(vo.writeXML(depthCount, options), xsl);
    }

    public static Node writeAndProcessXML(ViewObjectImpl vo, long options, HashMap attrMap, XSLStylesheet xsl)
    {
        return process(vo.writeXML(options, attrMap), xsl);
    }

    /**
     * Reads a row from an element, first transforming it with the stylesheet, if any.
     */
    public static void processAndReadXML(RowImpl row, Element elem, int depthCount, XSLStylesheet xsl)
    {
        row.readXML(transform(elem, xsl), depthCount);
    }

    /**
     * Reads the rows of a view object from an element, first transforming it with the
     * stylesheet, if any.
     */
    public static void processAndReadXML(ViewObjectImpl vo, Element elem, int depthCount, XSLStylesheet xsl)
    {
        vo.readXML(transform(elem, xsl), depthCount);
    }

    private static Element transform(Element elem, XSLStylesheet xsl)
    {
        if (xsl == null)
        {
            return elem;
        }
        // Unlike process, the element stays the document element of the transform result, which is
        // what readXML is given.
        return processXSL(toDocument(elem), xsl).getDocumentElement();
    }
}
