/*
 * Checks a value against a collection whose right-hand side is computed by evaluating a stored
 * expression. The evaluator is created once, on the first initialize, and validateValueWithContext
 * sets a value supplier from the context only while the parent check runs, so getRhsValue has a
 * supplier only inside that window.
 */
package oracle.jbo.rules;

import oracle.jbo.ExprEval;
import oracle.jbo.ExprValueSupplier;

public class JboExprCollectionValidator
  extends JboCollectionValidator
  implements JboValidatorHints
{
    private String mExpression;
    private ExprEval mExprEval;
    private ExprValueSupplier mExpValSupplier;
    
  protected void initialize(JboValidatorContext evObj)
  {
    super.initialize(evObj);
    if (mExprEval == null) {
      mExprEval = new ExprEval(mExpression, -1);
    }
  }

  public String getExpression()
  {
    return mExpression;
  }

  public Object getRhsValue()
  {
    return mExprEval.evaluate(mExpValSupplier);
  }

  public void setRhsValue(Object val)
  {
    // The expression is the value's text; once the evaluator exists it is not rebuilt, so later
    // changes are not seen.
    mExpression = val.toString();
  }

  
  public boolean validateValueWithContext(JboValidatorContext evObj, Object value)
  {
    try {
      mExpValSupplier = createExprValueSupplier(evObj);
      return super.validateValueWithContext(evObj, value);
    } finally {
      mExpValSupplier = null; // Always clear it...
    }
  }
}
