package oracle.jbo.datasource;

import java.util.List;

/**
 * A row of data-source view criteria: a list of {@link ViewCriteriaItemImpl}, each joined to the
 * items before it by its conjunction. The row itself is joined to the elements before it in its
 * criteria by its own conjunction.
 */
public class ViewCriteriaRowImpl {

  /**
   * Kept exactly as set, with no change of case; a null stays null here.
   */
  private String mConjunction;
  /**
   * Holds the items with no type check on its elements.
   */
  private List mItem;

  public ViewCriteriaRowImpl() {
  }

  /**
   * @return "And" or "Or" (in any case); null is taken as "And".
   */
  public String getConjunction() {
    // Returns the stored string as is, so readers must apply the null-as-And rule themselves.
    return mConjunction;
  }

  public void setConjunction(String conjunction) {
    mConjunction = conjunction;
  }

  /**
   * @return the items ({@link ViewCriteriaItemImpl}), or null when there are none.
   */
  public List getItem() {
    return mItem;
  }

  public void setItem(List items) {
    mItem = items;
  }

}
