package oracle.jbo.domain;

/**
 * A domain value whose content can change in place. Such a value is always set again on a row,
 * even when it equals the row's current value, since the two may be the same object.
 */
public interface MutableDomainInterface extends DomainInterface {
}
