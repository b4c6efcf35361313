package oracle.jbo.domain;

/**
 * A factory that makes values of a type from XML. A type supplies one through its static
 * <code>getXMLDomainFactory(Class)</code> method.
 */
public interface XMLValueFactory {
}
