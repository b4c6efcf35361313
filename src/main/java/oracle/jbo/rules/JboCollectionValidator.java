package oracle.jbo.rules;

import oracle.jbo.ExprEval;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * Compares an aggregate (sum, avg, count, min or max) over a collection attribute against the
 * right hand side value, using the comparison operator type inherited from the compare validator.
 */
public class JboCollectionValidator extends JboCompareValidator {

  public static final int OPERATION_SUM = 0;
  public static final int OPERATION_AVG = 1;
  public static final int OPERATION_COUNT = 2;
  public static final int OPERATION_MIN = 3;
  public static final int OPERATION_MAX = 4;


  protected Object mSource;  

  protected String mAccessorName;
  protected String mCollAttrName;
  protected String mCompAttrName;
  
  /**
   * Indexed by the OPERATION_ constants, so the order here must match their values; the string is
   * used both as the method name in the generated expression and as the persisted "Operation"
   * value.
   */
  public static final String[] mOperations = { "sum",
                                               "avg",
                                               "count",
                                               "min",
                                               "max" };
                                                
  private String mLHSExprStr;
  private ExprEval mLHSExprEval;
    
  protected int mOperation = OPERATION_SUM;

  /**
   * Default constructor. Default operation is set to {@link #OPERATION_SUM}.
   */
  public JboCollectionValidator() {
    super();
    setDefaultDescription("01313");
  }

  /**
   * Creates a collection validator to compare with <code>rValue</code>
   * <code>inverse</code> sets the validator to be inverted.
   * <code>rValue</code> is the value of the right hand side expression
   * <code>operation</code> is one of the sum, avg, min, max or count operations.
   * 
   * @see #OPERATION_SUM
   * @see #OPERATION_AVG
   * @see #OPERATION_MIN
   * @see #OPERATION_MAX
   * @see #OPERATION_COUNT
   * 
   */
  public JboCollectionValidator(boolean inverse, int operType, Object rValue, int operation) {
    super(inverse, operType, rValue);
    setOperation(operation);
    setDefaultDescription("01313");
  }

  /**
   * Creates a collection validator of type <code>operType</code>
   * <code>inverse</code> sets the validator to be inverted.
   */
  public JboCollectionValidator(boolean inverse, int operType) {
    super(inverse, operType);
    setDefaultDescription("01313");
  }

  /**
   * Initializes the un-initialized properties, including the left hand side expression.
   * @param vobj
   */
  protected void initialize(JboValidatorContext vobj) {
    super.initialize(vobj);

    // The expression is built once and reused, so later changes to the accessor, attribute or
    // operation do not affect an already initialized validator.
    if (mLHSExprEval == null) {
      mLHSExprStr = computeLHSExpression();
      mLHSExprEval = new ExprEval(mLHSExprStr, -1);
    }
    
  }

  // computes the left hand side expression
  private String computeLHSExpression() {
    String expr;
    String attrName;
    // With no accessor, the aggregate runs over an unqualified row set of the source on the
    // validating attribute; otherwise it runs on the accessor over the collection attribute.
    if ( (mAccessorName == null || mAccessorName.equals("")) && 
                (getValidatingAttributeName() != null)) 
    {
      // use validating attribute name on the unqualified rowset of the source
      attrName = getValidatingAttributeName();
      expr = "source.createUnqualifiedRowSet()";
      
      
    } 
    else 
    {
      // use collection attribute name and accessor name
      attrName = mCollAttrName;
      expr = mAccessorName;
    }
    
    // For example, accessor "Emps", operation sum and attribute "Sal" give Emps.sum("Sal").
    expr += "."+getOperationStr()+"(\""+attrName+"\")";
    return expr;
  }

  /**
   * returns the operation of this validator.
   * 
   * @see #OPERATION_SUM
   * @see #OPERATION_AVG
   * @see #OPERATION_MIN
   * @see #OPERATION_MAX
   * @see #OPERATION_COUNT
   */
  public int getOperation() {
    return mOperation;
  }

  /**
   * Sets the operation of this validator <code>operInt</code> can be any of the following
   * operations, sum(SUM), minimum(MIN), maximum(MAX), average(AVG) and count(COUNT).
   * 
   * @see #OPERATION_SUM
   * @see #OPERATION_AVG
   * @see #OPERATION_MIN
   * @see #OPERATION_MAX
   * @see #OPERATION_COUNT
   */
  public void setOperation(int operInt) {
    mOperation = operInt;
  }

  /**
   * returns the text appeared as the left hand side of the comparison. For example, if the LHS
   * expression is "ViewLink1.sum(\"attr1\") then it returns that value when it renders to String.
   * 
   */
  public String getLHSExpression() {
    return mLHSExprStr;
  }

  /**
   * validates the <code>value</code> returns true when <code>value</code> is valid
   */
  public boolean validateValue(Object value) {
    
    // single value checks always pass; the comparison is done in
    // validateValueWithContext
    return true;
  }

  /**
   * Evaluates the collection expression and compares it with the right hand side value.
   * 
   * @return true if <code>value</code> is valid
   */
  public boolean validateValueWithContext(JboValidatorContext vobj,Object value) {
    // Null or empty values pass without evaluating the aggregate.
    if (value == null || value.toString().length() == 0) return true;

    mSource = vobj.getSource();
    Object lValue = mLHSExprEval.evaluate(createExprValueSupplier(vobj));
    Variant lVariant = getVariant(lValue);

    Object rValue = getRhsValue(mSource);

    // return false if either are null
    if ( (rValue == null) || (lValue == null)) return false;

    // check if the data types are the same
    if (rValue.getClass() != lValue.getClass()) {
      try {
        // convert the right hand side to the lhs type
        rValue = TypeFactory.getInstance(lValue.getClass(), rValue);
      }
      catch (DataCreationException e) {
        return false;
      }
    }
    
    // Any other code fails.
    switch (mOperationType) 
    {
    case EQUALTO:
      return lVariant.compareTo(getVariant(rValue)) == 0;
    case LESSTHAN:
      return lVariant.compareTo(getVariant(rValue)) < 0;
    case GREATERTHAN:
      return lVariant.compareTo(getVariant(rValue)) > 0;
    case LESSTHANEQUALTO:
      return lVariant.compareTo(getVariant(rValue)) <= 0;
    case GREATERTHANEQUALTO:
      return lVariant.compareTo(getVariant(rValue)) >= 0;
    }

    return false;
  }

  // populates all properties set through metadata
  public void loadXMLContents(DefElement elem) {
    super.loadXMLContents(elem);
    String operationStr = elem.readString("Operation");
    // An unknown or absent operation name falls back to sum.
    mOperation = parseOperationStr(operationStr);
    mAccessorName = elem.readString("Accessor");
    
    
    mCollAttrName = elem.readString("CollAttribute");
  }

  private int parseOperationStr(String oper) {
    for (int i = 0; i < mOperations.length; i++)
      if (mOperations[i].equals(oper)) return i;

    return OPERATION_SUM;
  }

  private String getOperationStr() {
    // An operation outside 0 to 4 makes this lookup throw ArrayIndexOutOfBoundsException.
    return mOperations[getOperation()];
  }

  // returns the xml element tag of this validator
  public String getDefXMLElementTag() {
    return "CollectionValidationBean";
  }

  // writes the properties of this validator
  public void writeContents(DefWriter jos) {
    super.writeContents(jos);
    jos.writeString("Accessor", mAccessorName);
    // The collection attribute name is read back as "CollAttribute".
    jos.writeString("CollAttribute", mCollAttrName);
    jos.writeString("Operation", getOperationStr());
  }

}
