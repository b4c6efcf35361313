package oracle.jbo;

/**
 * Supplies the values of the bind variables that a {@link RowMatch} expression names.
 */
public interface RowMatchBindValueSupplier
{
    /**
     * @param varName the variable's name, or its 1-based position for a positional variable.
     */
    Object getRowMatchBindValue(Row row, String varName);
}
