package oracle.jbo.server;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.NoDefException;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.domain.DomainOwnerInterface;

public class EntityImpl extends RowImpl implements DomainOwnerInterface, Entity
{

    SparseArrayInterface mData;
    SparseArray          mOrigData;


    private Object[] mDynAttrData;                      // dynamically added attributes
    private Object mRowHandle;


    /**
     * True when this accessor's result is kept on the entity between calls: always when the cache
     * retains all accessors, otherwise only for association attributes whose other end is a
     * container or whose own end cascades updates.
     */
    private boolean isAssocAccessorResultSaved(int attrIndex)
    {
        EntityCache entityCache = getEntityCache();
        // If the cache retains association accessors, every accessor result is saved.
        if (entityCache.isAssociationAccessorRetained())
          return true;

        EntityDefImpl entDef = getEntityDef();
        AttributeDefImpl attr = (AttributeDefImpl)entDef.getAttributeDef(attrIndex);
        if (attr instanceof AssociationDefImpl)
        {
            AssociationDefImpl assocDef = (AssociationDefImpl)attr;
            AssociationEnd assocEnd = assocDef.getAssociationEnd();
            AssociationEnd otherAssocEnd = assocDef.getOtherAssociationEnd();
            // An association with either end missing is never retained.
            if ((assocEnd != null) && (otherAssocEnd != null))
            {
                // Accessor should be retained 
                //   if other end is container 
                //   or Accessor End has Cascade update = 'true'
                return (otherAssocEnd.hasContainer() ||  assocEnd.isCascadeUpdate());
            }
        }
        return false;
    }

    /*
     * Utility to get the accessor dynamic attribute index for a specific attribute
     * in an entity def. If asked, it creates a dynamic attribute for the particular
     * accessor attribute when none exists yet.
     * @return int - arrayindex of position to be used for this attribute, or -1
     */
    private int getAssocDynAttrIndex(int attrIndex, boolean create)
    {
        AttributeDef assocAccResultAttr = null;
        EntityCache  entityCache = getEntityCache();

        AttributeDefImpl attr = (AttributeDefImpl)getEntityDef().getAttributeDef(attrIndex);            
        int assocAccRsltIndex = -1;

        String dynAttrName = EntityCache.assocAccResultAttrName(attr);
        try
        { 
          assocAccResultAttr = entityCache.findAttributeDef(dynAttrName);
        }
        catch(NoDefException nfe)
        { // not found, create it, if asked.
          if(create)
          {
            assocAccResultAttr = entityCache.addDynamicAttribute(dynAttrName);
            // The per-row array is created lazily, only once a dynamic attribute exists to hold a
            // value in it.
            if(mDynAttrData == null) initDynamicAttrArray();
          }
        }
        if(assocAccResultAttr != null)
          assocAccRsltIndex = assocAccResultAttr.getIndex();
        return assocAccRsltIndex;
    }

    /**
     * Returns the saved accessor result, or null when the accessor is not retained or no slot has
     * been defined for it yet; it never creates the slot.
     */
    Object getRetainedAssocAccessorResult(int attrIndex)
    {
        if( isAssocAccessorResultSaved(attrIndex)) // the accessor is retained.
        { 
          int baseAttrCount = getBaseAttributeCount();
          int assocAccRsltIndex = getAssocDynAttrIndex(attrIndex, false);
          if(assocAccRsltIndex >= 0)
          {
            // Dynamic attribute slots come after the base attributes, so the entity-wide index is
            // shifted down by the base count; e.g. index 12 with 10 base attributes reads dynamic
            // slot 2.
            int dynAttrIndex = assocAccRsltIndex - baseAttrCount;
            Object accResult = getDynamicAttributeValue(dynAttrIndex);
            if(accResult != null && accResult instanceof EntityImpl)
            {
              // The saved Entity may have been deleted. If so, clear the
              // dynamic attribute and return null.
              if (((EntityImpl)accResult).getPostState() < Row.STATUS_DELETED)
              {
                  // just return the accessor result like normal.
                  return accResult;
              }
              else 
              {
                  // Entity has been deleted so make sure we remove the accessor ref.
                  setDynamicAttributeValue(dynAttrIndex, null);
                  return null;
              }
            }
            // Results that are not entities, such as row sets, are returned as stored, with no
            // state check.
            return accResult;
          }
        }
        return null;
    }

