package oracle.jbo.rules;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.jbo.AttrSetValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.ExprValueSupplier;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowValException;
import oracle.jbo.StructureDef;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.expr.JISyntaxError;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.server.Entity;
import oracle.jbo.server.EntityDefImpl;
import oracle.jbo.server.EntityImpl;
import oracle.jbo.server.RowImpl;

/**
 * Base of the validation rules that definitions declare. A validator checks a value (the new value
 * of an attribute, or for a row level rule the row or the value of its validating attribute) and,
 * when the check fails (or, inverted, succeeds), raises a validation exception with its error
 * message: the message of the definition's bundle that its ResId names, or else its default one.
 * <p>
 * In XML a validator is an element whose tag is {@link #getDefXMLElementTag}, with the attributes
 * Name, Inverse, ResId (the error message), OnAttribute (the attribute a row level rule
 * validates), ForPersonalization and the string array TriggeringAttributes (a row level rule runs
 * only when one of them changed).
 */
public abstract class JboAbstractValidator implements AbstractValidator, JboValidatorHints
{
    /** Message code of a failed validation that names no message of its own. */
    static final String DEFAULT_DESCRIPTION = "01300";

    private static final int TYP_ENTITY = 121;
    private static final int TYP_VIEW_OBJECT = 111;

    protected boolean mbInverse;
    protected String[] mTriggeringAttributeNames;

    private String mName;
    /**
     * Subclasses change it through setDefaultDescription; a ResId from XML or the property map
     * takes precedence.
     */
    private String mDefaultDescription = DEFAULT_DESCRIPTION;
    private String mErrorMsgId;
    private String mValidatingAttrName;
    private boolean mForPersonalization;

    private ValidationManager mValidationManager;
    private StructureDef mStructureDef;
    private ResourceBundleDef mResourceBundleDef;

    public JboAbstractValidator()
    {
    }

    /**
     * @return the name of the element that holds the validator in XML.
     */
    public abstract String getDefXMLElementTag();

    /**
     * @return whether the value passes the rule (before inversion).
     */
    public abstract boolean validateValue(Object value);

    /**
     * @return whether the value passes the rule (before inversion), where the rule may use what the
     *         context holds; validateValue by default, and for an exists rule, also whether its
     *         target has the row.
     */
    public boolean validateValueWithContext(JboValidatorContext ctx, Object value)
    {
        // Only exists rules look up their target first, and a missing target row fails before
        // validateValue runs. Inversion in validate applies to both checks.
        if (this instanceof JboExistsValidator && !targetRowExists((JboExistsValidator)this, ctx, value))
        {
            return false;
        }
        return validateValue(value);
    }

    /**
     * Whether the target of the exists rule, an entity definition, has the row whose key (its
     * target attributes) is the value validated: for a row level rule without a validating
     * attribute, the values of the row's triggering attributes. A null value is not looked up.
     */
    private static boolean targetRowExists(JboExistsValidator val, JboValidatorContext ctx, Object value)
    {
        if (!(ctx.getSource() instanceof EntityImpl) || val.getTargetName() == null)
        {
            return true;
        }
        EntityImpl entity = (EntityImpl)ctx.getSource();
        Object[] values = new Object[] { value };
        // The row itself is validated, so the key is built from the triggering attributes in their
        // declared order. For example, names {DeptId, Loc} give Key(value of DeptId, value of
        // Loc).
        if (value == entity && val.mTriggeringAttributeNames != null)
        {
            AttributeDef[] defs = new AttributeDef[val.mTriggeringAttributeNames.length];
            for (int i = 0; i < defs.length; i++)
            {
                defs[i] = entity.getStructureDef().findAttributeDef(val.mTriggeringAttributeNames[i]);
            }
            values = val.getValueArray(entity, defs);
        }
        for (int i = 0; i < values.length; i++)
        {
            // A key with any null part is not looked up and passes.
            if (values[i] == null)
            {
                return true;
            }
        }
        // The lookup runs in the entity's own transaction; no row found fails the rule.
        return EntityDefImpl.findDefObject(val.getTargetName()).findByPrimaryKey(entity.getDBTransaction(), new Key(values)) != null;
    }

