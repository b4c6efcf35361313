package oracle.jbo.datasource;

import java.util.ArrayList;
import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.StructureDef;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.types.ViewCriteria;
import oracle.jbo.domain.TypeFactory;

/**
 * View criteria as a data source receives them: a group of elements, each a
 * {@link ViewCriteriaRowImpl} or a nested criteria, followed by the nested criteria added with
 * {@link #addToNested}. The criteria hold for a row when their elements, taken in that order and
 * each joined to the ones before it by its own conjunction ("And" or "Or", left to right), hold;
 * criteria with no elements hold for every row.
 */
public class ViewCriteriaImpl implements ViewCriteria {

  /**
   * Two-character operators come first so ">=5" is not read as ">" with "=5". This array and the
   * next are parallel by index; "<>" and "!=" both give notEquals.
   */
  private static final String[] COMPARISONS = { "<>", "!=", ">=", "<=", "=", ">", "<" };
  private static final String[] COMPARISON_OPERATORS =
    { "notEquals", "notEquals", "greaterThanEquals", "lessThanEquals", "equals", "greaterThan", "lessThan" };

  private String mConjunction;
  private List mGroup;
  private List mNested;

  public ViewCriteriaImpl() {
  }

  /**
   * @return "And" or "Or" (in any case) joining these criteria to the elements before them; null
   *         is taken as "And".
   */
  public String getConjunction() {
    return mConjunction;
  }

  public void setConjunction(String conjunction) {
    mConjunction = conjunction;
  }

  /**
   * @return the elements: {@link ViewCriteriaRowImpl} and nested criteria; null when there are
   *         none.
   */
  public List getGroup() {
    return mGroup;
  }

  public void setGroup(List group) {
    mGroup = group;
  }

  /**
   * Adds criteria to the elements; null adds nothing.
   */
  public void addToGroup(ViewCriteria vc) {
    if (vc == null) {
      return;
    }
    if (mGroup == null) {
      mGroup = new ArrayList();
    }
    mGroup.add(vc);
  }

  /**
   * @return the nested criteria, taken after the elements of the group; null when there are none.
   */
  public List getNested() {
    return mNested;
  }

  /**
   * Adds nested criteria; null adds nothing.
   */
  public void addToNested(ViewCriteriaImpl vc) {
    if (vc == null) {
      return;
    }
    if (mNested == null) {
      mNested = new ArrayList();
    }
    mNested.add(vc);
  }

  /**
   * Turns view criteria of a view object (query by example) into data-source criteria. Each
   * criteria row becomes a {@link ViewCriteriaRowImpl} joined to the others by "Or", and nested
   * criteria are converted in the same way; the criteria of one row are items joined by "And".
   * A criterion is read as the SQL where clause reads it: a comparison operator (=, &lt;&gt;,
   * !=, &gt;, &lt;, &gt;=, &lt;=) then a value; LIKE, IN (..), BETWEEN .. AND .., each also after
   * NOT; IS NULL, IS NOT NULL; or a plain value, compared for equality, or as a LIKE pattern when
   * it holds % and the attribute is a character one (or the criteria have no structure to tell). A value may be quoted ('..', with '' for a quote) or name a
   * bind variable of the criteria (:Name); values are converted to the attribute's Java type.
   * Criteria on attributes that the criteria's structure does not have are left out.
   *
   * @return the converted criteria, or null for null.
   */
  public static ViewCriteriaImpl convert(oracle.jbo.ViewCriteria vc) {
    if (vc == null) {
      return null;
    }
    ViewCriteriaImpl result = new ViewCriteriaImpl();
    result.setConjunction("And");
    ArrayList group = new ArrayList();
    for (int i = 0; i < vc.size(); i++) {
      Object elem = vc.get(i);
      // Nested criteria go into the group, not mNested. Each is joined by Or like a criteria row.
      if (elem instanceof oracle.jbo.ViewCriteria) {
        ViewCriteriaImpl nested = convert((oracle.jbo.ViewCriteria)elem);
        nested.setConjunction("Or");
        group.add(nested);
      } else if (elem instanceof ViewCriteriaRow) {
        ViewCriteriaRowImpl row = convertRow(vc, (ViewCriteriaRow)elem);
        // A row with no items would hold for every row, and joined by Or it would make the whole
        // criteria hold, so it is dropped.
        if (row != null) {
          row.setConjunction("Or");
          group.add(row);
        }
      }
    }
    // With no usable rows the group is empty and every row matches.
    result.setGroup(group);
    return result;
  }

