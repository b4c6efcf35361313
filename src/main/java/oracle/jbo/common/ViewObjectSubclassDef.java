package oracle.jbo.common;

import java.util.ArrayList;

import oracle.jbo.AttributeDef;
import oracle.jbo.StructureDef;
import oracle.jbo.ViewObject;

/**
 * The structure of the rows of a view object that come from a subclass view definition
 * (polymorphic rows): the attributes of that definition, with those the view object changed
 * or added at run time.
 */
public class ViewObjectSubclassDef implements StructureDef
{
    private final ViewObject mViewObject;
    private final StructureDef mViewDef;
    private final AttributeDef[] mAttrDefs;

    /**
     * @param vo          the view object
     * @param viewDef     the subclass view definition
     * @param modAttrDefs its attributes with the view object's changes (AttributeDefs), or
     *                    null to use the definition's attributes as they are
     */
    public ViewObjectSubclassDef(ViewObject vo, StructureDef viewDef, ArrayList modAttrDefs)
    {
        mViewObject = vo;
        mViewDef = viewDef;
        // The list is copied into an array once, so later changes to the list are not seen.
        mAttrDefs = (modAttrDefs != null)
                    ? (AttributeDef[])modAttrDefs.toArray(new AttributeDef[modAttrDefs.size()])
                    : null;
    }

    public ViewObject getViewObject()
    {
        return mViewObject;
    }

    public StructureDef getViewDef()
    {
        return mViewDef;
    }

    public AttributeDef[] getAttributeDefs()
    {
        // With no changed attributes, the definition's own array is returned on each call.
        return (mAttrDefs != null) ? mAttrDefs : mViewDef.getAttributeDefs();
    }

    public AttributeDef getAttributeDef(int index)
    {
        // The index is into the same array that getAttributeDefs returns. An index out of range
        // throws ArrayIndexOutOfBoundsException.
        return getAttributeDefs()[index];
    }

    public AttributeDef findAttributeDef(String name)
    {
        AttributeDef[] defs = getAttributeDefs();
        for (int i = 0; i < defs.length; i++)
        {
            // Names are matched case-sensitively and the first match wins. No match gives null.
            if (defs[i].getName().equals(name))
            {
                return defs[i];
            }
        }
        return null;
    }
}
