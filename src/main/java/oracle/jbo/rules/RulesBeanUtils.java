package oracle.jbo.rules;

import java.util.ArrayList;
import java.util.Iterator;

import oracle.jbo.AttrValException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowValException;
import oracle.jbo.mom.DefinitionManager;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.server.EntityImpl;

/**
 * The validation beans of definitions: the validators that the elements of a definition declare,
 * and the running of a list of validators.
 * <p>
 * Element tags and their validators: ListValidationBean (JboListValidator), CompareValidationBean
 * (JboCompareValidator; JboExprCompareValidator when OperandType is EXPR), ExistsValidationBean
 * (JboExistsValidator), ExpressionValidationBean (JboExpressionValidator), CollectionValidationBean
 * (JboCollectionValidator; JboExprCollectionValidator when OperandType is EXPR),
 * PrecisionScaleValidationBean (JboPrecisionScaleValidator), MethodValidationBean
 * (JboMethodValidator).
 */
public class RulesBeanUtils
{
    private static final String TAG_SUFFIX = "ValidationBean";

    private RulesBeanUtils()
    {
    }

    /**
     * Makes a validator.
     * @param validatorType the element tag of the validator (e.g. CompareValidationBean) or that
     *        tag without "ValidationBean" (Compare).
     * @param validatorSubType the operand type: EXPR for a compare or collection validator whose
     *        right hand side is an expression; else null.
     * @throws InvalidParamException for an unknown type.
     */
    public static JboValidatorInterface createValidator(String validatorType, String validatorSubType)
    {
        // For example, "CompareValidationBean" and "Compare" both give "Compare". Matching is
        // case-sensitive, and a null type ends in InvalidParamException.
        String type = (validatorType != null && validatorType.endsWith(TAG_SUFFIX))
                      ? validatorType.substring(0, validatorType.length() - TAG_SUFFIX.length())
                      : validatorType;
        // The subtype matters only for Compare and Collection. Any other type ignores it.
        boolean expr = JboCompareValidator.OPERAND_EXPR.equalsIgnoreCase(validatorSubType);
        if ("List".equals(type))
        {
            return new JboListValidator();
        }
        if ("Compare".equals(type))
        {
            return expr ? (JboValidatorInterface)new JboExprCompareValidator() : new JboCompareValidator();
        }
        if ("Exists".equals(type))
        {
            return new JboExistsValidator();
        }
        if ("Expression".equals(type))
        {
            return new JboExpressionValidator();
        }
        if ("Collection".equals(type))
        {
            return expr ? (JboValidatorInterface)new JboExprCollectionValidator() : new JboCollectionValidator();
        }
        if ("PrecisionScale".equals(type))
        {
            return new JboPrecisionScaleValidator();
        }
        if ("Method".equals(type))
        {
            return new JboMethodValidator();
        }
        throw new InvalidParamException("createValidator", "validatorType", validatorType, "unknown validator type");
    }

    /**
     * Reads the validators that are child elements of the definition's element, in their order:
     * those marked ForPersonalization into persVals, the others into vals. Other child elements are
     * skipped.
     * @param mgr the manager the definition is read by.
     */
    public static void loadValidators(DefinitionManager mgr, DefElement xmlElement, ArrayList vals, ArrayList persVals)
    {
        ArrayList children = xmlElement.getChildrenList(null);
        for (int i = 0; i < children.size(); i++)
        {
            Object child = children.get(i);
            if (!(child instanceof DefElement))
            {
                continue;
            }
            DefElement elem = (DefElement)child;
            String tag = elem.getNodeName();
            // A namespace prefix is dropped, e.g. "x:ListValidationBean" becomes
            // "ListValidationBean".
            if (tag != null && tag.indexOf(':') >= 0)
            {
                tag = tag.substring(tag.indexOf(':') + 1);
            }
            // Unknown tags are skipped here, so createValidator below throws only for tags it
            // knows.
            if (tag == null || !tag.endsWith(TAG_SUFFIX) || !isKnownTag(tag))
            {
                continue;
            }
            // OperandType is read before loading because it decides which class is made.
            JboAbstractValidator val = (JboAbstractValidator)createValidator(tag, elem.readString("OperandType"));
            val.loadXMLContents(elem);
            // The element is loaded first, so the ForPersonalization mark it carries is known
            // here.
            if (val.isForPersonalization())
            {
                persVals.add(val);
            }
            else
            {
                vals.add(val);
            }
        }
    }

    /**
     * Probes with a throwaway validator. Any tag createValidator rejects counts as unknown.
     */
    private static boolean isKnownTag(String tag)
    {
        try
        {
            createValidator(tag, null);
            return true;
        }
        catch (InvalidParamException e)
        {
            return false;
        }
    }

    /**
     * Runs the validators on what the context holds. A transaction level validator
     * (JboTransValidatorInterface) is queued with the row's transaction while that validates.
     * @param row the row validated.
     * @param notDeferred true to let the first failure through; false to run every validator and
     *        return their failures together.
     * @return null when every validation passed; else (not deferred) an AttrValException for an
     *         attribute or a RowValException for the row whose details are the failures.
     */
    public static JboException validate(Iterator validators, Row row, JboValidatorContext ctx, boolean notDeferred)
    {
        ArrayList failures = null;
        while (validators.hasNext())
        {
            JboValidatorInterface val = (JboValidatorInterface)validators.next();
            // A queued validator does not run now. It runs later with the other queued contexts,
            // through validateMany.
            if (val instanceof JboTransValidatorInterface && queueTransValidation((JboTransValidatorInterface)val, row, ctx))
            {
                continue;
            }
            // When not deferred, the first failure propagates and the remaining validators don't
            // run. If none fails, the method returns null.
            if (notDeferred)
            {
                val.validate(ctx);
                continue;
            }
            try
            {
                val.validate(ctx);
            }
            catch (JboException e)
            {
                if (failures == null)
                {
                    failures = new ArrayList(4);
                }
                failures.add(e);
            }
        }
        if (failures == null)
        {
            return null;
        }
        String defName = JboAbstractValidator.getDefName(row);
        Key key = (row != null) ? row.getKey() : null;
        // A context with an attribute name gives an attribute failure. Without one, the failures
        // belong to the row.
        if (ctx.getAttributeName() != null)
        {
            AttrValException ex = new AttrValException(CSMessageBundle.class, "27025", defName, ctx.getAttributeName(),
                                                       ctx.getNewValue(), failures, true);
            if (key != null)
            {
                ex.setRowKey(121, key);
            }
            return ex;
        }
        return new RowValException(CSMessageBundle.class, "27024", defName, key, failures, true);
    }

    /**
     * @return whether the validation was queued with the entity's transaction.
     */
    private static boolean queueTransValidation(JboTransValidatorInterface val, Row row, JboValidatorContext ctx)
    {
        // A non-entity row, a transaction that is not a JboTransValidationManager, or no
        // transaction validation in progress means the validator runs at once.
        if (!(row instanceof EntityImpl))
        {
            return false;
        }
        Object txn = ((EntityImpl)row).getDBTransaction();
        if (!(txn instanceof JboTransValidationManager))
        {
            return false;
        }
        JboTransValidationManager mgr = ((JboTransValidationManager)txn).getTransValidationManager();
        if (mgr == null)
        {
            return false;
        }
        mgr.putTransValEntry(val, ctx);
        return true;
    }
}
