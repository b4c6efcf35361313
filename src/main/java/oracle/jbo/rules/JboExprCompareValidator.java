package oracle.jbo.rules;

import oracle.jbo.ExprEval;
import oracle.jbo.ExprValueSupplier;

public class JboExprCompareValidator
  extends oracle.jbo.rules.JboCompareValidator
  implements JboValidatorHints
{

  private String mExpression;
  private ExprEval mExprEval;
  private ExprValueSupplier mExpValSupplier;
  public JboExprCompareValidator() {
  }
  
  public JboExprCompareValidator( boolean inverse, String expr) {
    mbInverse = inverse;
    mExpression = expr;
  }

  

  protected void initialize(JboValidatorContext evObj) {
    super.initialize(evObj);
    // Built lazily on first initialize from whatever mExpression holds then.
    if (mExprEval == null) {//does this need to be synchronized in the case that JboValidators are used in client code?
      mExprEval = new ExprEval(mExpression, -1);
    }
  }

  public String getExpression() {
    return mExpression;
  }
  
  public Object getRhsValue() {
    return mExprEval.evaluate(mExpValSupplier);
  }

  public void setRhsValue(Object val) {
    mExpression = val.toString();
  }

  public boolean validateValueWithContext(JboValidatorContext evObj, Object value)
  {
    try {
      mExpValSupplier = createExprValueSupplier(evObj);
      // The expression supplier is only available while the value is compared
      return super.validateValue(value);
    } finally {
      // Clearing keeps the context from being held between calls, even when the comparison throws.
      mExpValSupplier = null; // Always clear it...
    }
  }
}
