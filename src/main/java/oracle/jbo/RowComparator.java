package oracle.jbo;

import java.math.BigDecimal;
import java.util.Comparator;

import oracle.jbo.domain.DomainInterface;

/**
 * Orders rows by sort criteria, as the database would order them: each criterion compares the
 * values of its attribute (strings ignore case unless the criterion is case-sensitive), nulls
 * come after the other values, and a descending criterion reverses its order. The next criterion
 * decides between rows that the former ones find equal.
 */
public class RowComparator implements Comparator
{
    private final SortCriteria[] mCriteria;

    public RowComparator(SortCriteria[] criteria)
    {
        mCriteria = criteria;
    }

    public int compare(Object o1, Object o2)
    {
        // Without criteria every pair compares equal, so a stable sort keeps the given order.
        if (mCriteria == null)
        {
            return 0;
        }
        // Both arguments must be rows, or the casts throw ClassCastException.
        Row r1 = (Row) o1;
        Row r2 = (Row) o2;
        for (int i = 0; i < mCriteria.length; i++)
        {
            SortCriteria crit = mCriteria[i];
            String name = crit.getAttributeName();
            int res = compareValues(r1.getAttribute(name), r2.getAttribute(name), crit.isCaseSensitive());
            if (res != 0)
            {
                // Negating only the deciding result reverses this criterion alone. Later criteria
                // keep their own direction.
                return crit.isDescending() ? -res : res;
            }
        }
        return 0;
    }

    private static int compareValues(Object v1, Object v2, boolean caseSensitive)
    {
        if (v1 instanceof DomainInterface)
        {
            v1 = ((DomainInterface) v1).getData();
        }
        if (v2 instanceof DomainInterface)
        {
            v2 = ((DomainInterface) v2).getData();
        }
        if (v1 == null || v2 == null)
        {
            // A null is greater than any value. Nulls come last when ascending and first once a
            // descending criterion negates the result.
            return v1 == null ? (v2 == null ? 0 : 1) : -1;
        }
        if (v1 instanceof String && v2 instanceof String)
        {
            String s1 = (String) v1;
            String s2 = (String) v2;
            // Upper-casing both sides makes 'abc' and 'ABC' equal, so the next criterion decides
            // between them.
            return caseSensitive ? s1.compareTo(s2) : s1.toUpperCase().compareTo(s2.toUpperCase());
        }
        if (v1 instanceof Number && v2 instanceof Number && v1.getClass() != v2.getClass())
        {
            // Numbers of different classes compare by decimal value. For example, Integer 5 and
            // Double 5.0 are equal.
            return new BigDecimal(v1.toString()).compareTo(new BigDecimal(v2.toString()));
        }
        if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
        {
            return ((Comparable) v1).compareTo(v2);
        }
        // Values that cannot be compared with each other fall back to comparing their text.
        return v1.toString().compareTo(v2.toString());
    }
}
