package oracle.jbo.datasource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import oracle.jbo.AttributeList;
import oracle.jbo.JboException;
import oracle.jbo.common.types.ViewCriteria;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.server.ViewDefImpl;
import oracle.jbo.server.ViewObjectImpl;

/**
 * A data source that serves the rows of a list held in memory: a view definition with
 * &lt;DataSource ClassName="oracle.jbo.datasource.ListDataSource"/&gt; gets the rows set for its
 * full name through {@link #setRows}, as they are when the view executes. The rows that meet the
 * view's filter are served, all at once; the query text and bind values of the view are not used.
 */
public class ListDataSource implements ViewDataSource {

  /** The rows (List of AttributeList) by view definition full name. */
  private static final HashMap sRows = new HashMap();

  private String mViewDefName;

  public ListDataSource() {
  }

  /**
   * Sets the rows served to the views of a definition.
   *
   * @param viewDefFullName the full name of the view definition.
   * @param rows            the rows, each an AttributeList whose values are found by view
   *                        attribute name (an oracle.jbo.NameValuePairs, for one); null for none.
   */
  public static void setRows(String viewDefFullName, List rows) {
    // Same lock as retrieveData, so a reader sees either the old list or the new one.
    synchronized (sRows) {
      if (rows == null) {
        sRows.remove(viewDefFullName);
      } else {
        // The list is kept as passed, not copied, so later changes to it show in later executions.
        sRows.put(viewDefFullName, rows);
      }
    }
  }

  /**
   * The full name is the same key setRows takes. Until this runs the name is null, and only rows
   * set under a null name are found.
   */
  public void setViewInfo(ViewDefImpl viewDef, ViewObjectImpl vo) {
    mViewDefName = viewDef.getFullName();
  }

  /**
   * @return the rows of the list that meet the criteria's filter, in list order.
   */
  public List retrieveData(FindCriteriaImpl criteria) {
    List rows;
    synchronized (sRows) {
      // The copy is taken under the lock so filtering runs outside it, and the caller may change
      // the result without touching the stored list. An unknown name gives an empty list, not
      // null.
      List list = (List)sRows.get(mViewDefName);
      rows = (list == null) ? new ArrayList() : new ArrayList(list);
    }
    // A null criteria or filter serves every row. A filter that is not a ViewCriteriaImpl makes
    // matches throw.
    ViewCriteria filter = (criteria == null) ? null : criteria.getFilter();
    if (filter == null) {
      return rows;
    }
    ArrayList result = new ArrayList();
    for (int i = 0; i < rows.size(); i++) {
      AttributeList row = (AttributeList)rows.get(i);
      if (matches(filter, row)) {
        result.add(row);
      }
    }
    return result;
  }

  public long estimateCount(FindCriteriaImpl criteria) {
    return retrieveData(criteria).size();
  }

  /**
   * @param elem criteria, a criteria row or a criteria item.
   */
  private static boolean matches(Object elem, AttributeList row) {
    // Group elements come before nested criteria, as ViewCriteriaImpl documents.
    if (elem instanceof ViewCriteriaImpl) {
      ViewCriteriaImpl vc = (ViewCriteriaImpl)elem;
      ArrayList elements = new ArrayList();
      if (vc.getGroup() != null) {
        elements.addAll(vc.getGroup());
      }
      if (vc.getNested() != null) {
        elements.addAll(vc.getNested());
      }
      return matchesAll(elements, row);
    }
    if (elem instanceof ViewCriteriaRowImpl) {
      List items = ((ViewCriteriaRowImpl)elem).getItem();
      // A row with no items holds for every row.
      return matchesAll((items == null) ? new ArrayList() : items, row);
    }
    if (elem instanceof ViewCriteriaItemImpl) {
      return matchesItem((ViewCriteriaItemImpl)elem, row);
    }
    // Null and unknown element types throw rather than match.
    throw new JboException("Unsupported view criteria element: " + ((elem == null) ? null : elem.getClass().getName()));
  }

  /**
   * Joins the elements left to right, each to the ones before it by its conjunction; no elements
   * hold for every row.
   */
  private static boolean matchesAll(List elements, AttributeList row) {
    boolean result = true;
    for (int i = 0; i < elements.size(); i++) {
      Object elem = elements.get(i);
      boolean match = matches(elem, row);
      // The first element's conjunction is ignored. There is no precedence: A, B(Or), C(And) gives
      // (A || B) && C. A null conjunction counts as And.
      if (i == 0) {
        result = match;
      } else if ("Or".equalsIgnoreCase(getConjunction(elem))) {
        result = result || match;
      } else {
        result = result && match;
      }
    }
    return result;
  }

  private static String getConjunction(Object elem) {
    if (elem instanceof ViewCriteriaImpl) {
      return ((ViewCriteriaImpl)elem).getConjunction();
    }
    if (elem instanceof ViewCriteriaRowImpl) {
      return ((ViewCriteriaRowImpl)elem).getConjunction();
    }
    // Reached only for items, as matches has already thrown for other types.
    return ((ViewCriteriaItemImpl)elem).getConjunction();
  }

