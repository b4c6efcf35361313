package oracle.jbo.common.xml;

import org.w3c.dom.Node;

/**
 * Writes objects as XML nodes.
 */
public interface XmlOutput {
    /**
     * Writes an object.
     * @return the node written for the object.
     */
    Node writeObject(XmlSerializable obj, Criteria criteria);
}