  /**
   * @return the row's criteria as items, or null when it gives none.
   */
  private static ViewCriteriaRowImpl convertRow(oracle.jbo.ViewCriteria vc, ViewCriteriaRow row) {
    String[] names = row.getAttributeNames();
    Object[] values = row.getAttributeValues();
    StructureDef def = vc.getStructureDef();
    ArrayList items = new ArrayList();
    for (int j = 0; names != null && j < names.length; j++) {
      // Names beyond the values count as null. Null and blank values give no item.
      Object value = (values != null && j < values.length) ? values[j] : null;
      if (value == null || value.toString().trim().length() == 0) {
        continue;
      }
      AttributeDef ad = null;
      // Without a structure the attribute is not checked and operands stay text.
      if (def != null) {
        ad = findAttributeDef(def, names[j]);
        if (ad == null) {
          continue;
        }
      }
      ViewCriteriaItemImpl item = new ViewCriteriaItemImpl();
      item.setConjunction("And");
      item.setAttribute(names[j]);
      if (value instanceof String) {
        // Non-text values bypass parsing and compare for equality as they are.
        parseCriterion(vc, ad, ((String)value).trim(), item);
      } else {
        item.setOperator("equals");
        ArrayList operand = new ArrayList();
        operand.add(value);
        item.setValue(operand);
      }
      items.add(item);
    }
    if (items.isEmpty()) {
      return null;
    }
    ViewCriteriaRowImpl result = new ViewCriteriaRowImpl();
    result.setItem(items);
    return result;
  }

  private static AttributeDef findAttributeDef(StructureDef def, String name) {
    try {
      return def.findAttributeDef(name);
    } catch (JboException e) {
      return null;
    }
  }

