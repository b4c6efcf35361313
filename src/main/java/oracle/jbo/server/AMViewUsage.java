package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.common.VariableImpl;
import oracle.jbo.common.ViewCriteriaImpl;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * A view usage of an application module definition: the name of a view object instance and what
 * to make it of, one of
 * <ul>
 * <li>a view definition: &lt;ViewUsage Name="DeptView1" ViewObjectName="a.b.DeptView"/&gt;;</li>
 * <li>a full query (SelectStmt), optionally with the view object class (ComponentClass);</li>
 * <li>an entity and the clauses of its query (EntityName, SelectClause, FromClause, WhereClause,
 * OrderByClause).</li>
 * </ul>
 * Children: &lt;Remote Name=".." ClientProxyName=".." ClientRowProxyName=".."/&gt; per platform,
 * &lt;ViewCriteriaUsage Name=".."/&gt; for each view criteria applied to the instance, and
 * &lt;ParameterMap&gt;&lt;PIMap Variable=".." Value=".."/&gt;&lt;/ParameterMap&gt; (or a
 * TransientExpression child for the value) for the bind variables given values by expression.
 * The proxy classes per platform and the view link usages whose detail it is come from ViewUsage,
 * its older form.
 */
class AMViewUsage extends ViewUsage
{
    private String mDefName;
    private String mQuery;
    private String mVOImplClassName;
    private String mEOName;
    private String mSelectClause;
    private String mFromClause;
    private String mWhereClause;
    private String mOrderByClause;
    private String[] mAppliedViewCriteriaNames;
    private ArrayList mBindedBindVariables;

    AMViewUsage(int defScope)
    {
        super(null);
        setDefScope(defScope);
    }

    /**
     * @param base the full name of the view definition when <code>isDef</code>, else the query
     */
    AMViewUsage(int defScope, String voName, String base, boolean isDef)
    {
        this(defScope);
        setName(voName);
        if (isDef)
            mDefName = base;
        else
            mQuery = base;
    }

    AMViewUsage(int defScope, String voName, String eoName, String selectClause, String fromClause,
                String whereClause, String orderByClause)
    {
        this(defScope);
        setName(voName);
        mEOName = eoName;
        mSelectClause = selectClause;
        mFromClause = fromClause;
        mWhereClause = whereClause;
        mOrderByClause = orderByClause;
    }

    /**
     * The full name of the view definition, null for a usage of a query or of clauses.
     */
    String getDefName()
    {
        return mDefName;
    }

    String getQuery()
    {
        return mQuery;
    }

    String getVOImplClassName()
    {
        return mVOImplClassName;
    }

    /**
     * The class of the view object (a ViewObjectImpl) made of the query.
     */
    void setVOImplClassName(String className)
    {
        mVOImplClassName = className;
    }

    String getEOName()
    {
        return mEOName;
    }

    String getSelectClause()
    {
        return mSelectClause;
    }

    String getFromClause()
    {
        return mFromClause;
    }

    String getWhereClause()
    {
        return mWhereClause;
    }

    String getOrderByClause()
    {
        return mOrderByClause;
    }

    //
    // View criteria and bind variables
    //

    /**
     * The names of the view criteria applied to the instance; null when none.
     */
    String[] getAppliedViewCriteriaNames()
    {
        return mAppliedViewCriteriaNames;
    }

    /**
     * The bind variables (VariableImpl) whose values the usage gives by expression; null when none.
     */
    ArrayList getBindedBindVariables()
    {
        return mBindedBindVariables;
    }

    /**
     * Reads the &lt;ViewCriteriaUsage Name=".."/&gt; children.
     */
    void loadViewCriteriaUsage(DefElement xmlElement)
    {
        ArrayList vcElems = xmlElement.getChildrenList("ViewCriteriaUsage");
        if (vcElems == null || vcElems.size() == 0)
            return;
        String[] names = new String[vcElems.size()];
        for (int j = 0; j < names.length; j++)
            names[j] = ((DefElement) vcElems.get(j)).readString("Name");
        mAppliedViewCriteriaNames = names;
    }

