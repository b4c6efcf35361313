package oracle.jbo.server;

import oracle.jbo.Row;

/**
 * Iterator of an EntityRowSetImpl. It moves over the view rows of the row set like any view row
 * set iterator, but the rows it hands out (current row, navigation results, rows in range and
 * the rows of its events) are the entities behind those view rows.
 */
public class EntityRowSetIteratorImpl extends ViewRowSetIteratorImpl
{
  public EntityRowSetIteratorImpl(EntityRowSetImpl rowset, String name, boolean isDefaultRSI)
  {
    super(rowset, name, isDefaultRSI);
  }

  /**
   * The entity shown for a view row: the first entity of the row.
   */
  Row getTheRow(Row row)
  {
    if (row instanceof ViewRowImpl)
    {
      EntityImpl entity = ((ViewRowImpl)row).getEntity(0);
      // A view row without a first entity is handed out as it is, so callers may still receive
      // view rows.
      return entity != null ? entity : row;
    }
    return row;
  }

  public Row getCurrentRow()
  {
    return getTheRow(super.getCurrentRow());
  }

  public Row getRowAtRangeIndex(int index)
  {
    return getTheRow(super.getRowAtRangeIndex(index));
  }

  public Row[] getAllRowsInRange()
  {
    Row[] rows = super.getAllRowsInRange();
    if (rows != null)
    {
      for (int i = 0; i < rows.length; i++)
      {
        // The array returned by super is changed in place and returned.
        rows[i] = getTheRow(rows[i]);
      }
    }
    return rows;
  }

  public boolean setCurrentRow(Row row)
  {
    // An entity that no fetched row holds becomes null before it reaches super.
    return super.setCurrentRow(getViewRow(row));
  }

  public int getRangeIndexOf(Row row)
  {
    return super.getRangeIndexOf(getViewRow(row));
  }

  /**
   * Returns the view row of this iterator's row set that holds the given entity, or the row
   * itself when it is not an entity; null when no fetched row holds the entity.
   */
  public Row getViewRow(Row row)
  {
    if (!(row instanceof EntityImpl))
    {
      return row;
    }
    QueryCollection qc = getRowSetImpl().getQueryCollection();
    // Null when the row set has no query collection yet.
    return qc != null ? findViewRow(qc, (EntityImpl)row) : null;
  }

  /**
   * Finds the view row of qc whose first entity is entity: first through the row cache of the
   * collection, then by scanning the rows fetched so far.
   */
  static ViewRowImpl findViewRow(QueryCollection qc, EntityImpl entity)
  {
    // The cached rows are checked again: only a view row whose first entity is this very entity
    // counts.
    Row[] rows = qc.getRows(entity);
    if (rows != null)
    {
      for (int i = 0; i < rows.length; i++)
      {
        if (rows[i] instanceof ViewRowImpl && ((ViewRowImpl)rows[i]).getEntity(0) == entity)
        {
          return (ViewRowImpl)rows[i];
        }
      }
    }
    // Fallback scan over the rows fetched so far, one pass per lookup.
    int count = qc.getFetchedRowCount();
    for (int i = 0; i < count; i++)
    {
      Object obj = qc.get(i);
      if (obj instanceof ViewRowImpl && ((ViewRowImpl)obj).getEntity(0) == entity)
      {
        return (ViewRowImpl)obj;
      }
    }
    return null;
  }
}
