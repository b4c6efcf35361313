package oracle.jbo.domain;

import org.w3c.dom.Element;

/**
 * Makes a value from the XML element that was written for it when state was saved.
 */
public interface XMLDomainReaderFactory extends XMLValueFactory {
    /**
     * element is the one written when state was saved, not on export.
     */
    Object createDomainFromSerializedXML(Element element);
}
