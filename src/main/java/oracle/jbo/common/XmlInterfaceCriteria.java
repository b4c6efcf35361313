package oracle.jbo.common;

import java.util.HashMap;

import oracle.jbo.common.xml.Criteria;

/**
 * What to write when a row is written as XML through an XML output: how many levels of
 * detail rows, the row options, and the attributes to write per view definition.
 */
public class XmlInterfaceCriteria implements Criteria
{
    private final int mDepthCount;
    private final long mRowOptions;
    private final HashMap mAttributeMap;

    /**
     * @param depthCount   levels of detail rows to write
     * @param rowOptions   the row options (flags) of the XML writing
     * @param attributeMap attribute names (String[]) by view definition full name, or null
     *                     for all attributes
     */
    public XmlInterfaceCriteria(int depthCount, long rowOptions, HashMap attributeMap)
    {
        mDepthCount = depthCount;
        mRowOptions = rowOptions;
        // The map is kept as given, not copied. Later changes by the caller are seen, and null
        // means all attributes.
        mAttributeMap = attributeMap;
    }

    public int getDepthCount()
    {
        return mDepthCount;
    }

    public long getRowOptions()
    {
        return mRowOptions;
    }

    public HashMap getAttributeMap()
    {
        return mAttributeMap;
    }
}
