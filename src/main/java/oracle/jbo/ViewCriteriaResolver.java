package oracle.jbo;

/**
 * Finds the structure definitions that view criteria refer to.
 */
public interface ViewCriteriaResolver
{
}
