package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * The personalization of a definition of rows (a view or entity definition): the attributes it
 * adds, the attributes it personalizes (&lt;PDefAttribute&gt; children, PDefAttribute) and the
 * attributes it hides (HiddenAttributes).
 */
public abstract class PDefRow extends PersMetaObject
{
    private ArrayList mAttributeDefs;       // AttributeDefImpl added
    private ArrayList mPersonalizedAttrs;   // PDefAttribute
    private ArrayList mHiddenAttributes;    // names

    public PDefRow()
    {
        super();
    }

    public PDefRow(DefObject staticDef)
    {
        super(staticDef);
    }

    /**
     * Adds an attribute to the rows of the personalized definition.
     */
    public void addAttributeDef(AttributeDefImpl attrDef)
    {
        // checkEditable runs before the list is made or changed.
        checkEditable();
        // The lists are made on first use, so a null list means none, as the getters report.
        if (mAttributeDefs == null)
            mAttributeDefs = new ArrayList(4);
        mAttributeDefs.add(attrDef);
    }

    /**
     * The attributes added; null when none.
     */
    public ArrayList getAttributeDefs()
    {
        // This returns the list itself, so changes made through it do not pass through
        // checkEditable.
        return mAttributeDefs;
    }

    /**
     * The attribute personalizations (PDefAttribute); null when none.
     */
    public ArrayList getPersonalizedAttributes()
    {
        return mPersonalizedAttrs;
    }

    /**
     * The personalization of the attribute of that name, or null.
     */
    public PDefAttribute getPersonalizeAttribute(String attrName)
    {
        for (int j = 0; mPersonalizedAttrs != null && j < mPersonalizedAttrs.size(); j++)
        {
            PDefAttribute pAttr = (PDefAttribute) mPersonalizedAttrs.get(j);
            // A null attrName matches no personalization.
            if (attrName != null && attrName.equals(pAttr.getName()))
                return pAttr;
        }
        return null;
    }

    /**
     * Sets the names of the attributes hidden.
     */
    public void setHiddenAttributes(ArrayList attrNames)
    {
        checkEditable();
        // The list is copied, so later changes to the caller's list do not reach this one. Passing
        // null clears the hidden attributes.
        mHiddenAttributes = (attrNames != null) ? new ArrayList(attrNames) : null;
    }

    /**
     * The names of the attributes hidden; null when none.
     */
    public String[] getHiddenAttributes()
    {
        if (mHiddenAttributes == null)
            return null;
        return (String[]) mHiddenAttributes.toArray(new String[mHiddenAttributes.size()]);
    }

    public ArrayList getHiddenAttributesList()
    {
        return mHiddenAttributes;
    }

    /**
     * Reads a &lt;PDefAttribute&gt; child: the personalization of one attribute.
     */
    public void loadXMLPersAttrDefContents(DefElement elem, int index)
    {
        PDefAttribute pAttr = new PDefAttribute(this);
        pAttr.loadXMLContents(elem);
        if (mPersonalizedAttrs == null)
            mPersonalizedAttrs = new ArrayList(4);
        // Attribute personalizations keep the order in which their elements are read, and
        // writeChildren writes them in that order.
        mPersonalizedAttrs.add(pAttr);
    }

    /**
     * Writes the attributes added, the attribute personalizations and the hidden attributes.
     */
    public void writeChildren(DefWriter writer)
    {
        // Writing order: the inherited children, then the added attributes, then the
        // personalizations, then the hidden attribute names.
        super.writeChildren(writer);
        for (int j = 0; mAttributeDefs != null && j < mAttributeDefs.size(); j++)
            writer.writeObject(mAttributeDefs.get(j));
        for (int j = 0; mPersonalizedAttrs != null && j < mPersonalizedAttrs.size(); j++)
            writer.writeObject(mPersonalizedAttrs.get(j));
        // An empty hidden list writes nothing, the same as null, so it reads back as null.
        if (mHiddenAttributes != null && mHiddenAttributes.size() > 0)
            writer.writeStringArray("HiddenAttributes", mHiddenAttributes.iterator());
    }
}
