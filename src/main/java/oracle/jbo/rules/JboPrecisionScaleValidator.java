package oracle.jbo.rules;

import java.math.BigDecimal;

import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * Checks that a value fits its column: a number has at most precision - scale digits before the
 * decimal point and at most scale digits after it (with no scale, -127, only the digits before
 * the point are checked, against the precision); a string or a byte array has at most precision
 * characters or bytes. Other values and null pass.
 */
public class JboPrecisionScaleValidator extends JboAbstractValidator
{
    /** The scale of a column that declares none. */
    static final int SCALE_NOT_SET = -127;

    private int mPrecision;
    private int mScale = SCALE_NOT_SET;

    public JboPrecisionScaleValidator()
    {
        setDefaultDescription("01305");
    }

    public void setPrecision(int precision)
    {
        mPrecision = precision;
    }

    public void setScale(int scale)
    {
        mScale = scale;
    }

    public boolean validateValue(Object value)
    {
        // A precision of 0 or less turns the check off.
        if (value == null || mPrecision <= 0)
        {
            return true;
        }
        Object data = (value instanceof DomainInterface) ? ((DomainInterface)value).getData() : value;
        if (data instanceof String)
        {
            return ((String)data).length() <= mPrecision;
        }
        if (data instanceof byte[])
        {
            return ((byte[])data).length <= mPrecision;
        }
        if (!(data instanceof Number))
        {
            return true;
        }
        BigDecimal num;
        try
        {
            num = (BigDecimal)TypeFactory.getInstance(BigDecimal.class, data);
        }
        catch (DataCreationException e)
        {
            // NaN or infinite
            return false;
        }
        // Trailing zeros are dropped so they don't count, e.g. 12.500 has 2 fraction digits.
        num = num.stripTrailingZeros();
        // For 123.45 the integer digits are 5 - 2 = 3 and the fraction digits are 2. 0.05 has
        // precision 1 and scale 2, which gives 0 integer digits. 1200 strips to 1.2E3, with
        // precision 2 and scale -3, which gives 5 integer digits.
        int intDigits = Math.max(num.precision() - num.scale(), 0);
        int fracDigits = Math.max(num.scale(), 0);
        // Any negative scale is treated like no scale.
        if (mScale == SCALE_NOT_SET || mScale < 0)
        {
            return intDigits <= mPrecision;
        }
        // With precision 5 and scale 2, 999.99 passes, while 1000 fails with 4 integer digits
        // against 3 allowed.
        return intDigits <= mPrecision - mScale && fracDigits <= mScale;
    }

    public String toString()
    {
        return "PrecisionScale(" + mPrecision + ", " + mScale + ")";
    }

    public void loadXMLContents(DefElement elem)
    {
        super.loadXMLContents(elem);
        mPrecision = elem.readInt("Precision");
        // A missing Scale keeps SCALE_NOT_SET.
        if (elem.readString("Scale") != null)
        {
            mScale = elem.readInt("Scale");
        }
    }

    public String getDefXMLElementTag()
    {
        return "PrecisionScaleValidationBean";
    }

    public void writeContents(DefWriter jos)
    {
        super.writeContents(jos);
        jos.writeInt("Precision", mPrecision);
        // An unset scale is not written, so it reads back unset.
        if (mScale != SCALE_NOT_SET)
        {
            jos.writeInt("Scale", mScale);
        }
    }
}
