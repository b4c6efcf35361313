package oracle.jbo.domain;

import org.w3c.dom.Element;

/**
 * Makes a value from the XML element that was written for it on export.
 */
public interface XMLDomainFactory extends XMLValueFactory {
    /**
     * element is the one written on export, not a saved-state element.
     */
    Object createDomainFromXMLElement(Element element);
}