  private static boolean matchesItem(ViewCriteriaItemImpl item, AttributeList row) {
    // An attribute the row lacks counts as a null value.
    int index = row.getAttributeIndexOf(item.getAttribute());
    Object value = (index < 0) ? null : row.getAttribute(index);
    String oper = item.getOperator();
    List operands = item.getValue();
    if ("isNull".equals(oper)) {
      return value == null;
    }
    if ("isNotNull".equals(oper)) {
      return value != null;
    }
    // A null value fails every remaining operator, the negated ones too (notEquals, notIn,
    // notLike, notBetween).
    if (value == null) {
      return false;
    }
    // Comparisons with a missing or null operand never match.
    Object first = (operands == null || operands.isEmpty()) ? null : operands.get(0);
    if ("equals".equals(oper)) {
      return first != null && compare(value, first) == 0;
    }
    if ("notEquals".equals(oper)) {
      return first != null && compare(value, first) != 0;
    }
    if ("greaterThan".equals(oper)) {
      return first != null && compare(value, first) > 0;
    }
    if ("lessThan".equals(oper)) {
      return first != null && compare(value, first) < 0;
    }
    if ("greaterThanEquals".equals(oper)) {
      return first != null && compare(value, first) >= 0;
    }
    if ("lessThanEquals".equals(oper)) {
      return first != null && compare(value, first) <= 0;
    }
    if ("like".equals(oper) || "notLike".equals(oper)) {
      if (first == null) {
        return false;
      }
      boolean like = likePattern(first.toString()).matcher(value.toString()).matches();
      return "like".equals(oper) ? like : !like;
    }
    if ("in".equals(oper) || "notIn".equals(oper)) {
      boolean in = false;
      // Null operands are skipped. With no operands, in is false and notIn true.
      for (int i = 0; operands != null && i < operands.size() && !in; i++) {
        in = operands.get(i) != null && compare(value, operands.get(i)) == 0;
      }
      return "in".equals(oper) ? in : !in;
    }
    if ("between".equals(oper) || "notBetween".equals(oper)) {
      // With fewer than two bounds, or a null bound, both between and notBetween fail. Bounds are
      // not reordered, so between 5 and 1 matches nothing.
      if (operands == null || operands.size() < 2 || operands.get(0) == null || operands.get(1) == null) {
        return false;
      }
      boolean between = compare(value, operands.get(0)) >= 0 && compare(value, operands.get(1)) <= 0;
      return "between".equals(oper) ? between : !between;
    }
    // A null operator also ends here.
    throw new JboException("Unsupported view criteria operator: " + oper);
  }

  /**
   * A number compares by value, also with text that holds a number; other values compare in the
   * type of the row's value (the operand is converted to it) when that type is comparable, and as
   * text otherwise.
   */
  private static int compare(Object value, Object operand) {
    // BigDecimal.compareTo ignores scale, so 1.0 equals 1, and text "10" against 9 compares as 10
    // > 9. If either side does not read as a number, the comparison falls through.
    if (value instanceof Number || operand instanceof Number) {
      BigDecimal num = toBigDecimal(value);
      BigDecimal numOperand = toBigDecimal(operand);
      if (num != null && numOperand != null) {
        return num.compareTo(numOperand);
      }
    }
    if (value instanceof Comparable) {
      Object converted = operand;
      // An operand that does not convert to the value's type falls back to comparing text.
      if (operand.getClass() != value.getClass()) {
        try {
          converted = TypeFactory.getInstance(value.getClass(), operand);
        } catch (JboException e) {
          converted = null;
        }
      }
      if (converted != null && value.getClass().isInstance(converted)) {
        return ((Comparable)value).compareTo(converted);
      }
    }
    // Text compares by character code and case: "10" sorts before "9".
    return value.toString().compareTo(operand.toString());
  }

  /**
   * @return the number a value holds (a Number, or text that reads as a number), else null.
   */
  private static BigDecimal toBigDecimal(Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal)value;
    }
    if (value instanceof BigInteger) {
      return new BigDecimal((BigInteger)value);
    }
    // A Float is widened first: 0.1f becomes 0.10000000149011612, which does not equal 0.1.
    if (value instanceof Double || value instanceof Float) {
      return BigDecimal.valueOf(((Number)value).doubleValue());
    }
    if (value instanceof Number || value instanceof String) {
      try {
        // Trimmed, so " 42 " reads as 42.
        return new BigDecimal(value.toString().trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * @return the pattern of a LIKE operand: % matches any text, _ one character.
   */
  private static Pattern likePattern(String like) {
    StringBuffer regex = new StringBuffer();
    for (int i = 0; i < like.length(); i++) {
      char c = like.charAt(i);
      if (c == '%') {
        regex.append(".*");
      } else if (c == '_') {
        regex.append('.');
      } else {
        // Quoting makes regex characters such as . and * match only themselves. matches() needs
        // the whole value, with case: "A%" matches "Abc" but not "xAbc".
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    // DOTALL lets % span line breaks.
    return Pattern.compile(regex.toString(), Pattern.DOTALL);
  }

}
