package oracle.jbo.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import oracle.jbo.JboException;
import oracle.jbo.mom.DefinitionObject;

/**
 * A personalization: an overlay of a definition (its static definition) that is applied to each
 * new component made from that definition (ComponentObjectImpl.applyPersonalization). It has the
 * full name of the definition it personalizes and is kept apart from the definitions
 * (MetaObjectManager.insertMetaObject, findPersMetaObject). Its properties are set on the
 * component (or attribute) it is applied to.
 * <p>
 * One made at run time can be changed; one read from its file is fixed once loaded.
 */
public abstract class PersMetaObject extends DefObject
{
    /**
     * Null until given to the constructor or found by getStaticDef.
     */
    private DefObject mStaticDef;
    private boolean mEditable;

    public PersMetaObject()
    {
        super(2);
        // A new personalization can be changed; finishedLoading clears this for one read from its
        // file.
        mEditable = true;
    }

    /**
     * A personalization of that definition, under its name and full name.
     */
    public PersMetaObject(DefObject staticDef)
    {
        this();
        mStaticDef = staticDef;
        // A null static definition leaves name and full name unset, so getStaticDef then has
        // nothing to look up.
        if (staticDef != null)
        {
            setName(staticDef.getName());
            setFullName(staticDef.getFullName());
        }
    }

    /**
     * The definition of that full name that personalizations of this kind apply to.
     */
    public abstract DefinitionObject findStaticDefinitionObject(String fullName);

    /**
     * Applies this personalization to a component (or attribute) made from the static definition.
     */
    public abstract void applyPersonalization(Object instance);

    /**
     * The definition this one personalizes: the one given, else the one of this full name.
     */
    public DefObject getStaticDef()
    {
        // Looked up once and kept. When nothing, or something other than a DefObject, is found,
        // the field stays null and the next call looks again.
        if (mStaticDef == null && getFullName() != null)
        {
            DefinitionObject def = findStaticDefinitionObject(getFullName());
            if (def instanceof DefObject)
                mStaticDef = (DefObject) def;
        }
        return mStaticDef;
    }

    /**
     * The object that changes are made to in place of this one; none: changes are made to this
     * one.
     */
    public PersMetaObject getEditObject()
    {
        return null;
    }

    /**
     * Fails when this personalization cannot be changed (it was read from its file).
     */
    public void checkEditable()
    {
        if (!mEditable)
            throw new JboException("Personalization " + getFullName() + " cannot be changed");
    }

    /**
     * Once read from its file, a personalization is fixed.
     */
    protected void finishedLoading()
    {
        super.finishedLoading();
        // Cleared only after loading is done; from then on every checkEditable throws.
        mEditable = false;
    }

    /**
     * The properties of this personalization (a copy; empty when it has none).
     */
    public Hashtable getProperties()
    {
        Hashtable props = new Hashtable();
        if (mProperties != null)
        {
            Iterator iter = mProperties.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry) iter.next();
                // Entries with a null key or value are left out, since a Hashtable rejects nulls.
                if (entry.getKey() != null && entry.getValue() != null)
                    props.put(entry.getKey(), entry.getValue());
            }
        }
        return props;
    }

    /**
     * Sets the properties of this personalization on the attribute.
     */
    void applyPropertiesPersonalization(AttributeDefImpl attrDef)
    {
        if (mProperties == null)
            return;
        Iterator iter = mProperties.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            // Each entry is set on the attribute in turn. A key that is not a String fails the
            // cast.
            attrDef.setProperty((String) entry.getKey(), entry.getValue());
        }
    }

    /**
     * The personalization of the definition of a component (an application module, a view object
     * or an entity cache); null when there is none.
     */
    static PersMetaObject findPersonalization(ComponentObjectImpl comp)
    {
        DefObject def = comp.getDef();
        String fullName = (def != null) ? def.getFullName() : null;
        if (fullName == null)
            return null;
        try
        {
            // Only these three component kinds are looked up, in this order; any other gives null.
            if (comp instanceof ApplicationModuleImpl)
                return PDefApplicationModule.findDefObject(fullName);
            if (comp instanceof ViewObjectImpl)
                return PDefViewObject.findDefObject(fullName);
            if (comp instanceof EntityCache)
                return PDefEntityObject.findDefObject(fullName);
        }
        catch (oracle.jbo.NoDefException e)
        {
            // no personalization of this definition
        }
        return null;
    }
}
