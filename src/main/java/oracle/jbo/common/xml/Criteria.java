package oracle.jbo.common.xml;

/**
 * Options that tell an {@link XmlSerializable} object what to write.
 */
public interface Criteria {
}
