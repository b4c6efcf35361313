package oracle.jbo.common.xml;

import org.w3c.dom.Node;

/**
 * An object that writes itself as XML.
 */
public interface XmlSerializable {
    /**
     * @return the tag of the element that holds this object.
     */
    String getElementTagName();

    /**
     * Writes this object's content under the given node.
     * @param output the writer of nested objects, or null to write them in place.
     * @param anXmlNode the element that receives the content.
     * @param criteria what to write.
     */
    void writeAsXml(XmlOutput output, Node anXmlNode, Criteria criteria);
}
