package oracle.jbo.rules;

/**
 * A value a validator compares with another (see JboCompareValidator.getVariant).
 */
public interface Variant
{
    /**
     * @return less than, equal to or greater than 0 as this value is less than, equal to or greater
     *         than the other.
     */
    int compareTo(Variant other);
}