  private static void parseCriterion(oracle.jbo.ViewCriteria vc, AttributeDef ad, String text,
                                     ViewCriteriaItemImpl item) {
    ArrayList operands = new ArrayList();
    // Keywords match in any case. "IS NULL" must match exactly after trimming; "IS  NULL" falls
    // through to a plain value.
    String upper = text.toUpperCase();
    if (upper.equals("IS NULL")) {
      item.setOperator("isNull");
      item.setValue(null);
      return;
    }
    if (upper.equals("IS NOT NULL")) {
      item.setOperator("isNotNull");
      item.setValue(null);
      return;
    }

    boolean not = false;
    String rest = text;
    // NOT must be followed by a space: "NOT LIKE 'A%'".
    if (upper.startsWith("NOT ")) {
      not = true;
      rest = text.substring(4).trim();
      upper = rest.toUpperCase();
    }
    if (upper.startsWith("LIKE ")) {
      item.setOperator(not ? "notLike" : "like");
      // The pattern keeps its text, so it is not converted to the attribute's type.
      operands.add(toValue(vc, null, rest.substring(5).trim()));
      item.setValue(operands);
      return;
    }
    if (upper.startsWith("IN ") || upper.startsWith("IN(")) {
      // "IN (1, 2)" gives "1, 2". Parentheses are stripped only as a pair, and commas inside
      // quotes do not split: "IN ('a,b', 'c')" gives two values.
      String list = rest.substring(2).trim();
      if (list.startsWith("(") && list.endsWith(")")) {
        list = list.substring(1, list.length() - 1);
      }
      List parts = split(list, ",");
      for (int i = 0; i < parts.size(); i++) {
        operands.add(toValue(vc, ad, ((String)parts.get(i)).trim()));
      }
      item.setOperator(not ? "notIn" : "in");
      item.setValue(operands);
      return;
    }
    if (upper.startsWith("BETWEEN ")) {
      // The separator is " AND " with spaces, in any case: "BETWEEN 1 AND 5" gives 1 and 5. Any
      // other part count throws.
      List bounds = split(rest.substring(8).trim(), " AND ");
      if (bounds.size() != 2) {
        throw new JboException("Invalid view criteria value for " + item.getAttribute() + ": " + text);
      }
      operands.add(toValue(vc, ad, ((String)bounds.get(0)).trim()));
      operands.add(toValue(vc, ad, ((String)bounds.get(1)).trim()));
      item.setOperator(not ? "notBetween" : "between");
      item.setValue(operands);
      return;
    }
    // NOT is only valid before LIKE, IN or BETWEEN.
    if (not) {
      throw new JboException("Invalid view criteria value for " + item.getAttribute() + ": " + text);
    }

    for (int i = 0; i < COMPARISONS.length; i++) {
      if (text.startsWith(COMPARISONS[i])) {
        item.setOperator(COMPARISON_OPERATORS[i]);
        operands.add(toValue(vc, ad, text.substring(COMPARISONS[i].length()).trim()));
        item.setValue(operands);
        return;
      }
    }
    // A % in a plain value means LIKE only for character attributes. Otherwise the value is
    // converted and compared for equality.
    if ((ad == null || JboTypeMap.isCharType(ad.getSQLType())) && text.indexOf('%') >= 0) {
      item.setOperator("like");
      operands.add(toValue(vc, null, text));
    } else {
      item.setOperator("equals");
      operands.add(toValue(vc, ad, text));
    }
    item.setValue(operands);
  }

  /**
   * Splits the text at each separator (matched in any case) that is not inside quotes.
   */
  private static List split(String text, String separator) {
    ArrayList parts = new ArrayList();
    String upperSep = separator.toUpperCase();
    boolean quoted = false;
    int start = 0;
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      // A doubled quote toggles twice, so '' inside a quoted value leaves it quoted.
      if (c == '\'') {
        quoted = !quoted;
      } else if (!quoted && text.regionMatches(true, i, upperSep, 0, upperSep.length())) {
        parts.add(text.substring(start, i));
        i += upperSep.length();
        start = i;
        continue;
      }
      i++;
    }
    // The last part is always added, so empty text gives one empty part.
    parts.add(text.substring(start));
    return parts;
  }

  /**
   * @param ad the attribute whose Java type the value is converted to, or null to keep the text.
   * @return the value of an operand: a bind variable's value, the text of a quoted string, or the
   *         text converted to the attribute's Java type (the text itself when it does not convert).
   */
  private static Object toValue(oracle.jbo.ViewCriteria vc, AttributeDef ad, String text) {
    // A bare ":" or an unknown variable stays as text. A variable's value is returned unconverted.
    if (text.startsWith(":") && text.length() > 1) {
      VariableValueManager vars = vc.ensureVariableManager();
      Variable var = (vars == null) ? null : vars.lookupVariable(text.substring(1));
      if (var != null) {
        return vars.getVariableValue(var);
      }
    }
    String value = text;
    // "'O''Brien'" gives O'Brien. A lone "'" is not stripped.
    if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
      value = value.substring(1, value.length() - 1).replace("''", "'");
    }
    if (ad == null || ad.getJavaType() == null) {
      return value;
    }
    try {
      // Text that does not convert is kept, and compare then tries its own conversion.
      return TypeFactory.getInstance(ad.getJavaType(), value);
    } catch (JboException e) {
      return value;
    }
  }

}
