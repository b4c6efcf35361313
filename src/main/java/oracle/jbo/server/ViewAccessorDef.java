package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.common.VariableImpl;
import oracle.jbo.mom.xml.DefElement;

/**
 * A view accessor of an entity or view definition: a named row set over another view definition
 * that each row can reach through an attribute (kind 7) at the accessor's result index. The row
 * set comes from the view object instance of an application-module usage when one is named, else
 * from a view object local to the owner. Its bind variables take the values of expressions
 * evaluated against the row; with row level binds each row has its own row set.
 * <p>
 * XML form, a child of &lt;ViewObject&gt; or &lt;Entity&gt;:
 * <pre>
 *   &lt;ViewAccessor Name="DeptLOV" ViewObjectName="model.DeptView" RowLevelBinds="true"
 *                 OrderBy="DNAME" AMUsageName=".." ViewInstanceName=".."&gt;
 *     &lt;ViewCriteriaUsage Name="ByLoc"/&gt;
 *     &lt;ParameterMap&gt;
 *       &lt;PIMap Variable="pLoc"&gt;&lt;TransientExpression&gt;Loc&lt;/TransientExpression&gt;&lt;/PIMap&gt;
 *     &lt;/ParameterMap&gt;
 *   &lt;/ViewAccessor&gt;
 * </pre>
 */
public class ViewAccessorDef
{
    private String mName;
    private String mViewDefFullName;
    private String mAMUsageName;
    private String mViewInstanceName;
    private String mOrderBy;
    private String[] mAppliedViewCriteriaNames;
    private ArrayList mBoundBindVariables;
    private boolean mRowLevelBinds;
    /**
     * The value is -1 until setResultIndex names the row attribute that holds the row set.
     */
    private int mResultIndex = -1;

    public ViewAccessorDef(String name, String viewDefFullName)
    {
        mName = name;
        mViewDefFullName = viewDefFullName;
    }

    /**
     * Reads a &lt;ViewAccessor&gt; element (see the class comment).
     */
    public static ViewAccessorDef loadFromXML(DefElement xmlElement)
    {
        // Absent attributes stay null; RowLevelBinds is whatever readBoolean gives for it.
        ViewAccessorDef va = new ViewAccessorDef(xmlElement.readString("Name"),
                                                 xmlElement.readString("ViewObjectName"));
        va.mAMUsageName = xmlElement.readString("AMUsageName");
        va.mViewInstanceName = xmlElement.readString("ViewInstanceName");
        va.mOrderBy = xmlElement.readString("OrderBy");
        va.mRowLevelBinds = xmlElement.readBoolean("RowLevelBinds");

        ArrayList vcElems = xmlElement.getChildrenList("ViewCriteriaUsage");
        // With no ViewCriteriaUsage children the names stay null, not an empty array.
        if (vcElems != null && vcElems.size() > 0)
        {
            va.mAppliedViewCriteriaNames = new String[vcElems.size()];
            for (int j = 0; j < vcElems.size(); j++)
            {
                va.mAppliedViewCriteriaNames[j] = ((DefElement)vcElems.get(j)).readString("Name");
            }
        }

        DefElement paramMap = xmlElement.findChildElement("ParameterMap");
        if (paramMap != null)
        {
            ArrayList maps = paramMap.getChildrenList("PIMap");
            // A ParameterMap with no PIMap children adds nothing.
            for (int j = 0; maps != null && j < maps.size(); j++)
            {
                DefElement map = (DefElement)maps.get(j);
                // A TransientExpression child wins over the Value attribute. A map with neither
                // gets a null expression.
                String expr = map.readUserObjectTrim("TransientExpression");
                if (expr == null)
                {
                    expr = map.readString("Value");
                }
                // Typed Object, so the variable takes whatever its expression yields.
                VariableImpl var = new VariableImpl(map.readString("Variable"), Object.class);
                var.setTransientExpression(expr);
                va.addBoundBindVariable(var);
            }
        }
        return va;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * The full name of the view definition the accessor's row set is made of.
     */
    public String getViewDefFullName()
    {
        return mViewDefFullName;
    }

    /**
     * The name of the application-module usage whose view object instance gives the row set;
     * null for a view object local to the owner.
     */
    public String getAMUsageName()
    {
        return mAMUsageName;
    }

    /**
     * The view object instance in the application module named by getAMUsageName, by default the
     * accessor's name.
     */
    public String getViewInstanceName()
    {
        // For example, an accessor named DeptLOV with no ViewInstanceName looks up the instance
        // DeptLOV.
        return mViewInstanceName != null ? mViewInstanceName : mName;
    }

    public String getOrderBy()
    {
        return mOrderBy;
    }

    public String[] getAppliedViewCriteriaNames()
    {
        return mAppliedViewCriteriaNames;
    }

    /**
     * The bind variables of the row set that take their value from an expression over the row
     * (VariableImpl with a transient expression), or null.
     */
    public ArrayList getBoundBindVariables()
    {
        return mBoundBindVariables;
    }

    void addBoundBindVariable(VariableImpl var)
    {
        if (mBoundBindVariables == null)
        {
            // Created on the first add, so an accessor without bound variables returns null, not
            // an empty list.
            mBoundBindVariables = new ArrayList(2);
        }
        mBoundBindVariables.add(var);
    }

    /**
     * True when each row has its own row set, bound with the row's values.
     */
    public boolean getRowLevelBinds()
    {
        return mRowLevelBinds;
    }

    /**
     * The index of the row attribute that holds the accessor's row set.
     */
    public int getResultIndex()
    {
        return mResultIndex;
    }

    public void setResultIndex(int index)
    {
        mResultIndex = index;
    }
}