    /**
     * Prepares what the rule needs once it is used (parses its expressions, ...).
     */
    protected void initialize(JboValidatorContext ctx)
    {
    }

    /**
     * Validates the value the context holds: the new value of the attribute, or for a row level
     * rule the value of its validating attribute (the row when it has none).
     * @throws oracle.jbo.AttrSetValException for an attribute, oracle.jbo.RowValException for a row,
     *         when the validation fails.
     */
    public void validate(JboValidatorContext ctx)
    {
        // The trigger check comes first, so a rule that does not run never calls initialize.
        if (!isTriggered(ctx))
        {
            return;
        }
        initialize(ctx);
        Object value = getValueToValidate(ctx);
        boolean valid = validateValueWithContext(ctx, value);
        // Inversion comes after the whole check, so an inverted exists rule fails when the row is
        // found.
        if (mbInverse)
        {
            valid = !valid;
        }
        if (!valid)
        {
            raiseException(ctx, value);
        }
    }

    private Object getValueToValidate(JboValidatorContext ctx)
    {
        // Only a row level call (no attribute in the context) reads the validating attribute, and
        // only if the row has it. Otherwise the new value of the context is validated.
        if (ctx.getAttributeName() == null && mValidatingAttrName != null && ctx.getSource() instanceof Row)
        {
            Row row = (Row)ctx.getSource();
            if (row.getAttributeIndexOf(mValidatingAttrName) >= 0)
            {
                return row.getAttribute(mValidatingAttrName);
            }
        }
        return ctx.getNewValue();
    }

