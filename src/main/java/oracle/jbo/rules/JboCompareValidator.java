package oracle.jbo.rules;

import java.math.BigDecimal;

import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * Compares the value validated (left) with a right hand side value by one of the operators
 * EQUALTO, LESSTHAN, GREATERTHAN, LESSTHANEQUALTO, GREATERTHANEQUALTO (not equal is an inverted
 * EQUALTO). A null or empty value passes.
 * <p>
 * In XML (CompareValidationBean) the operator is the attribute CompareType, by name; the right hand
 * side is the attribute CompareValue, or the text of the child element TransientExpression when
 * OperandType is EXPR (an expression, see JboExprCompareValidator).
 */
public class JboCompareValidator extends JboAbstractValidator
{
    /**
     * The operator codes index OPERATOR_NAMES, so the two must keep the same order.
     */
    public static final int EQUALTO = 0;
    public static final int LESSTHAN = 1;
    public static final int GREATERTHAN = 2;
    public static final int LESSTHANEQUALTO = 3;
    public static final int GREATERTHANEQUALTO = 4;

    /** The names of the operators in XML, indexed by the operator codes. */
    static final String[] OPERATOR_NAMES = { "EQUALTO", "LESSTHAN", "GREATERTHAN", "LESSTHANEQUALTO",
                                             "GREATERTHANEQUALTO" };

    /** Operand type of a right hand side that is an expression. */
    static final String OPERAND_EXPR = "EXPR";

    /**
     * Stays EQUALTO when the XML names no operator or names one that is not in OPERATOR_NAMES.
     */
    protected int mOperationType = EQUALTO;
    private Object mRhsValue;

    public JboCompareValidator()
    {
        setDefaultDescription("01302");
    }

    public JboCompareValidator(boolean inverse, int operType)
    {
        this();
        mbInverse = inverse;
        mOperationType = operType;
    }

    public JboCompareValidator(boolean inverse, int operType, Object rValue)
    {
        this(inverse, operType);
        setRhsValue(rValue);
    }

    public Object getRhsValue()
    {
        return mRhsValue;
    }

    public void setRhsValue(Object val)
    {
        mRhsValue = val;
    }

    /**
     * @return the right hand side value for the row validated.
     */
    protected Object getRhsValue(Object source)
    {
        // This class ignores the source, so every row gets the same right hand side.
        return getRhsValue();
    }

    /**
     * @return the value as something to compare.
     */
    protected Variant getVariant(Object value)
    {
        return new ValueVariant(value);
    }

    /**
     * Compares the value with the right hand side, converted to the value's type.
     */
    public boolean validateValue(Object value)
    {
        // A null value, or one whose text is empty, passes before the right hand side is looked
        // at.
        if (value == null || value.toString().length() == 0)
        {
            return true;
        }
        Object rValue = getRhsValue();
        // With no right hand side, every non-empty value fails.
        if (rValue == null)
        {
            return false;
        }
        // The right hand side is converted to the value's class so that both sides compare as one
        // type, e.g. the text "10" read from XML becomes an Integer for an Integer value. Domains
        // are not converted because ValueVariant compares their data. A conversion that fails
        // fails the validation instead of throwing.
        if (rValue.getClass() != value.getClass() && !(value instanceof DomainInterface))
        {
            try
            {
                rValue = TypeFactory.getInstance(value.getClass(), rValue);
            }
            catch (DataCreationException e)
            {
                return false;
            }
        }
        int cmp = getVariant(value).compareTo(getVariant(rValue));
        switch (mOperationType)
        {
        case EQUALTO:
            return cmp == 0;
        case LESSTHAN:
            return cmp < 0;
        case GREATERTHAN:
            return cmp > 0;
        case LESSTHANEQUALTO:
            return cmp <= 0;
        case GREATERTHANEQUALTO:
            return cmp >= 0;
        // An operator code outside 0 to 4 fails every value.
        default:
            return false;
        }
    }

