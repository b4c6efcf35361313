package oracle.jbo.server;

/**
 * A row set of entity rows: the result of an association accessor of an entity (or of an
 * unqualified entity query). It is a view row set over the accessor view object, whose iterators
 * (EntityRowSetIteratorImpl) hand out the entity behind each view row instead of the view row.
 */
public class EntityRowSetImpl extends ViewRowSetImpl
{
  private final AssociationDefImpl mAccessorDef;

  /**
   * @param vo the view object whose rows hold the entities (an accessor view object).
   * @param assocDef the accessor this row set is the result of, or null.
   * @param params the bind values of the association clause, as given by
   *        AssociationDefImpl.getParamValues, or null for none.
   */
  public EntityRowSetImpl(ViewObjectImpl vo, AssociationDefImpl assocDef, Object[] params)
  {
    super(vo, null, null, false, true);
    mAccessorDef = assocDef;
    setRangeSize(-1);
    if (params != null)
    {
      setParamValues(params);
    }
    setStateToPassivate(false);
  }

  /**
   * The accessor this row set is the result of, or null for an unqualified row set.
   */
  AssociationDefImpl getAccessorDef()
  {
    return mAccessorDef;
  }

  ViewRowSetIteratorImpl createNewRowSetIterator(String rsiName, boolean isDefaultRSI)
  {
    // Every iterator of this row set hands out entities instead of view rows.
    return new EntityRowSetIteratorImpl(this, rsiName, isDefaultRSI);
  }

  /**
   * True when one of the rows fetched so far holds the given entity.
   */
  boolean containsEntity(EntityImpl entity)
  {
    QueryCollection qc = getQueryCollection();
    // False before the row set has a query collection, or for a null entity. Only rows fetched so
    // far are searched, so an entity in an unfetched row also gives false.
    if (qc == null || entity == null)
    {
      return false;
    }
    return EntityRowSetIteratorImpl.findViewRow(qc, entity) != null;
  }
}
