package oracle.jbo.common;

/**
 * A view object to which attributes can be added at run time: the dynamic attributes follow
 * the attributes of its definition.
 */
public interface ViewObjectDynAttr
{
    /**
     * @return how many attributes were added at run time
     */
    int getDynamicAttributeCount();

    /**
     * @return the offset of the added attributes among all attributes, or -1 when none was added
     */
    int getDynamicAttributeOffset();
}