    /**
     * The slot is cleared before a row set is closed, so the entity never keeps a reference to a
     * closed row set.
     */
    void removeRetainedAssocAccessorResult(int attrIndex)
    {
        int baseAttrCount = getBaseAttributeCount();
        int assocAccRsltIndex = getAssocDynAttrIndex(attrIndex, false);
        if(assocAccRsltIndex >= 0)
        {
          int dynAttrIndex = assocAccRsltIndex - baseAttrCount;
          Object accResult = getDynamicAttributeValue(dynAttrIndex);
          setDynamicAttributeValue(dynAttrIndex, null);
          // if it is a view row set, we have to close it explicitly to clean up resources
          if (accResult instanceof ViewRowSetImpl)
          {
            ViewRowSetImpl rs = (ViewRowSetImpl)accResult;
            // remove the RS from the root Application Module's passivatable row sets
            ((ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule()).removePassivatableRowSet(rs);
            rs.closeRowSet();
          }
        }
    }

    /**
     * The handle is obtained from the transaction on first use and then reused for the life of
     * this entity.
     */
    Object getRowHandle()
    {
        if (null == mRowHandle)
        {
            // create new handle only when required.
            mRowHandle = getDBTransactionImpl().getNewHandle();
        }
        return mRowHandle;
    }  

    /**
     * helper method to handle effective dated data operations
     */
    protected void handleEffectiveDateOperations()
    {
      byte ps = getPostState();

      if (getEntityDef().isEffectiveDated() &&
          (getEffectiveDateMode() != 0))
      {
        if (ps == STATUS_NEW || ps == STATUS_INITIALIZED)
        {
          handleEffectiveDateRowCreate();
        }
        else if (ps == STATUS_DELETED)
        {
          handleEffectiveDateRowDelete();
        }
        else if (ps == STATUS_MODIFIED)
        {
          handleEffectiveDateRowUpdate();
        }
      }
    }


    /**
     * Validates the effective dated rows of this entity when an effective date mode is set.
     */
    public void validateDateEffectivity()
    {
      if (getEffectiveDateMode() != 0)
      {
        boolean lock = false;

        // lock the neighbouring rows unless the validation threshold applies
        if (!getDBTransactionImpl().applyValidationThreshold())
          lock = true;
        
        switch (getPostState())
        {
          case STATUS_INITIALIZED:
          case STATUS_NEW:
            validateDateEffectivityRowCreate(lock);
            break;
          case STATUS_MODIFIED:
            validateDateEffectivityRowUpdate(lock);
            break;
          case STATUS_DELETED:
          default:
            break;
        }
      } 
    }

    /**
     * A new row takes its start date from the transient effective date and gets the initial end
     * date, but only when the effective date is set and at least one of start or end is still
     * empty.
     */
    protected void handleEffectiveDateRowCreate()
    {
      EntityDefImpl eoDef = getEntityDef();
      AttributeDefImpl effectiveStartDateAttr = eoDef.getEffectiveStartDateAttr();
      AttributeDefImpl effectiveEndDateAttr = eoDef.getEffectiveEndDateAttr();
      AttributeDefImpl effectiveDateTransAttr =
        eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName());


      Object effectiveDate = getAttributeValue(effectiveDateTransAttr);
      Object effectiveStartDate = getAttributeValue(effectiveStartDateAttr);
      Object effectiveEndDate = getAttributeValue(effectiveEndDateAttr);

      // set the effective date start and end date attributes.
      if (
           effectiveDate != null &&
           (effectiveStartDate == null || effectiveEndDate == null) &&
           (getPostState() == STATUS_NEW || getPostState() == STATUS_INITIALIZED)
         )
      {

        setAttributeValue(effectiveStartDateAttr.getIndex(), effectiveDate);
        setAttributeValue(effectiveEndDateAttr.getIndex(), getEffDtInitEndDateValue());
      }
    }

