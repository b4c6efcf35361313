package oracle.jbo.common;

import java.util.ArrayList;

import oracle.jbo.SortCriteria;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * The database sort (order by) that a view definition declares: a list of sort criteria. In
 * a definition it is a <code>SortCriteria</code> element with a <code>Sort</code> child per
 * criterion (attributes <code>Attribute</code>, <code>Descending</code> and
 * <code>CaseSensitive</code>, the last true when absent).
 */
public class DBSortCriteriaCollection
{
    private SortCriteria[] mSortCriteria;

    public DBSortCriteriaCollection()
    {
    }

    public SortCriteria[] getSortCriteriaList()
    {
        return mSortCriteria;
    }

    public void setSortCriteriaList(SortCriteria[] criteria)
    {
        mSortCriteria = criteria;
    }

    /**
     * Reads the criteria from the <code>SortCriteria</code> element.
     */
    public void loadXMLContents(DefElement elem)
    {
        ArrayList sorts = elem.getChildrenList("Sort");
        ArrayList list = new ArrayList();
        for (int i = 0; sorts != null && i < sorts.size(); i++)
        {
            DefElement sort = (DefElement)sorts.get(i);
            // CaseSensitive is read as text so that its absence can mean true. Any present value
            // other than "true" (any case, spaces trimmed) means false.
            String caseSens = sort.readString("CaseSensitive");
            list.add(new JboEnvUtil.SortCriteriaImpl(sort.readString("Attribute"),
                                                     sort.readBoolean("Descending"),
                                                     caseSens == null || Boolean.valueOf(caseSens.trim()).booleanValue()));
        }
        // Without Sort children the list becomes an empty array, not null. Either way, criteria
        // set before are replaced.
        mSortCriteria = (SortCriteria[])list.toArray(new SortCriteria[list.size()]);
    }

    /**
     * Writes the criteria as a <code>SortCriteria</code> child element.
     */
    public void writeObject(DefWriter jos)
    {
        ViewCriteriaImpl.DefPart part = new ViewCriteriaImpl.DefPart("SortCriteria");
        // A null list writes an empty SortCriteria element, which loads back as an empty array.
        for (int i = 0; mSortCriteria != null && i < mSortCriteria.length; i++)
        {
            ViewCriteriaImpl.DefPart sort = part.addChild(new ViewCriteriaImpl.DefPart("Sort"));
            sort.put("Attribute", mSortCriteria[i].getAttributeName());
            sort.put("Descending", String.valueOf(mSortCriteria[i].isDescending()));
            // CaseSensitive is always written, so reading back never relies on its default.
            sort.put("CaseSensitive", String.valueOf(mSortCriteria[i].isCaseSensitive()));
        }
        jos.writeObject(part);
    }
}