    public String toString()
    {
        // An out-of-range code is printed as its number instead of throwing.
        String oper = (mOperationType >= 0 && mOperationType < OPERATOR_NAMES.length)
                      ? OPERATOR_NAMES[mOperationType] : String.valueOf(mOperationType);
        return "Compare(" + oper + " " + mRhsValue + ")";
    }

    public void loadXMLContents(DefElement elem)
    {
        super.loadXMLContents(elem);
        String oper = elem.readString("CompareType");
        if (oper != null)
        {
            // Names match regardless of case. An unknown name leaves the operator as it was.
            for (int i = 0; i < OPERATOR_NAMES.length; i++)
            {
                if (OPERATOR_NAMES[i].equalsIgnoreCase(oper))
                {
                    mOperationType = i;
                }
            }
        }
        // TransientExpression wins over CompareValue. Either one is kept as text and converted
        // only when a value is validated.
        String val = elem.readUserObjectTrim("TransientExpression");
        if (val == null)
        {
            val = elem.readString("CompareValue");
        }
        if (val != null)
        {
            setRhsValue(val);
        }
    }

    public String getDefXMLElementTag()
    {
        return "CompareValidationBean";
    }

    public void writeContents(DefWriter jos)
    {
        super.writeContents(jos);
        // An out-of-range code is not written, so the validator reads back as EQUALTO.
        if (mOperationType >= 0 && mOperationType < OPERATOR_NAMES.length)
        {
            jos.writeString("CompareType", OPERATOR_NAMES[mOperationType]);
        }
        String expr = null;
        // The expression subclasses write their expression with OperandType EXPR instead of a
        // CompareValue. That lets RulesBeanUtils.createValidator make the expression class again
        // when the XML is read.
        if (this instanceof JboExprCompareValidator)
        {
            expr = ((JboExprCompareValidator)this).getExpression();
        }
        else if (this instanceof JboExprCollectionValidator)
        {
            expr = ((JboExprCollectionValidator)this).getExpression();
        }
        if (expr != null)
        {
            jos.writeString("OperandType", OPERAND_EXPR);
            jos.writeUserObject("TransientExpression", expr);
        }
        else if (mRhsValue != null)
        {
            jos.writeString("CompareValue", mRhsValue.toString());
        }
    }

    /**
     * Numbers compare by value, other values by their natural order (after converting the other
     * value to this one's type), else by their text. Null is less than any value.
     */
    private static class ValueVariant implements Variant
    {
        private final Object mValue;

        ValueVariant(Object value)
        {
            mValue = (value instanceof DomainInterface) ? ((DomainInterface)value).getData() : value;
        }

        public int compareTo(Variant other)
        {
            Object r = ((ValueVariant)other).mValue;
            Object l = mValue;
            if (l == null || r == null)
            {
                // Null sorts before any value, and two nulls are equal.
                return (l == r) ? 0 : ((l == null) ? -1 : 1);
            }
            if (l instanceof Number && r instanceof Number)
            {
                // If either side is floating point, both compare as doubles, e.g. Integer 3
                // against Double 2.5 gives 3.0 > 2.5. Otherwise both become BigDecimal, so a Long,
                // an Integer and a BigDecimal compare exactly, and 2.0 equals 2 regardless of
                // scale.
                if (l instanceof Double || l instanceof Float || r instanceof Double || r instanceof Float)
                {
                    return Double.compare(((Number)l).doubleValue(), ((Number)r).doubleValue());
                }
                return ((BigDecimal)TypeFactory.getInstance(BigDecimal.class, l))
                    .compareTo((BigDecimal)TypeFactory.getInstance(BigDecimal.class, r));
            }
            if (l instanceof Comparable)
            {
                try
                {
                    // A RuntimeException from the conversion or from compareTo falls back to
                    // comparing the texts.
                    Object rConv = l.getClass().isInstance(r) ? r : TypeFactory.getInstance(l.getClass(), r);
                    return ((Comparable)l).compareTo(rConv);
                }
                catch (RuntimeException e)
                {
                    // not of comparable types: compare the texts
                }
            }
            // Texts compare character by character, so "10" sorts before "9".
            return l.toString().compareTo(r.toString());
        }
    }
}
