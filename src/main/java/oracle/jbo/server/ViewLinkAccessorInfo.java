package oracle.jbo.server;

/**
 * What a view object made for a view link or association accessor was made for: the accessor
 * (association) definition, the view link definition when the accessor comes from a view link
 * (null for a plain entity association), and whether the accessor runs the link in reverse.
 */
public class ViewLinkAccessorInfo
{
    AssociationDefImpl mAccessorDef;
    ViewLinkDefImpl mViewLinkDef;
    boolean mIsReverseAccessor;

    /**
     * The fields are package-private and not final, so code of this package reads them directly
     * and can change them after construction.
     */
    ViewLinkAccessorInfo(AssociationDefImpl accessorDef, ViewLinkDefImpl viewLinkDef, boolean isReverseAccessor)
    {
        mAccessorDef = accessorDef;
        mViewLinkDef = viewLinkDef;
        mIsReverseAccessor = isReverseAccessor;
    }
}