    /**
     * Modes 5 to 8 each remove neighbouring rows differently; any other mode leaves the delete as
     * it is.
     */
    protected void handleEffectiveDateRowDelete()
    {
      EntityDefImpl eoDef = getEntityDef();
      AttributeDefImpl effectiveEndDateAttr = eoDef.getEffectiveEndDateAttr();
      AttributeDefImpl effectiveDateTransAttr =
        eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName());
      Object effectiveDate = getAttributeValue(effectiveDateTransAttr);
      ViewObject nextRowsVO = null;
      ViewObject prevRowsVO = null;
      EntityImpl deletedNextEntity = null;
      Row row = null;     

      switch(getEffectiveDateMode())
      {
        case 5 :
          // Step 1: DELETE ENTIRE BRANCH
          nextRowsVO = prepareVOToFetchNextEffDtRows(-1);
          nextRowsVO.executeQuery();
          while (nextRowsVO.hasNext())
          {
            nextRowsVO.next().remove();
          }
          // Step 2: Change Post Status of this entity to STATUS_MODIFIED
          // Make the effectiveEndDate of this entity the same as effective date.
          setState(STATUS_MODIFIED);
          setAttributeValue(effectiveEndDateAttr.getIndex(), effectiveDate);
          break;
        case 6 :
          // Step 1: Delete Next Row
          nextRowsVO = prepareVOToFetchNextEffDtRows(1);
          nextRowsVO.executeQuery();
          if (nextRowsVO.hasNext())
          {
            row = nextRowsVO.next();
            // The neighbour is the first entity of the view row; its end date is copied to this
            // row before it is removed, so the span it covered is absorbed.
            deletedNextEntity = ((ViewRowImpl)row).getEntities()[0];
            setState(STATUS_MODIFIED);
            setAttributeValue(effectiveEndDateAttr.getIndex(), deletedNextEntity.getAttributeValue(effectiveEndDateAttr));
            row.remove();
          }
          break;
        case 7 :
          // Step 1: Delete Next Rows
          nextRowsVO = prepareVOToFetchNextEffDtRows(-1);
          nextRowsVO.executeQuery();
          while (nextRowsVO.hasNext())
          {
            nextRowsVO.next().remove();
          }
          // Step 2: Change Post Status of this entity to STATUS_MODIFIED
          // Reset the effectiveEndDate of this entity to the initial end date.
          setState(STATUS_MODIFIED);
          setAttributeValue(effectiveEndDateAttr.getIndex(), getEffDtInitEndDateValue());
          break;
        case 8 :
          // Step 1: Delete Previous Rows
          prevRowsVO = prepareVOToFetchPrevEffDtRows(-1);
          prevRowsVO.executeQuery();
          while (prevRowsVO.hasNext())
          {
            prevRowsVO.next().remove();
          }
          // Step 2: Delete Next Rows
          nextRowsVO = prepareVOToFetchNextEffDtRows(-1);
          nextRowsVO.executeQuery();
          while (nextRowsVO.hasNext())
          {
            nextRowsVO.next().remove();
          }
          break;
      }
    }

    /**
     * Modes 2 to 4 split the row at the effective date: a new copy carries the changed values from
     * that date onward, and this row is reverted and ends the day before.
     */
    protected void handleEffectiveDateRowUpdate()
    {
      EntityDefImpl eoDef = getEntityDef();
      AttributeDefImpl effectiveStartDateAttr = eoDef.getEffectiveStartDateAttr();
      AttributeDefImpl effectiveEndDateAttr = eoDef.getEffectiveEndDateAttr();
      AttributeDefImpl effectiveDateTransAttr =
        eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName());
      Object effectiveDate = getAttributeValue(effectiveDateTransAttr);
      ViewObject nextRowsVO = null;
      ViewObject prevRowsVO = null;
      ViewRowImpl row = null;
      EntityImpl newCopiedRow = null;
      EntityImpl nextEntity = null;

      switch(getEffectiveDateMode())
      {
        case 2:
            newCopiedRow = copyEffDtEntity();
            // The copy gets start and end dates here because copyEffDtEntity never copies them.
            newCopiedRow.populateAttributeAsChanged(effectiveStartDateAttr.getIndex(), effectiveDate);
            newCopiedRow.populateAttributeAsChanged(effectiveEndDateAttr.getIndex(), getEffDtInitEndDateValue());
            getEntityCache().add(newCopiedRow);
            newCopiedRow.addToTransactionManager();
            // The copy is marked valid so it is not validated again as a separate new row.
            newCopiedRow.setValidated(true);
            // Reverting must come before setting the end date; reverting afterwards would undo the
            // end-date change as well.
            revertChangesToEffDtEntity();
            // The end date is computed in the database as the effective date minus one day, so
            // this row ends right before the copy starts.
            setAttributeValue(effectiveEndDateAttr.getIndex(), computeEffDtDayAdd(effectiveDate, -1));
            break;

        case 3 :
            // Step 1: Prepare to fetch the next row
            nextRowsVO = prepareVOToFetchNextEffDtRows(1);
            // Step 2: Execute the query to fetch the next row
            nextRowsVO.executeQuery();
            // Step 3: If there is a next row, get the row and modify the effective start date.
            if (nextRowsVO.hasNext())
            {
              row = (ViewRowImpl)nextRowsVO.next();
              nextEntity = row.getEntities()[0];
              nextEntity.setAttributeValue(effectiveStartDateAttr.getIndex(), effectiveDate);
              // When a later row exists it is moved to start at the effective date and takes this
              // row's changed non-key values, so no new row is needed.
              copyChangedNonKeyAttributes(nextEntity);
            }
            // Step 4: If there is no next row, then
            else
            {
              // Step 4.1: make a copy
              newCopiedRow = copyEffDtEntity();
              newCopiedRow.populateAttributeAsChanged(effectiveStartDateAttr.getIndex(), effectiveDate);
              newCopiedRow.populateAttributeAsChanged(effectiveEndDateAttr.getIndex(), getEffDtInitEndDateValue());
              // Step 4.2: Add this new copied entity to the entitycache
              getEntityCache().add(newCopiedRow);
              newCopiedRow.addToTransactionManager();
              newCopiedRow.setValidated(true);
            }
            // Step 5: Revert changes.
            revertChangesToEffDtEntity();
            setAttributeValue(effectiveEndDateAttr.getIndex(), computeEffDtDayAdd(effectiveDate, -1));
            break;
        case 4 :
            // Step 1: Make a copy
            newCopiedRow = copyEffDtEntity();
            newCopiedRow.populateAttributeAsChanged(effectiveStartDateAttr.getIndex(), effectiveDate);
            // Unlike mode 2 the copy keeps this row's current end date, so the split stays inside
            // the present span.
            newCopiedRow.populateAttributeAsChanged(effectiveEndDateAttr.getIndex(), getAttributeValue(effectiveEndDateAttr));
            // Step 2: Add this new copied entity to the entitycache
            getEntityCache().add(newCopiedRow);
            newCopiedRow.addToTransactionManager();
            newCopiedRow.setValidated(true);
            // Step 3: Revert changes.
            revertChangesToEffDtEntity();
            setAttributeValue(effectiveEndDateAttr.getIndex(), computeEffDtDayAdd(effectiveDate, -1));
            break;
      }
    }

    private void validateDateEffectivityRowCreate(boolean lock)
    {
      // Check the previous effective dated row for the same primary key, if any.
      ViewObject vo = prepareVOToFetchPrevEffDtRows(1);
      vo.executeQuery();
      if (vo.hasNext())
      {
        ViewRowImpl row = (ViewRowImpl)vo.next();
        if (lock)
          row.getEntity(0).lock();
        Object transAttrValue = row.getAttribute(getEntityDef().getEffDtPreviousRowsTransientAttrName());
        // A neighbouring row is accepted only when the transient count is exactly Long 0; null or
        // any other value rejects the insert.
        if (transAttrValue == null || !transAttrValue.equals(new Long(0)))
        {
          throw new JboException(CSMessageBundle.class,"27127", new Object[] {getEntityDef().getName()});
        }
      }

      // Now check the next effective dated row, if any.
      vo = prepareVOToFetchNextEffDtRows(1);
      vo.executeQuery();
      if (vo.hasNext())
      {
        ViewRowImpl row = (ViewRowImpl)vo.next();
        if (lock)
          row.getEntity(0).lock();

        // Retrieve the future effective rows transient attribute and verify its value.
        Object transAttrValue = row.getAttribute(getEntityDef().getEffDtNextRowsTransientAttrName());

        if (transAttrValue == null || !transAttrValue.equals(new Long(0)))
          throw new JboException(CSMessageBundle.class,"27127", new Object[] {getEntityDef().getName()});
      }
    }

    private void validateDateEffectivityRowUpdate(boolean lock)
    {
      int mode = getEffectiveDateMode();

      // For modes 2, 3 and 4 an update dated on the row's own start date would make a copy with
      // the same start date, so it is refused.
      if (mode == 2 ||
          mode == 4 ||
          mode == 3)
      {
        EntityDefImpl eoDef = getEntityDef();
        AttributeDefImpl effectiveStartDateAttr = eoDef.getEffectiveStartDateAttr();
        AttributeDefImpl effectiveDateTransAttr =
          eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName());
        Object effectiveDate = getAttributeValue(effectiveDateTransAttr);
        Object effectiveStartDate = getAttributeValue(effectiveStartDateAttr);

        if (effectiveDate != null && effectiveStartDate != null &&
            effectiveDate.equals(effectiveStartDate))
        {
          throw new JboException(CSMessageBundle.class,"27128", new Object[] {getEntityDef().getName()});
        }
      }

      // Mode 2 is refused when any later row exists for the key.
      if (mode == 2)
      {
        ViewObject vo = prepareVOToFetchNextEffDtRows(1);
        vo.executeQuery();
        if (vo.hasNext())
        {
          throw new JboException(CSMessageBundle.class,"27127", new Object[] {getEntityDef().getName()});
        }
      }
    }

    /**
     * This sets the bind variables in the correct sequence in the view object
     * and prepares the view object to fetch all the previous rows for this
     * effective dated multi row.
     * @param count max number of rows to be fetched by this view object.
     */
    private ViewObject prepareVOToFetchPrevEffDtRows(int count)
    {
      int bindIndex = 0;
      EntityDefImpl eDef = getEntityDef();
      ViewObject vo = getEffDtPreviousRowsVO();

      vo.setWhereClauseParam(bindIndex++,
              getAttributeValue(eDef.getEffectiveStartDateAttr()));

      vo.setWhereClauseParam(bindIndex++,
              getAttributeValue(eDef.getEffectiveStartDateAttr()));

      AttributeDefImpl[] keys = eDef.getPrimaryKeys();
      for (int i = 0; i < keys.length; i++)
      {
        // The clause already includes system atributes in it. So we should not bind
        // the system attributes with regular ones.
        if (! (keys[i].isEffectiveStartDate() || keys[i].isEffectiveEndDate()))
          vo.setWhereClauseParam(bindIndex++, getAttributeInternal(keys[i].getIndex()));
      }
      vo.setMaxFetchSize(count);
      return vo;
    }

    /**
     * This sets the bind variables in the correct sequence in the view object
     * and prepares the view object to fetch all the next rows for this
     * effective dated multi row.
     * @param count max number of rows to be fetched by this view object.
     */
    private ViewObject prepareVOToFetchNextEffDtRows(int count)
    {
      int bindIndex = 0;
      EntityDefImpl eDef = getEntityDef();
      ViewObject vo = getEffDtNextRowsVO();

      vo.setWhereClauseParam(bindIndex++,
              getAttributeValue(eDef.getEffectiveEndDateAttr()));

      vo.setWhereClauseParam(bindIndex++,
              getAttributeValue(eDef.getEffectiveEndDateAttr()));

      AttributeDefImpl[] keys = eDef.getPrimaryKeys();
      for (int i = 0; i < keys.length; i++)
      {
        // The clause already includes system atributes in it. So we should not bind
        // the system attributes with regular ones.
        if (! (keys[i].isEffectiveStartDate() || keys[i].isEffectiveEndDate()))
          vo.setWhereClauseParam(bindIndex++, getAttributeInternal(keys[i].getIndex()));
      }

      vo.setMaxFetchSize(count);
      return vo;
    }

    /**
     * @return view object fetches all the previous effective dated rows for this entity
     * in appl mod.
     */
    private ViewObject getEffDtPreviousRowsVO()
    {
      EntityDefImpl eDef = getEntityDef();
      ApplicationModuleImpl am = (ApplicationModuleImpl)
        getDBTransactionImpl().getRootApplicationModule();
      ViewObjectImpl vo = (ViewObjectImpl)am.findViewObject(eDef.getEffDtPreviousRowsVOName());
      if (vo == null)
      {
        StringBuffer selectClause = new StringBuffer(100);
        StringBuffer fromClause = new StringBuffer(50);
        StringBuffer whereClause = new StringBuffer(100);
        StringBuffer orderByClause = new StringBuffer(50);

        getSQLBuilder().getEffDtPreviousRowsClauses(eDef, selectClause,
                                                    fromClause, whereClause,
                                                    orderByClause);
        vo = (ViewObjectImpl)am.createViewObjectFromQueryClauses(
          eDef.getEffDtPreviousRowsVOName(),
          eDef.getFullName(),
          selectClause.toString(),
          fromClause.toString(),
          whereClause.toString(),
          orderByClause.toString());

            // no need for association consistency in these VOs.
            vo.setAssociationConsistent(false);

            // these VOs are not passivated
            vo.setPassivationEnabled(false);
      }
      return vo;
    }

    /**
     * @return view object fetches all the future effective dated rows for this entity.
     */
    private ViewObject getEffDtNextRowsVO()
    {
      EntityDefImpl eDef = getEntityDef();
      ApplicationModuleImpl am = (ApplicationModuleImpl)
        getDBTransactionImpl().getRootApplicationModule();
      ViewObjectImpl vo = (ViewObjectImpl)am.findViewObject(eDef.getEffDtNextRowsVOName());
      if (vo == null)
      {
        StringBuffer selectClause = new StringBuffer(100);
        StringBuffer fromClause = new StringBuffer(50);
        StringBuffer whereClause = new StringBuffer(100);
        StringBuffer orderByClause = new StringBuffer(50);

        getSQLBuilder().getEffDtNextRowsClauses(eDef, selectClause,
                                                fromClause, whereClause,
                                                orderByClause);
        vo = (ViewObjectImpl)am.createViewObjectFromQueryClauses(
          eDef.getEffDtNextRowsVOName(),
          eDef.getFullName(),
          selectClause.toString(),
          fromClause.toString(),
          whereClause.toString(),
          orderByClause.toString());

            // no need for association consistency in these VOs.
            vo.setAssociationConsistent(false);

            // these VOs are not passivated
            vo.setPassivationEnabled(false);
      }

      return vo;
    }

    /**
     * Builds a STATUS_NEW copy of the populated attributes except start and end dates; the second
     * pass restores values that the new instance left null, such as ones cleared during creation.
     */
    private EntityImpl copyEffDtEntity()
    {
      EntityDefImpl eDef = getEntityDef();
      int attrCount = eDef.getAttributeCount();
      AttributeListImpl al = new AttributeListImpl();
      for (int i = 0; i < attrCount; i++)
      {
        AttributeDefImpl attrDef = eDef.getAttributeDefImpl(i);
        // don't copy effective start dates and effective end dates
        if (!(attrDef.isEffectiveStartDate() || attrDef.isEffectiveEndDate()) &&
            mData.isPopulated(i))
        {
          al.setAttribute(attrDef.getName(), mData.get(i));
        }
      }
      EntityImpl copy = eDef.createInstance2(getDBTransaction(), al);

      // copy the values that the new instance left empty
      for (int i = 0; i < attrCount; i++)
      {
        AttributeDefImpl attrDef = eDef.getAttributeDefImpl(i);
        if (!(attrDef.isEffectiveStartDate() ||
              attrDef.isEffectiveEndDate()) &&
            copy.mData.get(i) == null &&
            mData.isPopulated(i))
        {
          copy.mData.set(i, mData.get(i));
          copy.setAttributeChanged(i, true);
        }
      }
      // always set status to new
      copy.setState(STATUS_NEW);
      return copy;
    }

    /**
     * Date arithmetic runs in the database through the cached statement, so day offsets follow
     * database date rules. The value is converted with the end date attribute even though the
     * variable says start.
     */
    private Object computeEffDtDayAdd(Object date, int days)
    {
      ResultSet rs = null;
      Object offsetDate = null;
      AttributeDefImpl effectiveStartDateAttr = getEntityDef().getEffectiveEndDateAttr();
      Object dateForBind =
        effectiveStartDateAttr.convertToStorage(date, getDBTransactionImpl());

      try
      {
        PreparedStatement stmt = getEntityCache().getEffDtDateDayAddStatement();

        getSQLBuilder().bindEffDtDateDayAddStatement(
          stmt,
          dateForBind,
          days
          );
        rs = stmt.executeQuery();
        // The query is expected to return exactly one row.
        rs.next();
        offsetDate = effectiveStartDateAttr.convertToJava(rs.getObject(1));
      }
      catch (SQLException sqlEx)
      {
        throw new JboException(sqlEx);
      }
      try
      {
        rs.close();
      }
      catch (SQLException sqlEx)
      {
      } // Do nothing
      return offsetDate;
    }

    /**
     * Only base attributes are reverted: attributes never populated in the original data are
     * cleared rather than set to null, and changed flags are reset so the row no longer looks
     * modified.
     */
    private void revertChangesToEffDtEntity()
    {
      int attrCount = getBaseAttributeCount();
      // reset data pointers to point to original data
      for (int i = 0 ; i < attrCount; i++)
      {
        if (isAttributeChanged(i))
        {
          if (mOrigData.isPopulated(i))
          {
            mData.set(i, mOrigData.get(i));
          }
          else
          {
            mData.clear(i);
          }
          setAttributeChanged(i, false);
        }
      }
    }

    private void copyChangedNonKeyAttributes(EntityImpl targetRow)
    {
      EntityDefImpl eDef = getEntityDef();
      int attrCount = eDef.getAttributeCount();
      for (int i = 0; i < attrCount; i++)
      {
        AttributeDefImpl attrDef = eDef.getAttributeDefImpl(i);
        // Primary keys are skipped so the target row keeps its own identity.
        if (!attrDef.isPrimaryKey() && isAttributeChanged(i))
        {
          targetRow.populateAttributeAsChanged(i, mData.get(i));
        }
      }
    }

    /** Returns
     * December 31, 4712, converted to the effective end date attribute's type.
     */
    protected Object getEffDtInitEndDateValue()
    {
      ApplicationModuleImpl am = (ApplicationModuleImpl)
        getDBTransactionImpl().getRootApplicationModule();
      AttributeDefImpl effectiveEndDateAttr = getEntityDef().getEffectiveEndDateAttr();

      Calendar cal = Calendar.getInstance(am.getSession().getLocale());
      // Clearing first zeroes the time fields, so the end date is midnight on December 31 of year
      // 4712 in the session locale's calendar.
      cal.clear();
      cal.set(Calendar.DAY_OF_MONTH, 31);
      cal.set(Calendar.MONTH, 11);
      cal.set(Calendar.YEAR, 4712);

      return effectiveEndDateAttr.convertToJava(new Date(cal.getTimeInMillis()));
    }

    protected boolean isViewAccessorAttribute(int indexAttribute)
    {
      if (getAttributeDefImpl(indexAttribute) != null)
      {
        return getAttributeDefImpl(indexAttribute).isViewAccessorAttribute();
      }
      return false;
    }


}
