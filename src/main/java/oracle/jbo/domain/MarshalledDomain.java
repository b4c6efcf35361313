package oracle.jbo.domain;

/**
 * A domain value that is sent to a client in its own form instead of Java serialization. The
 * receiver makes the value again through the class's constructor that takes the marshalled form.
 */
public interface MarshalledDomain {
    /**
     * @return the marshalled form of this value (response values that name this class).
     */
    Object marshal();
}
