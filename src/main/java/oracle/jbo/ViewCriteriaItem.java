package oracle.jbo;

/**
 * A condition of a view criteria row on one attribute.
 */
public interface ViewCriteriaItem
{
    AttributeDef getAttributeDef();
}
