package oracle.jbo.common;

import oracle.jbo.LocaleContext;
import oracle.jbo.Row;
import oracle.jbo.server.AttributeDefImpl;

/**
 * The UI hints of an attribute as a read-only map: the key is the hint's name in any case
 * ("label", "tooltip", "displayWidth", "controlType", ...), the value the hint's text in the
 * map's locale (see {@link AttributeDefImpl#getHint(LocaleContext, String)}). A map made
 * without an attribute definition has no hints.
 */
public class AttributeHintsMap extends JboAbstractMap
{
    private final AttributeDefImpl mAttrDef;
    private final LocaleContext mLocale;
    private final Row mRow;
    private final String mAttrName;

    /**
     * @param attrDef  the attribute, or null
     * @param locale   the locale of the hints, or null for the default one
     * @param attrName the attribute's name when there is no definition, or null
     */
    public AttributeHintsMap(AttributeDefImpl attrDef, LocaleContext locale, String attrName)
    {
        mAttrDef = attrDef;
        mLocale = locale;
        mRow = null;
        mAttrName = attrName;
    }

    /**
     * Makes the hints of an attribute of a row, in the locale of the row when it has one.
     */
    public AttributeHintsMap(AttributeDefImpl attrDef, Row row, String attrName)
    {
        mAttrDef = attrDef;
        // A row that is itself a LocaleContext gives the hints' locale. Any other row leaves the
        // locale null, which means the default one.
        mLocale = (row instanceof LocaleContext) ? (LocaleContext)row : null;
        mRow = row;
        mAttrName = attrName;
    }

    /**
     * @return the row whose attribute the hints are of, or null
     */
    public Row getRow()
    {
        return mRow;
    }

    protected Object internalGet(String key)
    {
        if (mAttrDef == null)
        {
            // Without a definition only the "name" key has a value, the name given at
            // construction. Every other key gives null.
            return "name".equalsIgnoreCase(key) ? mAttrName : null;
        }
        if ("name".equalsIgnoreCase(key))
        {
            return mAttrDef.getName();
        }
        // Hint names are looked up upper-cased, so "displayWidth" and "DISPLAYWIDTH" give the same
        // hint.
        return mAttrDef.getHint(mLocale, key.toUpperCase());
    }
}
