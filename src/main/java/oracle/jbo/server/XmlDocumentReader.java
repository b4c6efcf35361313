package oracle.jbo.server;

import org.w3c.dom.Element;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Reads rows of view objects from an XML document of a given layout.
 */
public interface XmlDocumentReader
{
    /**
     * @return an iterator over the elements under el that hold rows of the view object.
     */
    NodeIterator createRowNodeIterator(ViewObjectImpl vo, Element el);

    /**
     * @return an iterator over the elements under el that stand for deleted rows of the view
     *         object.
     */
    NodeIterator createDeletedRowNodeIterator(ViewObjectImpl vo, Element el);

    /**
     * @param occurrence 0 for the current value of the tag, 1 for its old value.
     * @return the child element of el with the tag, or null when there is none.
     */
    Element getChildElement(Element el, String tagName, int occurrence);
}
