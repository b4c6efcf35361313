package oracle.jbo.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.StructureDef;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaItem;
import oracle.jbo.ViewCriteriaResolver;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.ViewObject;
import oracle.jbo.mom.DefinitionManager;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

/**
 * View criteria in the query-by-example form: a list of criteria rows, each giving a
 * criterion per attribute (for example "> 1000", "LIKE 'S%'", "20" or ":Bind"). The
 * criteria of one row must all hold (AND); a row of the list or another must hold (OR).
 * <p>
 * In a definition a criteria is a <code>ViewCriteria</code> element (attribute
 * <code>Name</code>, <code>CriteriaMode</code>) with <code>ViewCriteriaRow</code> children,
 * each with <code>ViewCriteriaItem</code> children (attributes <code>AttrName</code> and
 * <code>Value</code>). When passivated it is a <code>VC</code> element of the same shape,
 * with <code>Row</code> and <code>Item</code> children.
 */
public class ViewCriteriaImpl implements ViewCriteria, Serializable
{
    private static final long serialVersionUID = 1L;

    private String mName;
    private transient DefinitionManager mDefMgr;
    private transient StructureDef mStructureDef;
    private String mStructureDefFullName;
    private transient ViewObject mViewObject;
    private int mCriteriaMode = CRITERIA_MODE_QUERY;
    private boolean mDirty;
    private boolean mUseAttributeFormatHint;
    private final ArrayList mRows = new ArrayList();
    private transient VariableValueManager mVariableManager;

    public ViewCriteriaImpl()
    {
    }

    /**
     * @param defMgr the manager the structure definition is looked up in by name
     * @param def    the view object or view definition whose attributes the criteria use
     */
    public ViewCriteriaImpl(DefinitionManager defMgr, StructureDef def)
    {
        this(defMgr, def, null);
    }

