package oracle.jbo;

/**
 * One attribute that rows are sorted by.
 */
public interface SortCriteria
{
    String getAttributeName();

    /**
     * False means ascending order.
     */
    boolean isDescending();

    boolean isCaseSensitive();
}
