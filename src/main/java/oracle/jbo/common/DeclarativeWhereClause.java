package oracle.jbo.common;

import java.util.ArrayList;

import oracle.jbo.ViewCriteria;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * The where clause that a view definition declares as view criteria (the criteria every
 * query of it must meet). In a definition it is a <code>DeclarativeWhereClause</code>
 * element holding one <code>ViewCriteria</code> element.
 */
public class DeclarativeWhereClause
{
    private ViewCriteria mViewCriteria;

    public DeclarativeWhereClause()
    {
    }

    public ViewCriteria getViewCriteria()
    {
        return mViewCriteria;
    }

    public void setViewCriteria(ViewCriteria vc)
    {
        mViewCriteria = vc;
    }

    /**
     * Reads the criteria from the <code>DeclarativeWhereClause</code> element; without a
     * <code>ViewCriteria</code> child there are none.
     */
    public void loadXMLContents(DefElement elem)
    {
        ArrayList vcs = elem.getChildrenList("ViewCriteria");
        // No ViewCriteria child clears any criteria held before.
        if (vcs == null || vcs.isEmpty())
        {
            mViewCriteria = null;
            return;
        }
        ViewCriteriaImpl vc = new ViewCriteriaImpl();
        // Only the first ViewCriteria child is read; further ones are ignored.
        vc.loadXMLContents((DefElement)vcs.get(0));
        mViewCriteria = vc;
    }

    /**
     * Writes the clause as a <code>DeclarativeWhereClause</code> child element.
     */
    public void writeObject(DefWriter jos)
    {
        ViewCriteriaImpl.DefPart part = new ViewCriteriaImpl.DefPart("DeclarativeWhereClause");
        // Null criteria write an empty DeclarativeWhereClause element, which loads back as no
        // criteria.
        if (mViewCriteria != null)
        {
            ViewCriteriaImpl vc;
            if (mViewCriteria instanceof ViewCriteriaImpl)
            {
                vc = (ViewCriteriaImpl)mViewCriteria;
            }
            else
            {
                // Criteria of another implementation are copied into a ViewCriteriaImpl only for
                // writing. The criteria held here are not replaced.
                vc = new ViewCriteriaImpl();
                vc.copyFrom(mViewCriteria);
            }
            part.addChild(vc.toDefPart());
        }
        jos.writeObject(part);
    }
}
