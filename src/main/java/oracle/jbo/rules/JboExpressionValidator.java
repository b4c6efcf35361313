/*
 * Validates by evaluating a stored expression against values supplied by the context and
 * converting the result to a boolean; the value being validated is not passed to the expression,
 * and plain validateValue always returns true. The expression comes from the constructor, the
 * "Expression" property or the "TransientExpression" XML element, and is written back under that
 * element only when non-empty.
 */
package oracle.jbo.rules;

import java.util.HashMap;

import oracle.jbo.ExprEval;
import oracle.jbo.expr.JIParserNode;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

public class JboExpressionValidator
  extends JboAbstractValidator
{
  private String mExpression;
  private ExprEval mExprEval;

  public JboExpressionValidator()
  {
  }

  public JboExpressionValidator (boolean inverse, String expr)
  {
    mbInverse = inverse;
    mExpression = expr;
  }

  protected void initialize(JboValidatorContext evObj)
  {
    super.initialize(evObj);
    // Built once, so an expression set after the first initialize is not used.
    if (mExprEval == null) {
      mExprEval = new ExprEval(mExpression, -1);
    }
  }

  public String getExpression()
  {
    return mExpression;
  }

  public void setExpression(String expr)
  {
    mExpression = expr;
  }
  
  public boolean validateValue(Object value)
  {
    return true;
  }
  
  public boolean validateValueWithContext(JboValidatorContext evObj, Object value)
  {
    // A new value supplier is made from the context on each call; initialize must have run first
    // so that mExprEval exists.
    return JIParserNode.convertIntoBoolean(mExprEval.evaluate(createExprValueSupplier(evObj)));
  }

  public void validate(JboValidatorContext evObj)
  {
    super.validate(evObj);
  }

  public void initValidatorProperties(HashMap props)
  {
    super.initValidatorProperties(props);
    Object tmp = props.get("Expression");
    if ( tmp != null )
      setExpression((String)tmp);
  }

  public void loadXMLContents(DefElement de)
  {
    super.loadXMLContents(de);
    mExpression = de.readUserObjectTrim("TransientExpression");
  }

  public String getDefXMLElementTag()
  {
    return "ExpressionValidationBean";
  }

  public void writeContents(DefWriter jos)
  {
    super.writeContents(jos);
    if (mExpression != null && mExpression.length() > 0)
      jos.writeUserObject("TransientExpression",mExpression);
  }
  
}