    /**
     * A row level rule with triggering attributes runs only when one of them has changed in the
     * entity row.
     */
    private boolean isTriggered(JboValidatorContext ctx)
    {
        // Attribute level calls, rules without triggering names and sources that are not entity
        // rows always run.
        if (ctx.getAttributeName() != null || mTriggeringAttributeNames == null
            || mTriggeringAttributeNames.length == 0 || !(ctx.getSource() instanceof EntityImpl))
        {
            return true;
        }
        EntityImpl entity = (EntityImpl)ctx.getSource();
        for (int i = 0; i < mTriggeringAttributeNames.length; i++)
        {
            String name = mTriggeringAttributeNames[i];
            // Null names and names the entity lacks are skipped. If none of the rest changed, the
            // rule does not run.
            if (name != null && entity.getAttributeIndexOf(name) >= 0 && entity.isAttributeChanged(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws the failure of this rule for the value.
     */
    protected void raiseException(JboValidatorContext ctx, Object value)
    {
        Class bundle = CSMessageBundle.class;
        String code = mDefaultDescription;
        // The default code is looked up in CSMessageBundle. A ResId uses the definition's bundle,
        // or CSMessageBundle when there is none.
        if (mErrorMsgId != null)
        {
            code = mErrorMsgId;
            // The bundle is taken in the default locale at the time of failure. Only its class is
            // passed on.
            ResourceBundle rb = (mResourceBundleDef != null) ? mResourceBundleDef.getResourceBundle(Locale.getDefault()) : null;
            if (rb != null)
            {
                bundle = rb.getClass();
            }
        }
        Object source = ctx.getSource();
        int objType = (source instanceof Entity) ? TYP_ENTITY : TYP_VIEW_OBJECT;
        String objName = getDefName(source);
        Key key = (source instanceof Row) ? ((Row)source).getKey() : null;
        // A row level rule with a validating attribute still raises an attribute exception, on
        // that attribute.
        String attrName = (ctx.getAttributeName() != null) ? ctx.getAttributeName() : mValidatingAttrName;
        if (attrName != null)
        {
            AttrSetValException ex = new AttrSetValException(objType, bundle, code, objName, attrName, value);
            if (key != null)
            {
                ex.setRowKey(objType, key);
            }
            throw ex;
        }
        // Only a rule with no attribute at all raises a row exception.
        throw new RowValException(bundle, code, objName, key, null, false);
    }

    /**
     * @return the full name of the definition of the row.
     */
    static String getDefName(Object source)
    {
        if (source instanceof RowImpl)
        {
            StructureDef def = ((RowImpl)source).getStructureDef();
            if (def instanceof DefinitionObject)
            {
                return ((DefinitionObject)def).getFullName();
            }
        }
        // Sources without a named definition report their class name; a null source gives null.
        return (source != null) ? source.getClass().getName() : null;
    }

    //
    // Binding
    //

    /**
     * An attribute definition as the manager makes this an attribute level rule of that attribute.
     */
    public void resolve(ValidationManager manager, StructureDef structDef, ResourceBundleDef resBundleDef)
    {
        mValidationManager = manager;
        mStructureDef = structDef;
        mResourceBundleDef = resBundleDef;
        // Any other manager keeps the OnAttribute read from XML or properties.
        if (manager instanceof AttributeDef)
        {
            mValidatingAttrName = ((AttributeDef)manager).getName();
        }
    }

    /**
     * @return the attribute this rule validates, or null for a rule of the whole row.
     */
    public String getValidatingAttributeName()
    {
        return mValidatingAttrName;
    }

    /**
     * @param code the message code of a failure when the rule names no message of its own.
     */
    protected void setDefaultDescription(String code)
    {
        mDefaultDescription = code;
    }

    //
    // JboValidatorHints
    //

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setForPersonalization(boolean forPersonalization)
    {
        mForPersonalization = forPersonalization;
    }

    boolean isForPersonalization()
    {
        return mForPersonalization;
    }

    /**
     * This validator takes the place of the original: it is bound where the original was, and
     * takes the original's validating and triggering attributes when it names none.
     */
    public JboValidatorHints applyValidatorPersonalization(JboValidatorHints original)
    {
        if (original instanceof JboAbstractValidator)
        {
            JboAbstractValidator org = (JboAbstractValidator)original;
            // The personalized rule keeps what it sets itself and takes from the original only
            // what it leaves null.
            if (mValidatingAttrName == null)
            {
                mValidatingAttrName = org.mValidatingAttrName;
            }
            if (mTriggeringAttributeNames == null)
            {
                mTriggeringAttributeNames = org.mTriggeringAttributeNames;
            }
            // Binding is copied only when this rule was never bound. The bundle goes with it, so
            // messages come from the original's definition.
            if (mValidationManager == null && mStructureDef == null)
            {
                mValidationManager = org.mValidationManager;
                mStructureDef = org.mStructureDef;
                mResourceBundleDef = org.mResourceBundleDef;
            }
        }
        // Any hints original supplies the name, not only a JboAbstractValidator.
        if (mName == null && original != null)
        {
            mName = original.getName();
        }
        return this;
    }

    //
    // Expressions
    //

    /**
     * @return the names an expression of the rule reads: source (the row validated), newValue,
     *         oldValue, and the names of the row (its attributes).
     */
    protected ExprValueSupplier createExprValueSupplier(JboValidatorContext ctx)
    {
        return new ValidatorValueSupplier(ctx);
    }

    /**
     * The names of an expression of a rule.
     */
    static class ValidatorValueSupplier implements ExprValueSupplier
    {
        private final JboValidatorContext mCtx;

        ValidatorValueSupplier(JboValidatorContext ctx)
        {
            mCtx = ctx;
        }

        public Object getExprVarVal(String name)
        {
            // The names source, newValue and oldValue hide row attributes of the same name.
            if ("source".equals(name))
            {
                return mCtx.getSource();
            }
            if ("newValue".equals(name))
            {
                return mCtx.getNewValue();
            }
            if ("oldValue".equals(name))
            {
                return mCtx.getOldValue();
            }
            Object source = mCtx.getSource();
            // A source that supplies its own names answers every other name, and the row
            // attributes are never consulted.
            if (source instanceof ExprValueSupplier)
            {
                return ((ExprValueSupplier)source).getExprVarVal(name);
            }
            if (source instanceof Row && ((Row)source).getAttributeIndexOf(name) >= 0)
            {
                return ((Row)source).getAttribute(name);
            }
            // A name neither reserved nor an attribute of the row fails as a syntax error.
            throw new JISyntaxError("Identifier " + name + " not recognized");
        }

        public void setExprVarVal(String name, Object value)
        {
            Object source = mCtx.getSource();
            if (source instanceof ExprValueSupplier)
            {
                ((ExprValueSupplier)source).setExprVarVal(name, value);
                return;
            }
            if (source instanceof Row && ((Row)source).getAttributeIndexOf(name) >= 0)
            {
                ((Row)source).setAttribute(name, value);
                return;
            }
            throw new JISyntaxError("Identifier " + name + " not recognized");
        }

    }

    //
    // Properties and XML
    //

    /**
     * Sets the properties of the map: Name (String), Inverse (Boolean), ResId (String) and
     * OnAttribute (String).
     */
    public void initValidatorProperties(HashMap props)
    {
        // Each value must be of the type listed above, or its cast throws; a missing key leaves
        // the field unchanged.
        Object val = props.get("Name");
        if (val != null)
        {
            setName((String)val);
        }
        val = props.get("Inverse");
        if (val != null)
        {
            mbInverse = ((Boolean)val).booleanValue();
        }
        val = props.get("ResId");
        if (val != null)
        {
            mErrorMsgId = (String)val;
        }
        val = props.get("OnAttribute");
        if (val != null)
        {
            mValidatingAttrName = (String)val;
        }
    }

    public void loadXMLContents(DefElement elem)
    {
        String str = elem.readString("Name");
        if (str != null)
        {
            mName = str;
        }
        // Inverse and ForPersonalization are set on every load, unlike the string attributes,
        // which keep their value when absent.
        mbInverse = elem.readBoolean("Inverse");
        str = elem.readString("ResId");
        if (str != null)
        {
            mErrorMsgId = str;
        }
        str = elem.readString("OnAttribute");
        if (str != null)
        {
            mValidatingAttrName = str;
        }
        mForPersonalization = elem.readBoolean("ForPersonalization");
        List names = elem.readStringArrayList("TriggeringAttributes");
        // An absent or empty list keeps the names already set.
        if (names != null && names.size() > 0)
        {
            mTriggeringAttributeNames = (String[])names.toArray(new String[names.size()]);
        }
    }

    public void writeContents(DefWriter jos)
    {
        if (mName != null)
        {
            jos.writeString("Name", mName);
        }
        // Inverse and ForPersonalization are written only when true.
        if (mbInverse)
        {
            jos.writeBoolean("Inverse", true);
        }
        if (mErrorMsgId != null)
        {
            jos.writeString("ResId", mErrorMsgId);
        }
        // An attribute level rule gets its attribute from resolve, so OnAttribute is written only
        // for other rules.
        if (mValidatingAttrName != null && !(mValidationManager instanceof AttributeDef))
        {
            jos.writeString("OnAttribute", mValidatingAttrName);
        }
        if (mForPersonalization)
        {
            jos.writeBoolean("ForPersonalization", true);
        }
        if (mTriggeringAttributeNames != null && mTriggeringAttributeNames.length > 0)
        {
            // writeStringArray takes an Enumeration, hence the Vector.
            jos.writeStringArray("TriggeringAttributes", new Vector(Arrays.asList(mTriggeringAttributeNames)).elements());
        }
    }
}
