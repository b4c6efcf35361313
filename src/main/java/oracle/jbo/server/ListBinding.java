package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Map;

import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.StructureDef;
import oracle.jbo.common.ListBindingDef;

/**
 * A list binding of one row: the attributes of the row named by its definition (the driving
 * attributes) take their values from a row of a list (the iterator of a view accessor). When the
 * driving values change, the list row whose list attributes hold those values is looked up; it
 * becomes the list's current row and the derived attributes of the row are copied from it.
 */
public class ListBinding
{
  private final ListBindingDef mDef;
  /**
   * Null when the binding has no list; filterList then returns without looking up or copying
   * anything.
   */
  private final RowSetIterator mListRSI;

  /**
   * @param def the definition of the binding.
   * @param structureDef the attributes of the rows bound (an entity cache or a view object);
   *        the bound attributes are read from the rows themselves.
   * @param listRSI the iterator of the list rows.
   */
  public ListBinding(ListBindingDef def, StructureDef structureDef, RowSetIterator listRSI)
  {
    mDef = def;
    mListRSI = listRSI;
  }

  public ListBindingDef getDef()
  {
    return mDef;
  }

  public RowSetIterator getListRSI()
  {
    return mListRSI;
  }

  /**
   * The values of the driving attributes of row, in the order of the definition's attribute
   * names.
   */
  public Object[] getDrivingValues(RowImpl row)
  {
    return getDrivingValues(row, null);
  }

  /**
   * As getDrivingValues(row), with the values in attrNameValues (by attribute name) taking the
   * place of the row's.
   */
  public Object[] getDrivingValues(RowImpl row, Map attrNameValues)
  {
    String[] names = mDef.getAttrNames();
    Object[] values = new Object[names.length];
    for (int i = 0; i < names.length; i++)
    {
      // containsKey rather than a null check from get, so a null in attrNameValues also takes the
      // place of the row's value.
      if (attrNameValues != null && attrNameValues.containsKey(names[i]))
      {
        values[i] = attrNameValues.get(names[i]);
      }
      else
      {
        values[i] = row.getAttribute(names[i]);
      }
    }
    return values;
  }

  /**
   * Filters the list by filterValues (list attribute name to value). With one matching list row,
   * that row becomes the current row of the list and the derived attributes of row take its
   * values. With no match or several, and handleMismatch, the row is told through
   * handleListBindingMismatch.
   *
   * @param oldDriverValues the driving values before the change, passed on to the row on a
   *        mismatch.
   * @param boundVariables the bind variables of the list's accessor, already applied to the list.
   */
  public void filterList(Map filterValues, RowImpl row, Map oldDriverValues, ArrayList boundVariables,
                         boolean handleMismatch)
  {
    filterList(filterValues, row, oldDriverValues, boundVariables, null, handleMismatch);
  }

  /**
   * As filterList above; attrNameValues (by attribute name) stand in for the row's values of
   * those attributes, and the derived attributes that it names are left to the caller.
   */
  public void filterList(Map filterValues, RowImpl row, Map oldDriverValues, ArrayList boundVariables,
                         Map attrNameValues, boolean handleMismatch)
  {
    if (mListRSI == null)
    {
      return;
    }
    Row match = null;
    int matches = 0;
    RowSet rs = mListRSI.getRowSet();
    // The list is scanned through a separate iterator, so the list's own current row moves only
    // onto a single match and never while scanning.
    RowSetIterator iter = rs.createRowSetIterator(null);
    try
    {
      iter.reset();
      // The scan stops at a second match, since two are enough to show the match is not unique and
      // the count is only compared with 1.
      while (iter.hasNext() && matches < 2)
      {
        Row listRow = iter.next();
        if (qualifies(listRow, filterValues))
        {
          match = listRow;
          matches++;
        }
      }
    }
    finally
    {
      // Closed even when reading a list row throws, so no scanning iterator is left open on the
      // row set.
      iter.closeRowSetIterator();
    }

    if (matches == 1)
    {
      // Only these two kinds of iterator get a new current row; with any other kind the derived
      // values are still copied.
      if (mListRSI instanceof ViewRowSetIteratorImpl)
      {
        ((ViewRowSetIteratorImpl)mListRSI).setCurrentRow(match);
      }
      else if (mListRSI instanceof ViewRowSetImpl)
      {
        ((ViewRowSetImpl)mListRSI).setCurrentRow(match);
      }
      copyDerivedValues(match, row, attrNameValues);
    }
    else if (handleMismatch)
    {
      // Without old driving values the filter values go to the row in their place. The row set
      // goes only when several rows matched; with no match the row gets null.
      row.handleListBindingMismatch(this, oldDriverValues != null ? oldDriverValues : filterValues,
                                    matches > 1 ? (oracle.jbo.RowIterator)rs : null);
    }
  }

  private static boolean qualifies(Row listRow, Map filterValues)
  {
    java.util.Iterator iter = filterValues.entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry entry = (Map.Entry)iter.next();
      Object val = entry.getValue();
      Object listVal = listRow.getAttribute((String)entry.getKey());
      // A null driving value matches only a null list value, and a non-null driving value never
      // matches a null list value.
      if (val == null ? listVal != null : (listVal == null || !sameValue(val, listVal)))
      {
        return false;
      }
    }
    return true;
  }

  private static boolean sameValue(Object val, Object listVal)
  {
    if (val.equals(listVal))
    {
      return true;
    }
    // Values of different types (a String driving value against a number) compare by text.
    return val.toString().equals(listVal.toString());
  }

  /**
   * Copies into row the derived attributes of the definition from the list row: each from the
   * list attribute of the same name, else from the list display attribute in the same position.
   */
  private void copyDerivedValues(Row listRow, RowImpl row, Map attrNameValues)
  {
    String[] derived = mDef.getDerivedAttrNames();
    String[] display = mDef.getListDisplayAttrNames();
    for (int i = 0; i < derived.length; i++)
    {
      if (attrNameValues != null && attrNameValues.containsKey(derived[i]))
      {
        continue;
      }
      String listAttr = derived[i];
      // The list row has no attribute of that name, so the display attribute at the same position
      // is used, if there is one. For example, derived[1] is read from display[1].
      if (listRow.getAttributeIndexOf(listAttr) < 0)
      {
        listAttr = (i < display.length) ? display[i] : null;
      }
      // If neither name exists in the list row, the derived attribute of the row is left
      // unchanged.
      if (listAttr != null && listRow.getAttributeIndexOf(listAttr) >= 0)
      {
        row.setAttribute(derived[i], listRow.getAttribute(listAttr));
      }
    }
  }
}