    /**
     * Reads &lt;ParameterMap&gt;&lt;PIMap Variable=".." Value=".."/&gt;...&lt;/ParameterMap&gt;: a
     * variable of that name, whose value is the expression (the TransientExpression child, else
     * Value).
     */
    void loadBindVariableValue(DefElement xmlElement)
    {
        DefElement paramMap = xmlElement.findChildElement("ParameterMap");
        if (paramMap == null)
            return;
        ArrayList maps = paramMap.getChildrenList("PIMap");
        for (int j = 0; maps != null && j < maps.size(); j++)
        {
            DefElement map = (DefElement) maps.get(j);
            String varName = map.readString("Variable");
            if (varName == null)
                continue;
            String expr = map.readUserObjectTrim("TransientExpression");
            if (expr == null)
                expr = map.readString("Value");
            VariableImpl var = new VariableImpl(varName, Object.class);
            var.setTransientExpression(expr);
            if (mBindedBindVariables == null)
                mBindedBindVariables = new ArrayList(4);
            mBindedBindVariables.add(var);
        }
    }

    //
    // XML
    //

    public String getDefXMLElementTag()
    {
        return "ViewUsage";
    }

    public void loadXMLContents(DefElement xmlElement)
    {
        String strVal = xmlElement.readString("Name");
        if (strVal != null)
            setName(strVal);
        mDefName = xmlElement.readString("ViewObjectName");
        mQuery = xmlElement.readString("SelectStmt");
        mVOImplClassName = xmlElement.readString("ComponentClass");
        mEOName = xmlElement.readString("EntityName");
        mSelectClause = xmlElement.readString("SelectClause");
        mFromClause = xmlElement.readString("FromClause");
        mWhereClause = xmlElement.readString("WhereClause");
        mOrderByClause = xmlElement.readString("OrderByClause");
        ArrayList platforms = xmlElement.getChildrenList("Remote");
        for (int j = 0; platforms != null && j < platforms.size(); j++)
        {
            DefElement platform = (DefElement) platforms.get(j);
            String platformName = platform.readString("Name");
            String proxyClassName = platform.readString("ClientProxyName");
            if (proxyClassName != null && proxyClassName.length() > 0)
                setProxyClassName(platformName, proxyClassName);
            String rowProxyClassName = platform.readString("ClientRowProxyName");
            if (rowProxyClassName != null && rowProxyClassName.length() > 0)
                setRowProxyClassName(platformName, rowProxyClassName);
        }
        loadViewCriteriaUsage(xmlElement);
        loadBindVariableValue(xmlElement);
    }

    public void writeContents(DefWriter writer)
    {
        writer.writeString("Name", getName());
        if (mDefName != null)
            writer.writeString("ViewObjectName", mDefName);
        if (mQuery != null)
            writer.writeString("SelectStmt", mQuery);
        if (mVOImplClassName != null)
            writer.writeString("ComponentClass", mVOImplClassName);
        if (mEOName != null)
            writer.writeString("EntityName", mEOName);
        if (mSelectClause != null)
            writer.writeString("SelectClause", mSelectClause);
        if (mFromClause != null)
            writer.writeString("FromClause", mFromClause);
        if (mWhereClause != null)
            writer.writeString("WhereClause", mWhereClause);
        if (mOrderByClause != null)
            writer.writeString("OrderByClause", mOrderByClause);
    }

    /**
     * Writes the &lt;ViewCriteriaUsage&gt; and &lt;ParameterMap&gt; children that
     * loadViewCriteriaUsage and loadBindVariableValue read.
     */
    public void writeChildren(DefWriter writer)
    {
        for (int j = 0; mAppliedViewCriteriaNames != null && j < mAppliedViewCriteriaNames.length; j++)
        {
            ViewCriteriaImpl.DefPart vcUsage = new ViewCriteriaImpl.DefPart("ViewCriteriaUsage");
            vcUsage.put("Name", mAppliedViewCriteriaNames[j]);
            writer.writeObject(vcUsage);
        }
        if (mBindedBindVariables == null)
            return;
        ViewCriteriaImpl.DefPart paramMap = new ViewCriteriaImpl.DefPart("ParameterMap");
        for (int j = 0; j < mBindedBindVariables.size(); j++)
        {
            VariableImpl var = (VariableImpl) mBindedBindVariables.get(j);
            ViewCriteriaImpl.DefPart piMap = paramMap.addChild(new ViewCriteriaImpl.DefPart("PIMap"));
            piMap.put("Variable", var.getName());
            piMap.put("Value", var.getTransientExpression());
        }
        writer.writeObject(paramMap);
    }
}
