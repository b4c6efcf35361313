package oracle.jbo;

/**
 * An object that holds named view criteria.
 */
public interface ViewCriteriaManager
{
}
