package oracle.jbo.datasource;

import java.util.List;

/**
 * A condition of data-source view criteria on one attribute: the attribute's name, an operator
 * and the operand values. The operators are:
 * <ul>
 * <li>equals, notEquals, greaterThan, lessThan, greaterThanEquals, lessThanEquals: one value;</li>
 * <li>like, notLike: one pattern in which % matches any text and _ one character;</li>
 * <li>in, notIn: any number of values;</li>
 * <li>between, notBetween: two values, the bounds included;</li>
 * <li>isNull, isNotNull: no value.</li>
 * </ul>
 * A null attribute value meets none of the conditions but isNull and isNotNull.
 */
public class ViewCriteriaItemImpl {

  /**
   * Null counts as And. The first item's conjunction is ignored.
   */
  private String mConjunction;
  private String mAttribute;
  private String mOperator;
  private List mValue;

  public ViewCriteriaItemImpl() {
  }

  /**
   * @return "And" or "Or" (in any case) joining this item to the items before it; null is taken
   *         as "And".
   */
  public String getConjunction() {
    return mConjunction;
  }

  public void setConjunction(String conjunction) {
    mConjunction = conjunction;
  }

  /**
   * @return the name of the view attribute.
   */
  public String getAttribute() {
    return mAttribute;
  }

  public void setAttribute(String attrName) {
    mAttribute = attrName;
  }

  /**
   * One of the names in the class comment. Any other, or null, makes ListDataSource throw
   * JboException.
   */
  public String getOperator() {
    return mOperator;
  }

  public void setOperator(String operator) {
    mOperator = operator;
  }

  /**
   * @return the operand values, or null when the operator takes none.
   */
  public List getValue() {
    // The comparison and like operators read only the first value. In in and notIn, null values
    // are skipped.
    return mValue;
  }

  public void setValue(List values) {
    mValue = values;
  }

}
