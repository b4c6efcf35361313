package oracle.jbo.common.types;

/**
 * The type of a view criteria as data-source view objects build them from associations and pass
 * them on to their source.
 */
public interface ViewCriteria {
}