    /**
     * @param defFullName full name of the structure definition, for finding it later
     */
    public ViewCriteriaImpl(DefinitionManager defMgr, StructureDef def, String defFullName)
    {
        mDefMgr = defMgr;
        mStructureDef = def;
        mStructureDefFullName = defFullName;
        if (def instanceof ViewObject)
        {
            mViewObject = (ViewObject)def;
        }
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public int getCriteriaMode()
    {
        return mCriteriaMode;
    }

    public void setCriteriaMode(int mode)
    {
        mCriteriaMode = mode;
    }

    public boolean isCriteriaForQuery()
    {
        return (mCriteriaMode & CRITERIA_MODE_QUERY) != 0;
    }

    public boolean isCriteriaForRowMatch()
    {
        return (mCriteriaMode & CRITERIA_MODE_CACHE) != 0;
    }

    //
    // rows
    //

    /**
     * @return a new row for these criteria; it is not added until {@link #add} is called
     */
    public CriteriaRow createViewCriteriaRow()
    {
        return new CriteriaRow(this);
    }

    /**
     * Adds a row (made by {@link #createViewCriteriaRow()} or another criteria's row, whose
     * criteria are copied).
     */
    public void add(ViewCriteriaRow row)
    {
        CriteriaRow r = (row instanceof CriteriaRow && ((CriteriaRow)row).mOwner == this)
                        ? (CriteriaRow)row : copyRow(row);
        mRows.add(r);
        mDirty = true;
    }

    public void remove(ViewCriteriaRow row)
    {
        if (mRows.remove(row))
        {
            mDirty = true;
        }
    }

    public int size()
    {
        return mRows.size();
    }

    public Object get(int index)
    {
        return mRows.get(index);
    }

    public List getRows()
    {
        return new ArrayList(mRows);
    }

    private CriteriaRow copyRow(ViewCriteriaRow row)
    {
        CriteriaRow r = new CriteriaRow(this);
        String[] names = row.getAttributeNames();
        Object[] values = row.getAttributeValues();
        for (int i = 0; names != null && i < names.length; i++)
        {
            r.setAttribute(names[i], (values != null && i < values.length) ? values[i] : null);
        }
        return r;
    }

    /**
     * @return the attributes that some row gives a criterion for
     */
    public AttributeDef[] getUsedViewAttributes()
    {
        StructureDef def = getStructureDef();
        ArrayList used = new ArrayList();
        ArrayList names = new ArrayList();
        for (int i = 0; i < mRows.size(); i++)
        {
            CriteriaRow row = (CriteriaRow)mRows.get(i);
            for (int j = 0; j < row.mNames.size(); j++)
            {
                Object val = row.mValues.get(j);
                String name = (String)row.mNames.get(j);
                if (val != null && val.toString().trim().length() > 0 && !names.contains(name))
                {
                    names.add(name);
                    AttributeDef ad = (def != null) ? def.findAttributeDef(name) : null;
                    if (ad != null)
                    {
                        used.add(ad);
                    }
                }
            }
        }
        return (AttributeDef[])used.toArray(new AttributeDef[used.size()]);
    }

    //
    // variables
    //

    public VariableValueManager getVariableManager()
    {
        return mVariableManager;
    }

    /**
     * @return the criteria's own variables, cascading to those of its view object; a value set
     *         here for a variable of the view object is kept by the view object, which binds it
     */
    public VariableValueManager ensureVariableManager()
    {
        if (mVariableManager == null)
        {
            ViewObject vo = getViewObject(true);
            final VariableValueManager parent = (vo instanceof VariableManagerOwner)
                                          ? ((VariableManagerOwner)vo).ensureVariableManager() : null;
            mVariableManager = new VariableValueManagerImpl(this, (parent != null)
                                                                  ? new VariableValueManager[] { parent } : null)
            {
                protected void populateVariableValue(Variable var, Object value)
                {
                    if (parent != null && parent.lookupVariable(var.getName()) == var)
                        parent.setVariableValue(var, value);
                    else
                        super.populateVariableValue(var, value);
                }
            };
        }
        return mVariableManager;
    }

    /**
     * @return the variables that the criteria name as ":Name" and that the criteria or their
     *         view object know
     */
    public Collection getAllBindVariables()
    {
        ArrayList vars = new ArrayList();
        for (int i = 0; i < mRows.size(); i++)
        {
            CriteriaRow row = (CriteriaRow)mRows.get(i);
            for (int j = 0; j < row.mValues.size(); j++)
            {
                Object val = row.mValues.get(j);
                if (val == null)
                {
                    continue;
                }
                String s = val.toString();
                int at = s.indexOf(':');
                while (at >= 0)
                {
                    int end = at + 1;
                    while (end < s.length() && Character.isJavaIdentifierPart(s.charAt(end)))
                    {
                        end++;
                    }
                    if (end > at + 1)
                    {
                        Variable var = ensureVariableManager().lookupVariable(s.substring(at + 1, end));
                        if (var != null && !vars.contains(var))
                        {
                            vars.add(var);
                        }
                    }
                    at = s.indexOf(':', end);
                }
            }
        }
        return vars;
    }

    /**
     * @return true for a variable declared by these criteria themselves
     */
    public boolean isTemporaryVariableBelongs(Variable var)
    {
        return mVariableManager != null && var != null && var.getVariableManager() == mVariableManager;
    }

    //
    // owner
    //

    public ViewObject getViewObject()
    {
        return mViewObject;
    }

    /**
     * @param lookup when there is no view object, take the structure definition when it is
     *               one
     */
    public ViewObject getViewObject(boolean lookup)
    {
        if (mViewObject == null && lookup)
        {
            StructureDef def = getStructureDef();
            if (def instanceof ViewObject)
            {
                return (ViewObject)def;
            }
        }
        return mViewObject;
    }

    public void setViewObject(ViewObject vo)
    {
        mViewObject = vo;
        if (vo != null && mStructureDef == null)
        {
            mStructureDef = vo;
        }
    }

    /**
     * @return the structure definition; one known only by name is looked up among the loaded
     *         definitions
     */
    public StructureDef getStructureDef()
    {
        if (mStructureDef == null && mStructureDefFullName != null && mDefMgr != null)
        {
            Object def = mDefMgr.findLoadedObject(mStructureDefFullName);
            if (def instanceof StructureDef)
            {
                mStructureDef = (StructureDef)def;
            }
        }
        return mStructureDef;
    }

    public void setStructureDefFullName(String fullName)
    {
        mStructureDefFullName = fullName;
        if (mStructureDef != null && !(mStructureDef instanceof ViewObject))
        {
            mStructureDef = null;
        }
    }

    /**
     * Finds the structure definition through the resolver when it is one, else among the
     * loaded definitions.
     */
    public void resolve(ViewCriteriaResolver resolver)
    {
        if (resolver instanceof StructureDef)
        {
            mStructureDef = (StructureDef)resolver;
        }
        else
        {
            getStructureDef();
        }
    }

    /**
     * Makes these criteria a copy of the other's: name, mode, rows and format-hint flag, and
     * its structure definition when these have none.
     */
    public void copyFrom(ViewCriteria criteria)
    {
        mName = criteria.getName();
        mCriteriaMode = criteria.getCriteriaMode();
        mUseAttributeFormatHint = criteria.isUseAttributeFormatHint();
        if (mStructureDef == null)
        {
            mStructureDef = criteria.getStructureDef();
        }
        mRows.clear();
        List rows = criteria.getRows();
        for (int i = 0; rows != null && i < rows.size(); i++)
        {
            mRows.add(copyRow((ViewCriteriaRow)rows.get(i)));
        }
        VariableValueManager vars = criteria.getVariableManager();
        if (vars != null)
        {
            Variable[] declared = vars.getDeclaredVariables();
            for (int i = 0; i < declared.length; i++)
            {
                ensureVariableManager().addVariable(declared[i]);
            }
        }
        mDirty = true;
    }

    public boolean isDirty()
    {
        return mDirty;
    }

    public void setDirty(boolean dirty)
    {
        mDirty = dirty;
    }

    public boolean isUseAttributeFormatHint()
    {
        return mUseAttributeFormatHint;
    }

    public void setUseAttributeFormatHint(boolean use)
    {
        mUseAttributeFormatHint = use;
    }

    //
    // passivation
    //

    /**
     * Appends the criteria as a <code>VC</code> element to the parent.
     */
    public void passivate(XMLDocument doc, XMLElement parent)
    {
        XMLElement vc = doc.createElement("VC");
        if (mName != null)
        {
            vc.setAttribute("Name", mName);
        }
        vc.setAttribute("CriteriaMode", Integer.toString(mCriteriaMode));
        for (int i = 0; i < mRows.size(); i++)
        {
            CriteriaRow row = (CriteriaRow)mRows.get(i);
            XMLElement r = doc.createElement("Row");
            for (int j = 0; j < row.mNames.size(); j++)
            {
                Object val = row.mValues.get(j);
                if (val != null)
                {
                    XMLElement item = doc.createElement("Item");
                    item.setAttribute("AttrName", (String)row.mNames.get(j));
                    item.setAttribute("Value", val.toString());
                    r.appendChild(item);
                }
            }
            vc.appendChild(r);
        }
        parent.appendChild(vc);
    }

    /**
     * Reads criteria written by {@link #passivate}.
     */
    public void activate(XMLElement elem)
    {
        String name = elem.getAttribute("Name");
        mName = (name == null || name.length() == 0) ? null : name;
        String mode = elem.getAttribute("CriteriaMode");
        if (mode != null && mode.length() > 0)
        {
            mCriteriaMode = Integer.parseInt(mode);
        }
        mRows.clear();
        for (Node r = elem.getFirstChild(); r != null; r = r.getNextSibling())
        {
            if (r.getNodeType() != Node.ELEMENT_NODE || !"Row".equals(r.getNodeName()))
            {
                continue;
            }
            CriteriaRow row = new CriteriaRow(this);
            for (Node it = r.getFirstChild(); it != null; it = it.getNextSibling())
            {
                if (it.getNodeType() == Node.ELEMENT_NODE && "Item".equals(it.getNodeName()))
                {
                    org.w3c.dom.Element item = (org.w3c.dom.Element)it;
                    row.setAttribute(item.getAttribute("AttrName"), item.getAttribute("Value"));
                }
            }
            mRows.add(row);
        }
        mDirty = true;
    }

    //
    // definitions
    //

    /**
     * Reads the criteria from their <code>ViewCriteria</code> element.
     */
    public void loadXMLContents(DefElement elem)
    {
        mName = elem.readString("Name");
        String mode = elem.readString("CriteriaMode");
        if (mode != null)
        {
            mCriteriaMode = Integer.parseInt(mode.trim());
        }
        mRows.clear();
        ArrayList rows = elem.getChildrenList("ViewCriteriaRow");
        for (int i = 0; rows != null && i < rows.size(); i++)
        {
            DefElement rowElem = (DefElement)rows.get(i);
            CriteriaRow row = new CriteriaRow(this);
            ArrayList items = rowElem.getChildrenList("ViewCriteriaItem");
            for (int j = 0; items != null && j < items.size(); j++)
            {
                DefElement item = (DefElement)items.get(j);
                row.setAttribute(item.readString("AttrName"), item.readString("Value"));
            }
            mRows.add(row);
        }
    }

    /**
     * Writes the criteria as a <code>ViewCriteria</code> child element.
     */
    public void writeObject(DefWriter jos)
    {
        jos.writeObject(toDefPart());
    }

    DefPart toDefPart()
    {
        DefPart vc = new DefPart("ViewCriteria");
        vc.put("Name", mName);
        vc.put("CriteriaMode", Integer.toString(mCriteriaMode));
        for (int i = 0; i < mRows.size(); i++)
        {
            CriteriaRow row = (CriteriaRow)mRows.get(i);
            DefPart r = vc.addChild(new DefPart("ViewCriteriaRow"));
            for (int j = 0; j < row.mNames.size(); j++)
            {
                Object val = row.mValues.get(j);
                if (val != null)
                {
                    DefPart item = r.addChild(new DefPart("ViewCriteriaItem"));
                    item.put("AttrName", (String)row.mNames.get(j));
                    item.put("Value", val.toString());
                }
            }
        }
        return vc;
    }

    /**
     * One row of view criteria: a criterion (or null) per attribute name.
     */
    public static class CriteriaRow implements ViewCriteriaRow, Serializable
    {
        private static final long serialVersionUID = 1L;

        private final ViewCriteriaImpl mOwner;
        private final ArrayList mNames = new ArrayList();
        private final ArrayList mValues = new ArrayList();

        CriteriaRow(ViewCriteriaImpl owner)
        {
            mOwner = owner;
        }

        /**
         * Sets the criterion for an attribute; null removes it.
         */
        public void setAttribute(String name, Object value)
        {
            int at = mNames.indexOf(name);
            if (at >= 0)
            {
                mValues.set(at, value);
            }
            else
            {
                mNames.add(name);
                mValues.add(value);
            }
            mOwner.mDirty = true;
        }

        public Object getAttribute(String name)
        {
            int at = mNames.indexOf(name);
            return (at >= 0) ? mValues.get(at) : null;
        }

        public String[] getAttributeNames()
        {
            return (String[])mNames.toArray(new String[mNames.size()]);
        }

        public Object[] getAttributeValues()
        {
            return mValues.toArray();
        }

        /**
         * @return an item for each attribute with a criterion
         */
        public ViewCriteriaItem[] getCriteriaItemArray()
        {
            ArrayList items = new ArrayList();
            StructureDef def = mOwner.getStructureDef();
            for (int i = 0; i < mNames.size(); i++)
            {
                if (mValues.get(i) != null)
                {
                    items.add(new CriteriaItem((def != null) ? def.findAttributeDef((String)mNames.get(i)) : null));
                }
            }
            return (ViewCriteriaItem[])items.toArray(new ViewCriteriaItem[items.size()]);
        }
    }

    /**
     * The attribute of one criterion.
     */
    private static final class CriteriaItem implements ViewCriteriaItem
    {
        private final AttributeDef mAttrDef;

        CriteriaItem(AttributeDef attrDef)
        {
            mAttrDef = attrDef;
        }

        public AttributeDef getAttributeDef()
        {
            return mAttrDef;
        }
    }

    /**
     * A child element to write through a {@link DefWriter}: its tag, its attributes (written by
     * {@link #writeContents}) and its child elements (written by {@link #writeChildren}), the
     * way definition objects write themselves.
     */
    public static final class DefPart
    {
        private final String mTag;
        private final ArrayList mAttrNames = new ArrayList();
        private final ArrayList mAttrValues = new ArrayList();
        private final ArrayList mChildren = new ArrayList();

        public DefPart(String tag)
        {
            mTag = tag;
        }

        public void put(String name, String value)
        {
            if (value != null)
            {
                mAttrNames.add(name);
                mAttrValues.add(value);
            }
        }

        public DefPart addChild(DefPart child)
        {
            mChildren.add(child);
            return child;
        }

        public String getXMLElementTag()
        {
            return mTag;
        }

        public void writeContents(DefWriter writer)
        {
            for (int i = 0; i < mAttrNames.size(); i++)
            {
                writer.writeString((String)mAttrNames.get(i), (String)mAttrValues.get(i));
            }
        }

        public void writeChildren(DefWriter writer)
        {
            for (int i = 0; i < mChildren.size(); i++)
            {
                writer.writeObject(mChildren.get(i));
            }
        }
    }
}
