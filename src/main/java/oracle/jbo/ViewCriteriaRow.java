package oracle.jbo;

/**
 * A row of view criteria: one condition item per attribute.
 */
public interface ViewCriteriaRow
{
    String[] getAttributeNames();

    Object[] getAttributeValues();

    ViewCriteriaItem[] getCriteriaItemArray();
}
