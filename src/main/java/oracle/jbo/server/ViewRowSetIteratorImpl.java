package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboEvent;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.NavigationEvent;
import oracle.jbo.NoObjException;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.ScrollEvent;
import oracle.jbo.UpdateEvent;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.common.RowSetIteratorHelper;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.VariableValueManagerImpl;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Main implementation of the RowSetIterator interface, used to iterate
 * over rows in the RowSet.
 */
public class ViewRowSetIteratorImpl extends RowSetIteratorHelper
  implements WSRowSetIteratorMarshaller, RowSetIterator
{

  /*--- Member Variables ---*/
  // The backing implementation
  protected ViewRowSetImpl mViewRowSet;
  // logical size of the range for management
  protected int mViewSize;
  
  private boolean   mIsNameGenerated ;
  
  private boolean   mIsDefaultRSI;
  private boolean   mRefreshNeeded;
  private int       mSuppressEvents;
  
  // detail ViewRowSet nested iterators, maintained for propagation of events to them.
  // they can be ViewObjectImpl and ViewRowSetImpl
  private ArrayList mDetailRowSets; 

  // index into QueryCollection of first row in range.
  int               mTopRowIndex;
  // actual number of rows in range.
  int               mSize;

  private int       mCurrentRowIndex;
  private Row       mPreviousCurrentRow;
  private int       mPreviousCurrentRowIndex;
  private boolean   mRowValidation;
  private int       mBeyondAbsIndex;
  private int       mCurrentRowSlot;
  private int       mIterMode;
  private HashMap   mRowEvents;
  // The mVariableManager holds values for 1) view object, 2) row set, 3) this row set iterator specific values 
  private VariableValueManager   mVariableManager;
  IteratorStateHolder mIteratorState;


  static final String MTH_scrollRangeTo         = "ViewRowSetIteratorImpl.scrollRangeTo";
  static final String MTH_insertRowAtRangeIndex = "ViewRowSetIteratorImpl.insertRowAtRangeIndex";
  static final String MTH_ensureInRange         = "ViewRowSetIteratorImpl.ensureInRange";
  static final String MTH_createDetailRowSet    = "ViewRowSetIteratorImpl.createDetailRowSet";


  private void initFields()
  {
    mViewSize               =  1;
    mIsNameGenerated        = false;
    mIsDefaultRSI           = false;
    mSuppressEvents         =  0;
    mSize                   =  0;
    mRowValidation          = true;
    mBeyondAbsIndex         = -1;
    // Slot 2 is before the first row. A top of -1 means no range is fetched yet.
    mCurrentRowSlot         =  2;
    mRowEvents              = new HashMap(4);
    mVariableManager        = null;
    mIteratorState          = null;
  }

  public ViewRowSetIteratorImpl(ViewRowSetImpl rowset)
  {
    initFields();
    initViewRowSetIteratorImpl(rowset);
  }

  public ViewRowSetIteratorImpl(ViewRowSetImpl rowset, String name, boolean isDefaultRSI)
  {
    initFields();
    mIsDefaultRSI = isDefaultRSI;
    setName(name);
    initViewRowSetIteratorImpl(rowset);
  }

  /**
   * Returns the object synchronization lock
   */
  public final Object getSyncLock()
  {
    // All iterator state is guarded by the application module lock shared by its view objects.
    return ((ApplicationModuleImpl) getViewObject().getApplicationModule()).getSyncLock();
  }


  /*--- Public methods ---*/

  public final boolean isNameGenerated()
  {
    return mIsNameGenerated;
  }

  final void setNameGenerated(boolean nameGenerated)
  {
    mIsNameGenerated = nameGenerated;
  }

  private void initViewRowSetIteratorImpl(ViewRowSetImpl rowset)
  {
    mViewRowSet      = rowset;
    mDetailRowSets   = new ArrayList(2);
    mRefreshNeeded   = true;
    mCurrentRowSlot  = 2;
    mTopRowIndex     = -1;
    mCurrentRow      = null;
    mCurrentRowIndex = -1;
    mPreviousCurrentRow = null;
    mPreviousCurrentRowIndex = -1;

    rowset.addViewRowSetIteratorImpl(this);

    // Row validation is turned off in bundled exception mode.
    mRowValidation   = !((DBTransactionImpl) (rowset.mQRef.getApplicationModule()).getTransaction()).isBundledExceptionMode();

    mIterMode        = rowset.getViewObjectImpl().getViewDef().getIterMode();
  }
  
  /*--- RowSetIteratorImpl Methods ---*/
  /**
   * Returns the view object that has underlying query corresponding to the
   * underlying rowset and rowset iterator
   */
  public ViewObject getViewObject()
  {
    return (ViewObject)mViewRowSet.getViewObjectImpl();
  }

  public ViewRowSetImpl getRowSetImpl()
  {
    return mViewRowSet;
  }

  public RowSet getRowSet()
  {
    return mViewRowSet.getRowSet();
  }

  
  /**
   * return true if the iterator is built for the default RowSet of the view object
   */
  public boolean isDefaultRSI()
  {
    return mIsDefaultRSI;
  }

  /**
   * If this object implements RowSet, it must return itself.
   * If it implements an iterator return the iterator's rowset
   * unless it represents the default iterator of the rowset.
   * This interpretation ambiguity is intentionally built in.
   */
  public RowSetIterator getRowSetIterator()
  {
    // for the generic call that does not refer to a specific iterator instance
    // of the ViewRowSetImpl, return the rowset itself
    if( mIsDefaultRSI )
    {
      // The default iterator stands for its row set, so the row set's iterator is returned.
      return mViewRowSet.getRowSetIterator();
    }
    return (RowSetIterator)this;
  }

  /*
   * Close off this view row set
   */
  void close()
  {
    if (mViewRowSet != null)
    {
        // Close all detail row set iterators 
        if (mDetailRowSets!= null)
        {
          // Details are closed in reverse order, since closing one can remove it from
          // mDetailRowSets.
          for (int j=mDetailRowSets.size()-1; j >=0; j--) 
          {
            RowSet detail = (RowSet)mDetailRowSets.get(j);
            // A view object in the list stands for its default row set.
            if (detail instanceof ViewObjectImpl)
              detail = ((ViewObjectImpl)detail).getDefaultRowSet();
            ((ViewRowSetImpl)detail).close(); 
          }
        }

        // fire set closed event
        if (mSuppressEvents == 0 && hasManagementListeners())
        {
          fireMgmtIteratorClosed(new RowSetManagementEvent(getExposedObject(), 1));
        }
        // The iterator is detached before refresh(false, true, false) resets its state, so nothing
        // refetches from the closed row set.
        mViewRowSet.removeViewRowSetIteratorImpl(this); 
        mViewRowSet = null;
        // reset internal states
        this.refresh(false, true, false);
        // drop all listeners
        if (listeners != null)
        {
               listeners.clear();
          listeners = null;
      }
    }
  }

  // Public method
  public void closeRowSetIterator()
  {
    // A closed iterator has no row set and therefore no lock, so a second close does nothing.
    if (mViewRowSet != null && getViewObject() != null)
    {
      synchronized (getSyncLock())
      {
        close();
      }
    }
  }

  /*==================================================================================
   * Client state persistance methods
   *================================================================================*/
  /** get the immutable state holder for the iterator
   */
  public SvcMsgIteratorState getCliIteratorState()
  {
    return null;
  }

  public Object[] getRowFilterValues()
  {
     if (getQueryCollection()!=null)
     {
       RowFilter rowFilter = getQueryCollection().getRowFilter();
       return (rowFilter!=null)?rowFilter.getParamValues():null;
     }
    return null;
  }
  
  public void prepareForBatchMode(SvcMsgIteratorState iteratorState, boolean setCurrentRow)
  {
    if (iteratorState != null)
    {
      prepareRangeForBatchMode(iteratorState.isExecuted(),iteratorState.getCurrentRowIndex(),
                               iteratorState.getRangeStart(),
                               iteratorState.getRangeSize(),setCurrentRow);
    }    
  }
  
  public void prepareRangeForBatchMode(boolean isExecuted, int currentRowIndex,
                                       int rangeStart, int rangeSize, boolean setCurrentRow)
  {
    if (isExecuted)
    {
       ensureRefreshed(false, false);
    }
    // Events are suppressed while the range and current row are restored so listeners see no
    // intermediate steps. Every exit path runs the decrement in finally.
    mSuppressEvents++;
    try 
    {
      if (mCurrentRowIndex != currentRowIndex)
      {
        if (setCurrentRow == false)
        {
          mCurrentRowIndex = -1;
          mCurrentRow      = null;
        }
        else
        {
          internalSetCurrentRow(currentRowIndex, true);
        }
      }
      if (getRangeSize() != rangeSize)
      {
        setRangeSize(rangeSize);                       // change range size
      }
      if (getRangeStart() != rangeStart)          
      {
        // Iteration mode 0 lets the range start land exactly on rangeStart without confined
        // adjustment. The caller's mode is restored even if scrolling throws.
        int iterMode = getIterMode();
        try 
        {
          setIterMode(0);
          setRangeStart(rangeStart);                   // now set the top row index to target
        } 
        finally 
        {
          setIterMode(iterMode);
        }
      } 

    } 
    finally 
    {
      mSuppressEvents--;
    }
  }  
  /**
   * Re-builds the RowFilter from the given values and, if this leads to a
   * different query collection, resets the iterator onto that collection.
   * @param rowFilterValues
   */
  public void setRowFilterValues(Object[] rowFilterValues)
  {
    if (rowFilterValues!=null && rowFilterValues.length != 0)
    {
      RowFilter newRowFilter = 
        ((ViewObjectImpl)getViewObject()).buildRowFilter(rowFilterValues);
      
      QueryCollection oldQC = getQueryCollection();
      // initAndRegisterQC may switch the row set to a different query collection for the new
      // filter. Only a change of collection resets this iterator.
      boolean isNewQC = getRowSetImpl().initAndRegisterQC(false,false,newRowFilter);
      QueryCollection newQC = getQueryCollection();
      if (oldQC != newQC)
      {
        // The query collection has been changed, we should set a new collection
        // on the view rowset
        if (!newQC.isExecuted()) 
        {
          // A collection that has never run marks the row set unexecuted, so the next access runs
          // the query.
          getRowSetImpl().resetExecuted();
        }
        // Reset the iterator only if the query collection has been changed
        // reset the internal states of the iterator, e.g current slot & row
        mSize            = 0; 
        mTopRowIndex     = -1;
        mCurrentRow      = null;
        mCurrentRowIndex = -1;
        mPreviousCurrentRow = null;
        mPreviousCurrentRowIndex = -1;
        mCurrentRowSlot  = 2;
        // reset any previous state
        mIteratorState   = null;
        mRowEvents.clear();
        // Fire RangeRefresh with no rows
        mRefreshNeeded = true;
        ensureRefreshed(isNewQC, true);
      }
    }
  }  

  /**
    * Sets the size of the range managed by this object.
    * 
    * <p>The caller must always use the range size in conjunction with
    *  the scrollRange method to allow control over which range is in scope.
    *  A size of 0 is treated as 1, any size below -1 as -1 (all rows).
    * 
    * @param size the size of the range
    * @return the resulting range size
    * @see         #scrollRange(int)
    * @see         #getRangeSize()
    */
  public int setRangeSize(int size)
  {
    if ((mViewRowSet.isForwardOnly()) && size!=1)
    {
      // set message parameters 
      Object myParms[] = new Object[1];
      myParms[0] = mViewRowSet.getName();
      throw new InvalidOperException(CSMessageBundle.class, "25011",myParms);
  }
    // 0 is treated as 1 and anything below -1 as -1. Forward-only sets accept only 1, and range
    // paging needs a positive size.
    if (size == 0)
      size = 1;
    if (size < -1)
      size = -1;
    if ( mViewRowSet.isRangePaging() && size < 1)
    {
      // set message parameters 
      Object myParms[] = new Object[1];
      myParms[0] = mViewRowSet.getName();
      throw new InvalidOperException(CSMessageBundle.class, "25011",myParms);
    }


    synchronized (getSyncLock())
    {
      // ensure that iterator state is set correctly
      activateIteratorState(null, true);

      if (size != mViewSize)
      {
        int oldSize = mViewSize;
        // Growing the range, or switching to all rows, needs new rows, so a refresh is marked.
        // Shrinking only trims mSize below.
        if (size == -1 || (oldSize != -1 && size > oldSize))
        {
          mRefreshNeeded = true;
        } 
      
      
      mViewSize = size;
      if( mViewRowSet.isRangePaging() )
      {
        // Propagate the range size to the ViewRowSetImpl and its query collection
        if (!isDefaultRSI())
           mViewRowSet.setRangeSize(mViewSize);
        QueryCollection qc = getQueryCollection();
        if ( qc != null)
        {
        qc.setRangeSize(mViewSize);
          // re-execute query when range is resized
          if (mViewRowSet.isExecuted())
        {
            mViewRowSet.executeQuery();
          }
        }
      }
      // if mTopRowIndex is -1 nothing has been fetched yet, so there is no
      // range to adjust
      if (mTopRowIndex != -1)
      {
        if (mViewSize == -1)
        {
          // A range of all rows always starts at row 0.
          mTopRowIndex = 0;
        }
        // mSize is cleared so the refresh below refills the range to the new size from
        // mTopRowIndex.
        mSize =0; 
        // force a refresh to actually adjust the range
        ensureRefreshed(false, true, false, null);
        if (mIterMode == 1 && mViewSize != -1 && // if confined mode
            mTopRowIndex > 0 && // only do if we can do something and 
            size > oldSize && // only if size is increased and
            mSize < size) // only if refresh could not fill up the range e.g. near end of collection
        {
          // adjust topRowIndex back, we did not get enough rows
          mTopRowIndex -= (size - mSize);
          if (mTopRowIndex < 0)
          {
            mTopRowIndex = 0;
          }
          // do another refresh to actually get new rows filled in
          mSize = 0;
          ensureRefreshed(false, true, false, null); 
        }
      }
      // Range settings are part of the passivated iterator state.
      mViewRowSet.setStateToPassivate(true);
    }
      return mViewSize;
  }
  }

  /**
    * Returns the size of the range managed by this object.
    * @see         #setRangeSize(int)
    */
  public int getRangeSize()
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      return mViewSize;
  }
  }

  /**
    * Returns the number of rows currently fetched.
    */
  public int getFetchedRowCount()
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      QueryCollection qc = getQueryCollection();
      int ct = 0;
      if (qc != null)
      {
        ct = qc.getFetchedRowCount();
      }
      return ct;
    } // sync lock
  }
  
  int getUnpostedRowCount()
  {
    QueryCollection qc = getQueryCollection();
    return qc != null ? qc.getUnpostedRowCount() : 0;
  }

  /**
    * Returns the number of rows.
    */
  public int getRowCount()
  {
    activateIteratorState(null, true);

    return getRowSetImpl().getRowCount();
  }

  /**
    * Returns the number of rows in the range.
    */
  public int getRowCountInRange()
  {
    synchronized (getSyncLock())
    {
      ensureRefreshed(false, true);

      return mSize;
  }
  }

  /**
    * Returns the row at the specified index in the range
    * @param       index position in the range to get the row
    */
  public Row getRowAtRangeIndex(int index)
  {
    synchronized (getSyncLock())
    {
      ensureRefreshed(false, true);

      return getRowAtRangeIndexInternal(index);
  }
  }

  public Row getRowAtRangeIndexInternal(int index)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      if (index < mSize)
      {
        return getRowInternal(index + mTopRowIndex);
      }
      return null;
    } // sync lock
  }


  /**
    * Returns the row that corresponds to the specified key
    * @param key a Key object representing the primary key of the row to find
    * @see         oracle.jbo.Key
    */
  public Row getRow(Key key)
  {
    activateIteratorState(null, true);

    return getRowSetImpl().getRow(key);
  }

  /**
    * Returns the row that corresponds to the specified handle.
    * @param rowHandle the handle of the row to find.
    * @see         oracle.jbo.Row
    */
  public Row getRowFromHandle(Object rowHandle)
  {
    activateIteratorState(null, true);

    return getRowSetImpl().getRowFromHandle(rowHandle);
  }

  public void removeRowHandle(Object rowHandle)
  {
    activateIteratorState(null, true);

    getRowSetImpl().removeRowHandle(rowHandle);
  }

  /**
   * Create a key from the attribute list given.  Use this method to
   * generate the key for a row that you are going to create.
   * @return       a Key object corresponding to the given attributes
   * @param nvp list to identify key attributes
   * @see         oracle.jbo.Key
   */
  public Key createKey(AttributeList nvp)
  {
    return getRowSetImpl().createKey(nvp);
  }
  
  /** returns rows in the row set that is part of the entity-collection 
   * corresponding to the passed in key
   * @param key to basically identify the range to get the array of rows
   * @return rows in the row set that is part of the entity-collection 
   */
  public Row[] findByKey(Key key, int maxNumOfRows)
  {
    return getRowSetImpl().findByKey(key, maxNumOfRows);
  }
  
  public void findAndSetCurrentRowByKey(Key findKey, int rangeIndex)
  {
    Row[] rows = this.findByKey(findKey, 1);
    if (rows != null && rows.length==1) 
    {
      // if vo is range paging this rows[0] might not be in range
      this.scrollRangeTo(rows[0], rangeIndex);
      // After same, if range row is outside current page, then wont be able
      // to position to it as  of now
      this.setCurrentRowAtRangeIndex(this.getRangeIndexOf(rows[0]));
    }
  }  

  /** returns rows in the row set that is part of the entity-collection 
   * corresponding to the passed in key
   * @param key to basically identify the range to get the array of rows
   * @return rows in the row set that is part of the entity-collection 
   */
  public Row[] findByKey(Key key, int maxNumOfRows, boolean skipWhere)
  {
    return getRowSetImpl().findByKey(key, maxNumOfRows, skipWhere);
  }
  
  public RowIterator findByViewCriteria(ViewCriteria vc, 
                                        int maxNumOfRows, 
                                        int queryMode)
  {
    return getRowSetImpl().findByViewCriteria(vc, maxNumOfRows, queryMode);
  }

  /**
   * Returns the current row for the range
   */
  public Row getCurrentRow()
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      return mCurrentRow;
    } // sync lock
  }

  Row getTheRow(Row row)
  {
    return row;
  }

  /**
   * Returns the current row slot
   */
  public int getCurrentRowSlot()
  {
    activateIteratorState(null, true);
    return mCurrentRowSlot;
  }

  public int getIterMode()
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      return mIterMode;
    }
  }

  public void setIterMode(int mode)
  {
    mIterMode = mode;
    mViewRowSet.setStateToPassivate(true);
  }

  public void setRowValidation(boolean flag)
  {
    mRowValidation = flag;
    mViewRowSet.setStateToPassivate(true);
  }

  public boolean isRowValidation()
  {
    return mRowValidation;
  }

  /**
    * Sets the current row for the range.
    * 
    * <p>The caller must ensure that the row supplied is in
    * the current range.
    *
    * @param row the row to set as the current row
    * @return true if the row exists in the range and is set as the
    *  current row; false otherwise.
    */
  public boolean setCurrentRow(Row row)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);
      if (row == mCurrentRow)
        return true;                   // already equal, no work to do, return true
      // In range paging, indexOf is relative to the fetched page, so the top is added to get the
      // absolute index.
      int aIx = getQueryCollection().indexOf(row);
      if (aIx >= 0)
      {
        if (mViewRowSet.isRangePaging() && mTopRowIndex > 0)
        {
          // convert this into just absolute index
          aIx += mTopRowIndex;
        }
        // The old row is validated before moving. A failure leaves the current row unchanged.
        validateCurrentRow(aIx);
      }
      return internalSetCurrentRow(aIx, true);
    } // sync lock
  }

  /**
    * Sets the current row for the range.
    * 
    * <p>The caller must ensure that the index value is valid.
    *
    * @param index    the rangeIndex to set
    * @return true    if the row exists in the range and is set as the
    *                 current row; false otherwise.
    */
  public boolean setCurrentRowAtRangeIndex(int index)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      // The index must lie inside the range window, or anywhere when the range is all rows.
      // Re-selecting the current row in slot 1 still moves onto it.
      if (index >= 0 && (mViewSize == -1 || index < mViewSize))
      {
        ensureRefreshed(false, true);
        // A top of -1 means nothing is fetched yet, so the range index is used as the absolute
        // index.
        int aIx = mTopRowIndex < 0 ? index : index + mTopRowIndex;
        if (aIx == mCurrentRowIndex && mCurrentRowSlot != 1)
        {
          return true;
        }
        else
        {
          if (aIx >= 0)
            validateCurrentRow(aIx);

          return internalSetCurrentRow(aIx, true);
      }
    }
      return false;
    } // sync lock
  }

  /*--- public APIs ---*/

  QueryCollection getQueryCollection()
  {
    return getRowSetImpl().getQueryCollection();
  }

  /**
  * Returns the absolute row position of the current row relative to
  * the row set
  */
  public int getCurrentRowIndex()
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      return mCurrentRowIndex;
    }
  }

  /**
  * Returns the index of the the row in the current range
  */
  public int getRangeIndexOf(Row r)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      if (r != null)
      {
        ViewRowSetImpl rowset = getRowSetImpl();
        for (int j = 0; j < mSize; j++)
        {
          if (r.equals(rowset.getRow(mTopRowIndex + j)))
          return j;
      }
      }
      return -1;
    }
  } 

  /**
   * Returns the estimated number of range pages.
   */

  public int getEstimatedRangePageCount()
  {
    int rangeSize = getRangeSize();

    // Pages are rounded up: 25 estimated rows with size 10 give 3 pages. A range size of -1 counts
    // as a single page.
    return (  rangeSize > 0 ) ? (int) Math.ceil((double) getRowSetImpl().getEstimatedRowCount() / rangeSize) : 1;  
  }

  /** Puts the range at the pageIndex specified.  This allows you to
   * jump to any range page.
   * @param pageIndex  rangePage Index, with 1 being the first range page.
   * @return the number of rows actually scrolled
  */
  public int scrollToRangePage(int pageIndex)
  {
    synchronized(getSyncLock())
    {
      activateIteratorState(null, true);
    }
    int rangeSize = this.getRangeSize();
    // Non-positive pages and a range size of -1 do nothing and return 0.
    if (pageIndex <= 0 || rangeSize < 1)
      return 0;
    int rangeStart =  mTopRowIndex < 0 ? 0 : mTopRowIndex;
    // Page 1 starts at row 0. With range size 10, page 3 and top 5, the scroll is 20 - 5 = 15,
    // which lands the top on 20.
    return this.scrollRange( (rangeSize*(pageIndex - 1)) - rangeStart); // pageIndex 0 -> 1 needs to be normalized to return value
  }

  /**
   * Scrolls the range window through the rows by the specified number
   * of rows and returns the actual scrolled (moved) amount.
   * @param rows a negative value is to scroll back
   * @return The number of rows to actually move
   */
  public int scrollRange(int rows)
  {
    // Returns the number of rows the top actually moved, which can be less than requested at
    // either end of the row set.
    if (rows == 0)
      return 0;
    // Integer.MAX_VALUE is read as "to the end". The real distance comes from the top before and
    // after last(), for example from 0 to 40 returns 40.
    if (rows == Integer.MAX_VALUE)
    {
      // Scroll to the end through last() and return the number of rows
      // actually moved instead of the requested value.
      int rangeStartBefore = mTopRowIndex < 0 ? 0 : mTopRowIndex;
      last();
      return mTopRowIndex - rangeStartBefore;
    }

    if ((mViewRowSet.isForwardOnly()) && rows < 0)
    {
      // set message parameters 
      Object myParms[] = new Object[1];
      myParms[0] = mViewRowSet.getName();
      throw new InvalidOperException(CSMessageBundle.class, "25011",myParms);
    }

    synchronized (getSyncLock())
    {
      // ensure that iterator state is set correctly
      activateIteratorState(null, true);

      ViewRowSetImpl rs = getRowSetImpl();
      boolean isRangePaging= rs.isRangePaging(); // optimization: get this flag only once
      if (!isRangePaging)
      {
        // we only do the ensure refresh here since for range paging, we shift the range
        // without consideration of the size of the row set. For overkill cases, the code
        // below will handle it by checking if the QC has fetched the rows at the desired
        // range index.
        ensureRefreshed(false, true);
      }
      int rangeStartBefore = mTopRowIndex; // cache the top row index before the actual scrolling is done.

      QueryCollection qc = getQueryCollection();
      if (qc == null && isRangePaging)
      {
        rs.ensureStorage(); // allocate the storage
        qc = getQueryCollection();
      }
      
      // A range of all rows (-1) never scrolls. An executed but empty range cannot move down.
      if (mViewSize == -1 || 
          (mTopRowIndex >=0 && mSize == 0 && rows > 0) // don't scroll on empty set without moving down
      )
        return 0;
      int numScrolled = 0; 
      // nothing to scroll if all rows are fetched and already in the range
      if (qc.isFetchComplete() &&
          (mSize >= getFetchedRowCount()+getUnpostedRowCount()))
        return 0;

      // scroll up
      int bottomIndex = mTopRowIndex;
      if (rows < 0)
      {
        // Scrolling up clamps at row 0. A request of -7 from top 4 moves 4 rows and returns -4.
        if (mTopRowIndex <=0)
          return 0;
        // can't scroll off the top
        if (mTopRowIndex + rows < 0)
        {
          numScrolled = - mTopRowIndex; // negative mTopRowIndex
          mTopRowIndex = 0;
        }
        else
        {
          mTopRowIndex += rows;
          numScrolled = rows; 
        }
        bottomIndex = mTopRowIndex;
      }
      // scroll down
      else if( !isRangePaging)
      {
        // forward scrolling:
        if (isRangeAtBottom()) // end of range check
          return 0;

        // Probing starts at the old bottom plus rows and steps back until a row is found. Below
        // the old bottom, nothing is scrolled.
        bottomIndex = mTopRowIndex + mSize - 1; // old bottom index of rows visible
        int ix = bottomIndex + rows; // scroll down from the bottom
        while (true)
        {
          if (rs.getRow(ix) == null)
          {
            ix--; // no row there, step back toward the old bottom
            if (ix > bottomIndex)
            {
              continue;
            }
          }
          else if ((mIterMode & 1)==0)
          {
            numScrolled = rows;
          }
          else
          {
            // Confined mode counts found rows while stepping back, so the range never shows empty
            // slots past the last row.
            numScrolled++;
            if (numScrolled != rows)
            {
              ix--;
              if (ix > bottomIndex)
              {
                continue;
              }
            }
          }
          break; // done
        }
        if (numScrolled > 0)
        {
          // adjust the new top row index
          mTopRowIndex += numScrolled;
          if ((mIterMode & 1)==0)
          {
            // Example: top 20, size 10, 25 rows, scroll 10. ix settles at 24, top becomes 30 and
            // mSize = 24 - 30 + 1 = -5 only if no row was found. With a row found, the size
            // reflects the rows left at the end.
            mSize = ix - mTopRowIndex + 1; // adjust size to shrinking range size at the end
          }
        }
      }
      else // range paging: fetch the requested page into the qc
      {
        if (qc.isExecuted() && isRangeAtBottom()) // end of range check
          return 0;
        // bottomIndex is now the topRowIndex we want
        bottomIndex = mTopRowIndex >= 0 ? mTopRowIndex + rows : rows;
        numScrolled  = bottomIndex - rangeStartBefore;
        
        QueryCollection resultCollection = qc;
        resultCollection.fetchRangeAt(bottomIndex);
        // the fetched page can hold fewer rows than the range size,
        // so use the collection to set the size
        mTopRowIndex = bottomIndex;
        mSize = resultCollection.getCollectionSize();
        // The fetched page can be larger than the range, so the size is capped at mViewSize.
        if (mSize > mViewSize)
        {
          mSize = mViewSize; // never exceed the range size
        }
      }
      // A scroll event fires only when the range moved, and it carries the old top for listeners.
      if (numScrolled != 0)
      {
        notifyRangeScrolled(rangeStartBefore);
      }
      return numScrolled;
    } // sync lock
  }

  /**
   * Scrolls the range window until the specified row is the indexth
   * row in the range.  The scroll can move in any direction, but the row must be in
   * the row set and the rangeIndex must be within the current viewSize
   * @return The number of rows scrolled to get to the row/index.
   * @param row the Row to find
   * @param index  the index of the row in the range
   */
  public int scrollRangeTo(Row row, int index)
  {
    activateIteratorState(null, true);

    if (mViewSize == -1)
      return 0;
    // The slot must lie inside the range. A range size of -1 returned 0 above, since that range
    // cannot scroll.
    if (index < 0)
    {
      throw new InvalidParamException(ViewRowSetIteratorImpl.MTH_scrollRangeTo,
                                      "rangeIndex", new Integer(index), "index invalid");
    }
    else if (index >= mViewSize)
    {
      throw new InvalidParamException(ViewRowSetIteratorImpl.MTH_scrollRangeTo,
                                      "rangeIndex", new Integer(index), "index outside range");
    }
    if (mViewRowSet.isForwardOnly())
    {
      Object myParms[] = new Object[1];
      myParms[0] = mViewRowSet.getName();
      throw new InvalidOperException(CSMessageBundle.class, "25011",myParms);
    }
    
    synchronized (getSyncLock())
    {
      int rangeStartBefore = mTopRowIndex; // cache the top row index before the actual scrolling is done.
      int aIx = getQueryCollection().indexOf(row);
      if (aIx < 0)
        throw new InvalidParamException(ViewRowSetIteratorImpl.MTH_scrollRangeTo,
                                        "row", row.getClass().getName(),
                                        "not in the row set");

      // Distance that brings the row to range slot 'index'. Row at absolute 42, top 30, index 2
      // gives 42 - 30 - 2 = 10.
      int amtToScroll = aIx - mTopRowIndex - index; // normalize both the row and the index and then correlate the result
      return scrollRange(amtToScroll);
    } // sync lock
  }

  /**
    * Resets the range to be set before the first row in the range.
    */
  public void reset()
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      // An event fires only if the range was scrolled or the iterator sat on a row. Resetting an
      // already reset iterator is silent.
      boolean shouldNotify = mTopRowIndex > 0 || mCurrentRowSlot != 2;
      reset(true);
      if (shouldNotify)
      {
        notifyIteratorReset();
      }
  }
  }

  private void reset(boolean resetCurrentRow)
  {
    // The range goes back to row 0 first. Then the top is -1 if the range is empty, else 0.
    if (mTopRowIndex > 0)
    {
      scrollRange(-mTopRowIndex);
    }
    if (resetCurrentRow)
    {
    mCurrentRow = null;
    mCurrentRowIndex = -1;
      mCurrentRowSlot = 2;
    }
    mTopRowIndex = mSize == 0 ? -1 : 0; // if empty, reset top row index to -1
    mPreviousCurrentRow = null;
    mPreviousCurrentRowIndex = -1;
  }

  /**
    * Moves the range to the first row in the row set.
    */
  public Row first()
  {
    // A forward-only set may call first() only while the range has not moved past row 0.
    if( mViewRowSet.isForwardOnly() && mTopRowIndex > 0 )
    {
      // throw exception if the rowset is set to be forward only
      Object myParms[] = new Object[1];
      myParms[0] = mViewRowSet.getName();
      throw new InvalidOperException(CSMessageBundle.class, 
                                     "25011",
                                     myParms);
    }
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      try
      {
        // reset to top only if it is moving down
        if (mTopRowIndex > 0)
        {
          reset(false);
        }

        ensureRefreshed(false, true);

        // An unfetched range is positioned through next(), which fires navigation. Row 0 is then
        // made current without failing if it is absent.
        if( mTopRowIndex < 0)
        {
          next(); // Set the current row state and "fire" event.
        }

        internalSetCurrentRow(0, false); 
      }
      catch( JboException ex )
      {
        throw ex;
      }
      catch (Exception ex)
      {
        throw new JboException(ex);
      }

      // return the current row after it has been calculated
      return getCurrentRow();

    }
  }

  /**
    * Moves the range to the last row in the row set.
    */
  public Row last()
  {
    synchronized (getSyncLock())
    {
      try
      {
        ensureRefreshed(false, true);

        int ix = getRowSetImpl().getRowCount();
        if (ix == 0)
        {
          internalSetCurrentRow(-1, false);
        }
        else 
        {
          // The current row is validated before the last row is reached, so a validation failure
          // leaves the position unchanged.
          validateCurrentRow(ix - 1);
          if (mViewSize != -1)
          {
            int topRowIndex = mTopRowIndex >= 0 ? mTopRowIndex : 0; // normalize if top row index is -1

            // The range is moved only when the last row lies beyond the current window.
            if (ix > topRowIndex + mViewSize)
            {
              int oldTopRowIndex = mTopRowIndex;
              if ((mIterMode & 1) == 1)
              {
                // In confined mode (bit 1 of mIterMode) the range ends exactly on the last row.
                // With 23 rows and size 10, the top becomes 13.
                mTopRowIndex = ix - mViewSize;
              }
              else
              {
                // Page-aligned mode puts the last row on its own page boundary. With 23 rows and
                // range size 10, 23 % 10 = 3, so the range starts at 20 with 3 rows. With 20 rows
                // the remainder is 0, so the last full page starts at 10.
                int nRowsLastPg = ix % mViewSize;
                if (nRowsLastPg == 0)
                  nRowsLastPg = mViewSize;
                mTopRowIndex = ix - nRowsLastPg;
                mSize = nRowsLastPg;
              }
              if (oldTopRowIndex != mTopRowIndex)
                notifyRangeScrolled(oldTopRowIndex);
            }
            // the range is empty although rows exist, scroll to fill it
            else if (mSize == 0)
            {
              // A negative scroll of a full range pulls the window back so it holds rows again.
              scrollRange(-mViewSize); // force a scroll
            }
          }
          internalSetCurrentRow(ix - 1, false);
        }
      }
      catch (JboException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        throw new JboException(ex);
      }
      return getCurrentRow(); // force the current row state
    }
  }

  /**
    * Returns next row in the row set if available.
    */
  public Row next()
  {
    synchronized (getSyncLock())
    {
      try
      {
        activateIteratorState(null, true);
        // Slot 3 means the iterator is already past the last row, so there is nothing to return
        // and no event is fired.
        if (mCurrentRowSlot == 3)
          return null;
        ensureRefreshed(false, true);
        // Next row to show = mCurrentRowIndex +1
        int aIx = nextIndex();
        int oldRowSlot = mCurrentRowSlot;
        // Validation runs before any scrolling or moving, so an exception from validate() leaves
        // both range and position unchanged.
        validateCurrentRow(aIx);
        if (mViewSize > 0 && mCurrentRowSlot != 1 &&
            mCurrentRowIndex >= 0)
        {
          // current row is the bottom row of the range
          if (mCurrentRowIndex == (mTopRowIndex + mViewSize - 1))
          {
            scrollRange(1);
          }
          // current row is outside the range, center the range on the next row
          else if( (mCurrentRowIndex < mTopRowIndex)
            || mCurrentRowIndex >= (mTopRowIndex + mViewSize) )
          {
            // Centers the range on the next row. With current index 37, top 0 and range size 10,
            // the scroll is (38 - 0) - 5 = 33, so the new top is 33 and row 38 sits at range index
            // 5.
            int amtToScroll = ((mCurrentRowIndex + 1) - mTopRowIndex) - (mViewSize / 2);
            scrollRange(amtToScroll);
          }
        }
        Row row = getRowInternal(aIx);
        // Running off the end puts the iterator after the last row (slot 3). internalSetCurrentRow
        // then clears the current row.
        if (row == null)
          mCurrentRowSlot = 3;
        internalSetCurrentRow(aIx, false);

        // Navigation is fired here only on the move into slot 3 from a real row.
        // internalSetCurrentRow does not fire when both the old and new rows are null.
        if (mCurrentRowSlot == 3 &&
            oldRowSlot != 3 &&
            oldRowSlot != 0)
        {
          notifyNavigation();
    }
        return getCurrentRow();
      }
      catch (JboException ex)
      {
        throw ex;
  }
      catch (Exception ex)
      {
        throw new JboException(ex);
  }
    } // sync lock
  }


  /**
    * Returns the previous row in the row set if available.
    */
  public Row previous()
  {
    if( mViewRowSet.isForwardOnly()  )
    {
      // throw exception if the rowset is set to be forward only
      Object myParms[] = new Object[1];
      myParms[0] = mViewRowSet.getName();
      throw new InvalidOperException( CSMessageBundle.class, 
                                      "25011", 
                                      myParms );
    }
    synchronized (getSyncLock())
    {
      try
      {
        ensureRefreshed(false, true);
        int aIx;
        int oldRowSlot = mCurrentRowSlot;

        // The iterator cannot move back from before-first (slot 2), from an empty range, or from
        // row 0 at the top of the row set. It ends up before-first, and the row it leaves is still
        // validated.
        if (mCurrentRowSlot == 2 ||
            (mCurrentRowSlot != 1 && mSize == 0) ||
            (mCurrentRowIndex == mTopRowIndex && mTopRowIndex == 0))
        {
          aIx = -1; // can not get to something before the top rowindex 0
         if (mCurrentRowSlot != 2)
             validateCurrentRow(aIx);
          mCurrentRowSlot = 2;
        }
        else
        {
          // Get the index of the row to be moved to
          aIx = previousIndex();
          // Validate the current row before moving to a new row
          validateCurrentRow(aIx);
        }
        if( mViewSize > 0 && mCurrentRowSlot != 1 &&
            mCurrentRowIndex > 0 )
        {
          if (mCurrentRowIndex == mTopRowIndex && mTopRowIndex > 0)
          {
            scrollRange(-1);
          }
          // current row is outside the range, center the range on the previous row
          else if( (mCurrentRowIndex < mTopRowIndex)
              || mCurrentRowIndex >= (mTopRowIndex + mViewSize) )
          {
            // Mirror of the centering in next(). With current index 37, top 0 and size 10: (36 -
            // 0) - 5 = 31.
            int amtToScroll = ((mCurrentRowIndex - 1) - mTopRowIndex) - (mViewSize / 2);
            scrollRange(amtToScroll);
          }
        }
        internalSetCurrentRow(aIx, false);

        // Fires navigation on entering before-first from a real row, which internalSetCurrentRow
        // would not report with both rows null.
        if (mCurrentRowSlot == 2 &&
            oldRowSlot != 2 &&
            oldRowSlot != 0)
        {
          notifyNavigation();
      }
        return getCurrentRow();
      }
    catch (JboException ex)
    {
      throw ex;
    }
      catch (Exception ex)
    {
      throw new JboException(ex);
      }
    } // sync lock
  }

  /**
    * Returns true if there is a next row in the row set
    */
  public boolean hasNext()
    {
    synchronized (getSyncLock())
    {
      ensureRefreshed(false, true);
      if (mTopRowIndex == -1 || mCurrentRowSlot == 3)
      return false;

      Row row = getRowInternal(nextIndex());
      return row != null;
    }
  }

  /**
    * Returns true if there is a previous row in the view rowset
    */
   public boolean hasPrevious()
  {
    if( getViewObject().isForwardOnly() ) return false;
      
    synchronized (getSyncLock())
    {
      try
      {
        ensureRefreshed(false, true);
        if (mCurrentRowSlot == 2)
      return false;
        ViewRowSetImpl vrs = getRowSetImpl();
        if( vrs.isRangePaging() 
            && vrs.getQueryCollection().mPageStart > 0 ) 
        return true;
        return (vrs.getRow(previousIndex()) != null);
      }
      catch (JboException e)
      {
      }
      return false;
    }
  }

  /**
    * Return true if row set cannot be scrolled further forward
  */
  public boolean isRangeAtBottom()
  {
    synchronized (getSyncLock())
    {
      ensureRefreshed(false, true);

      int topRowIndex = mTopRowIndex < 0 ? 0 : mTopRowIndex;

      // check also the fetch count because for forward only it differs from rowcount
      QueryCollection qc = getQueryCollection();
      if (qc!=null && (!qc.isFetchComplete() || topRowIndex + mSize < getFetchedRowCount()))
        return false; // "moreRows" is not set, or the last row we fetched is not the final row.

        if (getUnpostedRowCount()> 0)
        return false;

      return true;
    } // sync lock
  }

  /**
    * Return true if row set cannot be scrolled further back
    */
  public boolean isRangeAtTop()
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      return mTopRowIndex <= 0;
    } // sync lock
  }


  /*--- Public Support Methods  ---*/
  /**
    * Returns the index of the row that will be returned by the next call to next
    */
  public int nextIndex()
  {
        activateIteratorState(null, true);

    int ix;
    // Slot meanings here: 3 is after last (no next index), 2 is before first, and 1 is after the
    // current row was deleted, where the row that slid into that index is next. Otherwise the next
    // index is the current one plus one.
    if (mCurrentRowSlot == 3)
    {
      ix = -1;
    }
    else if (mCurrentRowSlot == 2)
    {
      // for forward only, only can point to the row next
      if (mViewRowSet.isForwardOnly() && mTopRowIndex >= 0)
        ix = mTopRowIndex;
      else
      ix = 0;
    }
    else if (mCurrentRowSlot == 1)
    {
      ix = mCurrentRowIndex;
    }
    else
    {
      // Just return the next row based on the current row instead
      // of the range
      ix = mCurrentRowIndex + 1;
    }
    return ix;
  }
   
  /**
    * Returns the index of the row that will be returned by the next call to previous.
    */
  public int previousIndex()
  {
        activateIteratorState(null, true);
    
    int ix;

    if (mCurrentRowSlot == 2)
    {
      ix = -1;
    }
    else if (mCurrentRowSlot == 3)
    {
      // From after-last, the previous row is the last fetched row.
      ix = getFetchedRowCount() - 1;
    }
    else
    {
      // Just return the previous row based on the current row instead
      // of the range
      ix = mCurrentRowIndex - 1;
    }
    return ix;
  }

  /**
    * Returns all rows in the range.
    */
  public Row[] getAllRowsInRangeInternal(boolean shouldEnsureRefreshed)
  {
    if (mViewRowSet == null)
      return new Row[0];
    ArrayList vRows = null;
    synchronized (getSyncLock())
    {
      if (shouldEnsureRefreshed)
      ensureRefreshed(false, true);
      QueryCollection qc = getQueryCollection();
      // return no rows if there is no collection or the top row index is not set
      if (qc != null && mTopRowIndex >= 0 && mSize > 0)
    {
      // The loop stops once mSize rows are copied. Without a prior refresh, it also stops at the
      // end of the collection rather than reading past it.
      for (int i=0;vRows==null || vRows.size() < mSize;i++)
      {
          int rowIndex = mTopRowIndex+i;
        // If refreshed already by caller let this pass through
          if (!shouldEnsureRefreshed && rowIndex >= qc.getCollectionSize())
          break;
          Row row = (Row) qc.get(rowIndex);
          if ( vRows == null )
            vRows = new ArrayList( mSize );
          vRows.add(row);
      }
    }
  }
    return vRows != null ? (Row[])vRows.toArray(new Row[vRows.size()]) : new Row[0];
  }
    
  public Row[] getAllRowsInRange()
  {
    return getAllRowsInRangeInternal(true);
  }

    

      /**
   * Returns all rows within the range formed by scrolling one range if
       * moving forward, else, moves the range back to fill an entire range.
       */
  public Row[] getNextRangeSet()
  {
    return getNextRangeSetWithAdjustment(0);
    }

  /**
   * Returns all rows within the range formed by scrolling one range if
       * moving forward, else, moves the range back to fill an entire range.
       * @param rangeAdjust is a one-time ADJUSTMENT - so it could be used with mViewSize 
       * to move viewRangeStart to a new  value
       */
  public Row[] getNextRangeSetWithAdjustment(int rangeAdjust)
      {
    synchronized (getSyncLock())
      {
      if (isRangeAtBottom())
        return new Row[0];
      // From before-first, the current range is returned as is. Otherwise it advances one full
      // page in page mode, with rangeAdjust added once, and the caller's iteration mode is
      // restored. The first row of the result becomes current.
      if (mCurrentRowSlot != 2)
        {
        int iterMode = getIterMode();
          try 
          {
          setIterMode(0);
          scrollRange(mViewSize+rangeAdjust);
          } 
      finally 
          {
          setIterMode(iterMode);
        }
      }
        Row[] rows = getAllRowsInRange();
        setCurrentRowAtRangeIndex(0);
        return rows;
      }
    }


      /**
   * Returns all rows within the range formed by scrolling back one range if
   * moving backward, else, moves backward one row to fill an entire range.
       */
  public Row[] getPreviousRangeSet()
  {
    synchronized (getSyncLock())
    {
        activateIteratorState(null, true);
      if (isRangeAtTop())
        return new Row[0];
      // From after-last, the current range is returned unchanged. The last row of the result
      // becomes current.
      if (mCurrentRowSlot != 3)
      {
        int iterMode = getIterMode();
          try 
          {
          setIterMode(0);
            scrollRange(-mViewSize);
          } 
      finally 
          {
          setIterMode(iterMode);
        }
      }
        Row[] rows = getAllRowsInRange();
        setCurrentRowAtRangeIndex(rows.length - 1);
        return rows;
      }
    }


  /**
   * Returns an enumeration of rows in the range.
   */
  public Enumeration enumerateRowsInRange()
    {
    synchronized (getSyncLock())
    {
      return new Enumeration()
    {
      // the rows are captured when the enumeration is created
      int count;
      Row[] rows;

          {
            initFields();                   
          }
            
          private void initFields()
          {
      count   = 0;
            rows    = getAllRowsInRange();
          }

          public boolean hasMoreElements()
          {
        return count < rows.length;
      }

          public Object nextElement()
          {
        synchronized (ViewRowSetIteratorImpl.this.getSyncLock())
        {
          if (count < rows.length)
          {
            return rows[count++];
          }
          else
          {
            throw new NoSuchElementException("Row enumeration");
          }
        } // sync lock
      }
        };
      } // sync lock
    }

  /**
   * Creates a row initialized with the given attribute values
   * @param initVals - optional attribute values to initialize the row with.
   */
  public Row createAndInitRow(AttributeList initVals)
  {
    return mViewRowSet.createAndInitRow(initVals);
  }

  public Row createRow()
  {
    return mViewRowSet.createRow();
  }

  /**
   * Insert a generic Row, partially initialized, into the row
   * collection after the current row and before any subsequent data
   * rows.
   */
  public void insertRow(Row row)
  {
    doInsertRow(row, true);
  }

  public void doInsertRow(Row row, boolean navigateToRow)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      // The row goes in at the current row's index, which pushes the current row down. In range
      // paging the row always goes to the top. After the last row, or in a forward-only set, it
      // goes after the range. Any negative index becomes 0.
      int insertIndex = mCurrentRowIndex;
      if (mViewRowSet.isRangePaging())
      {
             insertIndex = 0;         // always to the top
      }
      else if ((insertIndex < 0) && mCurrentRowSlot == 3 )
      {
        this.ensureRefreshed(false, true); // mCurrentRowIndex is -1 if range is beyond last row through range scrolling 
        insertIndex = mTopRowIndex+mSize;
      }
      else if (mViewRowSet.isForwardOnly())
      {
        insertIndex = mTopRowIndex+mSize; // insert at "next" row. Calculate the correct index 
      }
      if( insertIndex < 0 ) {
        insertIndex = 0;
      }

      // the row set returns the index the row was actually inserted at
      insertIndex = mViewRowSet.insertViewRowAt(insertIndex,(ViewRowImpl)row);

      if( navigateToRow ) {
        validateCurrentRow(insertIndex);
      }

      if( mViewRowSet.isForwardOnly())
      {
        // A forward-only set scrolls so the inserted row becomes the range top.
        scrollRange(insertIndex-mTopRowIndex);
      }

      // make the inserted row the current row
      if( navigateToRow )
      {
        internalSetCurrentRow(insertIndex, false);
      }
    } // sync lock
  }


  /**
    * Inserts a new row at the specified range index.
    * @param index  range index relative to the first row in the range
    * @param row    the new row to insert
    */
  public void insertRowAtRangeIndex(int index, Row row)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      // The index may equal the range size, which appends after the last slot. After the refresh
      // it must not exceed the rows present.
      if (index < 0 || (mViewSize > 0 && index > mViewSize))
      {
        throw new InvalidParamException(ViewRowSetIteratorImpl.MTH_insertRowAtRangeIndex,
                                         "rangeIndex", new Integer(index),
                                         "index outside range");
      }
      ensureRefreshed(false, true);

      if (index > mSize)
      {
        throw new InvalidParamException(ViewRowSetIteratorImpl.MTH_insertRowAtRangeIndex,
                                         "rangeIndex", new Integer(index),
                                         "index beyond end of row set");
      }
      if (mViewRowSet.isScrollable())
      {
      // The range index becomes absolute by adding the top, with -1 counting as 0.
      int insertIndex = index + (mTopRowIndex > 0 ? mTopRowIndex : 0);

      mViewRowSet.insertRowAt(insertIndex,(ViewRowImpl) row);
      }
      else
      {
        insertRow(row);
      }
    }
  }
  /**
    * Removes the current row.
    * @param removeOper
    * <ul><li>  0 - doRemove</li>
    *     <li>  1 - doRemoveFromCollection</li>
    *     <li>  2 - doRemoveAndRetain</li>
    * </ul>
    */
  void doRemoveCurrentRow(int removeOper)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      if (mCurrentRow == null)
      {          
        throw new RowNotFoundException(this);
      }
      // For forward-only sets the row set expects an index relative to the range top.
      int rowIndex = mCurrentRowIndex;
      if (mViewRowSet.isForwardOnly() && mTopRowIndex > 0)
      {
      rowIndex = rowIndex - mTopRowIndex;
      }
      if(removeOper == 0)
      mViewRowSet.removeRowAt(rowIndex);
      else if(removeOper==1)
        mViewRowSet.removeRowFromCollectionAt(rowIndex);
      else // removeOper == 2
        mViewRowSet.removeRowAndRetainAt(rowIndex);
    } // sync lock
  }
  public void removeCurrentRow()
   {
     this.doRemoveCurrentRow(0);
  }
 public void removeCurrentRowFromCollection() 
 {
     this.doRemoveCurrentRow(1);
 }
  
  public Row removeCurrentRowAndRetain()
  {
    Row row = this.getCurrentRow();
    this.doRemoveCurrentRow(2);
    return row;
    }

   /**
    * Removes the row at the range index position.
    *
    * @param index  the range index
    */
  public void removeRowAtRangeIndex(int index)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      // Forward-only sets take range-relative indices, so no top offset is added.
      int rowIndex = mViewRowSet.isForwardOnly() ? index : index + mTopRowIndex;
      mViewRowSet.removeRowAt(rowIndex );
    } // sync lock
  }

  /**
    * Creates a detail row set for this iterator through the view link
    * with the given definition name. The view link definition must have this
    * view object's definition as its source and a matching view link
    * must exist on this view object.
    * @param rsName name to use for the rowset
    * @param linkDefName linkDefName to use for detail query
    * @see oracle.jbo.ViewLinkDef
    */
  public RowSet createDetailRowSet(String rsName, String linkDefName)
  {
    synchronized (getSyncLock())
    {
      ViewLinkDefImpl linkDef = ViewLinkDefImpl.findDefObject(linkDefName);

      // The link must exist and have this view's definition as its source. Otherwise the detail
      // rows would not relate to this iterator.
      if ( linkDef == null || linkDef.getSourceOwner() != (((ViewObjectImpl) getRowSetImpl().getViewObject()).getViewDef()) )
      {
        throw new InvalidParamException(MTH_createDetailRowSet,
                                        "linkDefName", linkDefName,
                                        "invalid or mismatching view link definition");
      }
      ViewObjectImpl detailQRef = findDetailViewObject((ViewDefImpl) linkDef.getDestinationOwner(), linkDef);
      if (detailQRef == null)
      {
        throw new NoObjException(CSMessageBundle.class,"25062",
                                    new Object[] { linkDefName, getName() });
      }
      ViewRowSetImpl detailViewRowSet = new ViewRowSetImpl(detailQRef, rsName, this);
      // Creating the default iterator now registers the detail with this master for event
      // propagation.
      detailViewRowSet.getDefaultRowSetIterator();
      return (RowSet)detailViewRowSet;
  }
   }

  /*--- Internal support Methods  ---*/
  /** Add a detail rowset to the view row set iterator, so that events
    *  are propagated to it.
    *  @param detailRowSet the rowset
    */
  protected void addDetailViewRowSet(RowSet detailRowSet)
  {
    synchronized (getSyncLock())
    {
      // turn on event propagation so that links are propagated
      ((ViewObjectImpl)getViewObject()).propagateEvent(ViewObjectImpl.EVENT_PROPAGATION_UPDATE);
      mDetailRowSets.add(detailRowSet);
    }
  }

  protected void removeDetailViewRowSet(RowSet detailRowSet)
  {
    // the view row set may already be closed
    if (mViewRowSet!=null && getViewObject()!=null)
    {
      synchronized (getSyncLock())
      {
        mDetailRowSets.remove(detailRowSet);
      }
    }
  }

  /** Returns an array of rowsets
    * @return an array of detail RowSets.  It returns a copy so adding or removing rowsets
    *  from the returned array will not affect this RowSets internal array.
    */
  public RowSet[] getDetailRowSets()
  {
    synchronized (getSyncLock())
    {
      // if this could be a default RowSetIterator, populate all related detail rowsets only when asked for
      if( mViewRowSet.getDefaultRowSetIterator() == this )
      {
        ViewLink vLinks[] = ((ViewObjectImpl)getViewObject()).getViewLinks();
        for( int i=0; i<vLinks.length; i++ ) {
          if(vLinks[i].getSource() == getViewObject()) {
            ((ViewObjectImpl)vLinks[i].getDestination()).getDefaultRowSet();
          }
        }
      }

      return (RowSet[])mDetailRowSets.toArray(new RowSet[mDetailRowSets.size()]);
  }
  }

  /**
    *  The internal call to get the top row index
    */
  public int getRangeStart()
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      return mTopRowIndex;
    } // sync lock
  }

  /**
    * Moves the range start position to be the specified row index and
    * returns the actual window start position.
    *
    * @param rangeStart  the top row index
    */
  public int setRangeStart(int rangeStart)
  {
    return setRangeStartWithRefresh(rangeStart, true);
  }

  int setRangeStartWithRefresh(int start, boolean doEnsureRefresh)
  {
    synchronized (getSyncLock())
    {
      if (doEnsureRefresh)
        ensureRefreshed(false, true);
      // A top of -1 counts as 0. Starting at 30 from an unfetched range scrolls 30.
      int amtToScroll = start - (mTopRowIndex < 0 ? 0 : mTopRowIndex); // normalize if top row index is less than 0
      scrollRange(amtToScroll);
        return mTopRowIndex;
    } // sync lock
  }

  public boolean isRefreshed()
  {
    return mRefreshNeeded == false;
  }

  /**
   * Before-first is slot 2. The position counts as reset only when the row set is reset while the
   * iterator is still before the first row.
   */
  private void ensureRefreshed(
    boolean isNewCollection,
    boolean isRowSetReset)
  {
    // the position is reset only on a row set reset while before the first row
    boolean isPosReset=isRowSetReset && (getCurrentRowSlot()==2 );
    ensureRefreshed(isNewCollection, isRowSetReset,isPosReset,null);
  }

  /**
   * Runs the query if needed, tops up the range through doFetch, and fires a range refresh only if
   * one was pending on entry. The pending flag is read before anything else runs, because the work
   * below clears it.
   */
  private void ensureRefreshed(boolean isNewCollection, 
                               boolean isRowSetReset, 
                               boolean isPosReset,
                               Row[] masterRows)
  {
    boolean    isRefreshNeeded = mRefreshNeeded;
    // make sure the following calls refresh only when the ViewRowSet has not been closed
    if (mViewRowSet == null)
      return;
  
    // Force a refresh, and make sure an execute has occurred.
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);

      // If the execute already notified listeners of a refresh (isNotifiedRefresh was false
      // beforehand), this returns early so a second refresh event is not fired.
      if (!mViewRowSet.isExecuted())
      {
        boolean notified = mViewRowSet.isNotifiedRefresh();
        mViewRowSet.execute(false,false);
        if (!notified)
          return;
      }
      // A clean iterator with a range or a position only appends rows after the current bottom.
      // Otherwise the range is rebuilt from mTopRowIndex.
      if (mRefreshNeeded == false && (mSize != 0 || mCurrentRowSlot != 2))
      {
        doFetch(mTopRowIndex + mSize);
      }
      else
      {
        doFetch(-1);                    // force fetch
      }
      mRefreshNeeded = false;
      if (isRefreshNeeded)
        notifyRangeRefreshed(isNewCollection, isRowSetReset,isPosReset, masterRows);
    } 
  }

  private ViewObjectImpl findDetailViewObject(ViewDefImpl detailViewDef,
                                                    ViewLinkDefImpl viewLinkDef )
  {
    ViewLink vLinks[] = ((ViewObjectImpl)getViewObject()).getViewLinks();
    for( int i=0; i<vLinks.length; i++ ) {
      if(vLinks[i].getSource() == getViewObject() && ((ViewLinkImpl)vLinks[i]).getViewLinkDef() == viewLinkDef ) {
        return (ViewObjectImpl)vLinks[i].getDestination();
      }
    }
    return null;
  }
    
  private void ensureInRange(int index)
  {
    if (index >= mSize)
    {
      throw new InvalidParamException(ViewRowSetIteratorImpl.MTH_ensureInRange,
                                      "rangeIndex", new Integer(index),
                                      "index outside range");
    }
  }

  /**
   * Fills the range up to mViewSize rows starting at absolute index 'index'; -1 restarts from the
   * top with mSize reset to 0. A range size of -1 fetches until the row set runs out. For example,
   * with mViewSize 10, mTopRowIndex 20 and 23 rows, a forced fetch leaves mSize at 3.
   */
  private void doFetch(int index)
  {    
    // A full range needs no more rows, so the row set is not touched.
    if ((mViewSize != -1) && (mSize >= mViewSize))
      return;
      
      // if index is -1 we are forcing a fetch
      // from the current absolute position.
    int nextIndex;
    if (index == -1) 
      {
      // We are forcing a refetch.
      mSize = 0;
      nextIndex = (mTopRowIndex == -1) ? 0 : mTopRowIndex;
      } 
    else 
    {
      nextIndex = index;
      }
    while(true)
    {
      Row row = getRowSetImpl().getRow(nextIndex++);
      if (row == null)
      {
        break;
      }
      if ((mViewSize == -1) || (mSize < mViewSize))
      {
          mSize++;
          if ((mViewSize != -1) && (mSize >= mViewSize))
          {
              break;
          }
      }
      else
      {
          break;
      }
    } // end while true 
    // if we were at the start position and actually fetched a row
    // update the top row index accordingly.
    if (index == -1 && mTopRowIndex == -1 && mSize > 0) 
      mTopRowIndex = 0; 
  }

  protected void refresh(boolean isNewCollection, boolean resetIter, boolean fillUpRange)
  {
    refresh(isNewCollection, resetIter, false, fillUpRange, true, null);
  }

  void refresh(
    boolean isNewCollection, 
    boolean resetIter, 
    boolean forceNotify, 
    boolean fillUpRange,
    boolean isRowSetReset,
    Row[] masterRows)
  {
    if (resetIter)
    {
      mRefreshNeeded = true;
      mSize = 0; // reset size to 0 so that it will start refreshing when ensureRefreshed() is called.
      mTopRowIndex = -1;
      mCurrentRow = null;
      mCurrentRowIndex = -1;
      mPreviousCurrentRow = null;
      mPreviousCurrentRowIndex = -1;
      mCurrentRowSlot = 2;
      
      // reset any previous state
      mIteratorState = null;
      mRowEvents.clear();

    }
    if (forceNotify)
    {
      // reset size to allow refresh to fill the range again
      mRefreshNeeded = true;
      mSize = 0;
    }
    if (fillUpRange)
    {
      ensureRefreshed(isNewCollection, isRowSetReset,
                      isRowSetReset && (getCurrentRowSlot()==2 ), 
                      masterRows);
    }
  }

  private RowSetIterator getExposedObject()
  {
    // Events from the default iterator name the row set as source. Other iterators name
    // themselves.
    return mIsDefaultRSI ? (RowSetIterator) getRowSet() : this;
  }

  // notification methods
  private void notifyRangeScrolled(int rangeStartBefore)
  {
    // no scroll event is fired while events are suppressed
    if  (mSuppressEvents == 0 && hasListeners())
      fireRangeScrolled(new ScrollEvent(getExposedObject(), rangeStartBefore));
  }

  void notifyRowInserted(Row row, int rowIndex, boolean internal, boolean forThis)
  {
    row = getTheRow(row);
    if (!internal)
    {
      deliverRowInsertedEvent(row);
      return;
    }
    // Internal notifications adjust indices and queue the event. The later non-internal call for
    // the same row delivers it. Only the iterator that did the insert (forThis) shifts its own
    // indices.
    int oldSize = mSize;
    if (forThis)
    {
      // Rows at or before the current and previous indices shift down by one, so those indices
      // keep pointing at the same rows.
      if (rowIndex <= mCurrentRowIndex)
        mCurrentRowIndex++; // adjust for the row being inserted
      if (rowIndex <= mPreviousCurrentRowIndex)
        mPreviousCurrentRowIndex++;
 
      // the range has not been set up yet
      if (mTopRowIndex<0 )
      {
        mTopRowIndex=0;
      }
      if (rowIndex < mTopRowIndex)
        mTopRowIndex++;
      // is this a row to be included in the range (e.g. VO)
      if (rowIndex >= mTopRowIndex && (mViewSize == -1 || rowIndex < mTopRowIndex + mViewSize) && (mViewSize == -1 || mSize < mViewSize))
      {
        mSize++;
      }
    }
    // keep the insert event until it is delivered
    addRowEvent(row, new InsertEvent(getExposedObject(), row, rowIndex, oldSize, mSize));
  }

  private void deliverRowInsertedEvent(Row row)
  {
    InsertEvent   event = (InsertEvent) getRowEvent(row, InsertEvent.class);
    if (event == null) // error
      return;
    if (mSuppressEvents == 0 && hasListeners())
    {
      fireRowInserted(event);
    }
  }

  void notifyRowDeleted(Row row, int rowIndex, boolean internal, boolean removeFromTable)
  {
    Row theRow = getTheRow(row);
    // Forward-only row sets report indices relative to the range top, so the top is added to get
    // the absolute index.
    if (mViewRowSet.isForwardOnly() && mTopRowIndex > 0)
    {
      rowIndex += mTopRowIndex;
    }
    if (!internal)
    {
      // A deletion outside the window is delivered without touching the range.
      if (mViewSize != -1 && (rowIndex < mTopRowIndex || rowIndex > mTopRowIndex + mViewSize))
      {
        deliverRowDeletedEvent(theRow);
        return; // outside the range, nothing to adjust
      }
      if(mViewSize != -1 && mSize < mViewSize)
      {
        // fill an empty row for last row
        doFetch(mTopRowIndex + mSize);
      }

      deliverRowDeletedEvent(theRow);

      if (!mViewRowSet.isForwardOnly())
      {
        // pull the range back if it has run past the end of the row set
        if ((mIterMode & 1) == 1 && mViewSize != -1 && mTopRowIndex > 0)
        {
          int indxNextRow = mSize == mViewSize ? mTopRowIndex + mSize - 1 : mTopRowIndex + mSize;

          if (getRowSetImpl().getRow(indxNextRow) == null)
          scrollRange(-1);
        }
        else if ((mIterMode & 1) == 0 && mViewSize != -1 && mSize == 0)
        {
          scrollRange(-mViewSize);
        }
      }
      
      return;
    }
    // Deleting the current row puts the iterator in slot 1. The next call to next() returns the
    // row now at that index.
    if (row != null && row.equals(mCurrentRow)) {
      mCurrentRowSlot = 1;
      mCurrentRow = null;
    }
    if (rowIndex < mCurrentRowIndex)
    {
      mCurrentRowIndex--; // decrement since the absolute row index is removed
    }
    
    if (rowIndex < mPreviousCurrentRowIndex)
    {
      mPreviousCurrentRowIndex--; // decrement since an index above has been removed
    }

    int oldSize = mSize;
    // Only rows inside the window shrink mSize. Rows above the top shift the window up by one.
    if (rowIndex >= mTopRowIndex && rowIndex < mTopRowIndex + mSize)
    {
      mSize--; // was part of the range. Remove from range
    }
    if (mTopRowIndex > 0 && rowIndex < mTopRowIndex)
    {
      mTopRowIndex--;
    }

    addRowEvent(theRow, new DeleteEvent(getExposedObject(), theRow, rowIndex, oldSize, mSize,removeFromTable));
  }

  private void deliverRowDeletedEvent(Row row)
  {
    if (mSuppressEvents > 0)
      return;
    DeleteEvent   event = (DeleteEvent) getRowEvent(row, DeleteEvent.class);
    if (event == null) // error
      return;
    // if there are detail row set listeners, note the query time stamp
    // before notification to check if the detail row set was refreshed
    // in a callee
    DetailQueryTS detailQueryTSs[] = null;
    if (mDetailRowSets != null)
    {
      detailQueryTSs = getDetailQueryTSs();
    }
    if (hasListeners())
    {
      fireRowDeleted(event);
    }
    if (detailQueryTSs != null)
    {
      notifyDetailRowSets(event, detailQueryTSs);
    }
  }

  void notifyRowUpdated(Row[] rows, int[] attrIndices)
  {
    // Nothing is done while events are suppressed, or when there is neither a listener nor a
    // detail row set.
    if (mSuppressEvents > 0 || (!hasListeners() && (mDetailRowSets == null || mDetailRowSets.size() == 0)))
      return;

    // before iterating, determine if a row updated event needs to be
    // fired based on presence of detail row sets and attributes that
    // do not appear in the detail (linking) attributes.  If we must
    // not fire the event, return.
    if (!hasListeners())
    {
      boolean fireEvent = false;
      for (int i=0; i<mDetailRowSets.size(); i++)
      {
        RowSet dtl = (RowSet)mDetailRowSets.get(i);
        if (dtl.getViewObject() instanceof ViewObjectImpl && 
            ((ViewObjectImpl)dtl.getViewObject()).isSourceAttribute(attrIndices))
        {
          fireEvent = true;
          break;
        }
      }
      if (!fireEvent)
        return;
    }

    boolean isReceiveAllInsertEvents = getRowSetImpl().isReceiveAllInsertEvents();

    for (int i = 0; i < rows.length; i++)
    {
      Row row = rows[i];
      int rowIndex = getRangeIndexOf(row);
      // Rows outside the range still notify if they are the current row, or if the row set asks
      // for all events, in which case the range index is -1.
      if (rowIndex != -1 || row == mCurrentRow || isReceiveAllInsertEvents)
        fireRowUpdated(rowIndex, row, attrIndices);
    }
  }
  
  ViewLinkDefImpl findViewLinkDef( ViewObject masterView, ViewObject detailView ) {
    ViewLink vLinks[] = ((ViewObjectImpl)getViewObject()).getViewLinks();
    for( int i=0; i<vLinks.length; i++ ) {
      if(vLinks[i].getSource() == masterView && 
         vLinks[i].getDestination() == detailView)
        return ((ViewLinkImpl)vLinks[i]).getViewLinkDef();
    }
    return null;
  }


  private void validateCurrentRow(int aIx)
  {
    // validate the current row only when moving away from it
    if (mCurrentRowIndex != aIx && mCurrentRow != null && mRowValidation)
    {
      mCurrentRow.validate();
    }
  }

  /**
   * Moves the current row to absolute index aIx and fires navigation only if the row or its index
   * actually changed. A negative index or an index with no row clears the current row. With
   * sayNoToNonRow set, a missing row makes this return false and leaves the state untouched. On
   * success it always returns true.
   */
  private boolean internalSetCurrentRow(int aIx, boolean sayNoToNonRow)
  {
    Row row = aIx < 0 ? null : getRowInternal(aIx);

    if (row == null)
    {
      aIx = -1;
      if (sayNoToNonRow)
        return false;
    }

    // The index is compared as well as the row, so the same row object at a shifted index still
    // updates mCurrentRowIndex and fires navigation.
    if (mCurrentRow != row ||
        (mCurrentRow != null && mCurrentRowIndex != aIx))
    {
      // The previous row and index are kept so that buildNavigationEvent can report where
      // navigation came from.
      mPreviousCurrentRow = mCurrentRow;
      mPreviousCurrentRowIndex = mCurrentRowIndex;
      mCurrentRow = row;
      mCurrentRowIndex = aIx;

      // Slot 0 marks the iterator as sitting on a row. When the row is null the slot is left as
      // is, so callers can set slot 2 or 3 beforehand and it is preserved.
      if (row != null)
      {
        mCurrentRowSlot = 0;
      }

      notifyNavigation();
    }

    return true;
  }

  private Row getRowInternal(int index)
  {
    Row row = getRowSetImpl().getRow(index);
    return row;
  }

  //******************************************************************************************************************
  //*---- Property methods ----
  //******************************************************************************************************************
  @Override
  public Hashtable getProperties()
  {
    return getViewObject().getProperties();
  }

 //******************************************************************************************************************
  //*---- Listener methods ----
  //******************************************************************************************************************
  @Override
  public void addListener(Object listener)
  {
    ((ViewObjectImpl)getViewObject()).propagateEvent(ViewObjectImpl.EVENT_PROPAGATION_UPDATE); 
    super.addListener(listener);  
  }  

  boolean refreshEventPropagation()
  {
    ArrayList l = getListenersList();
      
    if (l == null || l.isEmpty())
    {
      return false;
  }
    else
    {
      ((ViewObjectImpl)getViewObject()).propagateEvent(ViewObjectImpl.EVENT_PROPAGATION_UPDATE); 
      return true;
    }
  }
  
 
  /**
   * A small private class to hold a detail row sets and query timestamp,
   * used to decide if an event needs to be propagated.
   */
  class DetailQueryTS {
    // the detail rowset
    ViewRowSetImpl mRS; 
    // the timestamp
    int            mQueryTS;
    // The constructor
    DetailQueryTS( ViewRowSetImpl rs )
    {
      mRS = rs;
      mQueryTS = rs.getQueryTS();
    }
  }

  /**
   * Event notification for detail row sets for a specified event. 
  */
  void notifyDetailRowSets(
    JboEvent event, 
    DetailQueryTS[] detailQueryTSs)
  {
    if (mDetailRowSets == null || mDetailRowSets.size() == 0)
      return;

    int size = mDetailRowSets.size();

    for (int i=0; i<size; i++)
    {
      Object detailObj = mDetailRowSets.get(i);
      ViewRowSetImpl detail = (ViewRowSetImpl)
        (detailObj instanceof ViewObjectImpl ? ((ViewObjectImpl)detailObj).getDefaultRowSet() : detailObj);
      boolean doRefresh = true;
      boolean refreshInEvent = true;
      if (event instanceof RangeRefreshEvent)
      {
        RangeRefreshEvent ri = (RangeRefreshEvent)event;
        refreshInEvent = ri.isPosReset();
      }
      for (int j=0; j<detailQueryTSs.length; j++)
      {
        if (detailQueryTSs[j].mRS != detail)
          continue;
        // A detail is refreshed only if its query has not run since the snapshot. For a range
        // refresh, it is also refreshed only when the master position was reset.
        doRefresh = detailQueryTSs[j].mQueryTS == detail.getQueryTS();
        doRefresh &= refreshInEvent; // if master pos is not reset, do not need to refresh
        // a detail whose default iterator still has a pending state is not refreshed
        if (doRefresh && detail.mDefaultView != null) // do simple check
          doRefresh = detail.mDefaultView.mIteratorState == null; 
        break;
      } // inner for
      
      if (doRefresh)
        detail.refreshRowSet(event);

    } // for
  }

  DetailQueryTS[] getDetailQueryTSs()
  {
    if (mDetailRowSets == null || mDetailRowSets.size() == 0)
      return null;

    int size = mDetailRowSets.size();
    DetailQueryTS[] retVal = new DetailQueryTS[size];

    for (int i=0; i<size; i++)
    {
      Object detailObj = mDetailRowSets.get(i);

      retVal[i] = new DetailQueryTS((ViewRowSetImpl)
          (detailObj instanceof ViewObjectImpl ? ((ViewObjectImpl)detailObj).getDefaultRowSet() : detailObj));
    }
    
    return retVal;
  }

  private RangeRefreshEvent buildRangeRefreshEvent(boolean isNewCollection, 
                                                   boolean isRowSetReset,
                                                   boolean isPosReset, 
                                                   Row[] masterRows)
  {
    Row[] rows = this.getAllRowsInRange();
    RangeRefreshEvent event = new RangeRefreshEvent(getExposedObject(),
                                                    mTopRowIndex,
                                                    mSize,
                                                    rows,
                                                    isRowSetReset, 
                                                    masterRows);
	event.setNewCollection(isNewCollection);
	event.setPosReset(isPosReset);
    return event;
}
  
  void notifyRangeRefreshed(boolean isNewCollection,
                            boolean isRowSetReset,
                            boolean isPosReset,
                            Row[] masterRows)
  {
    // Suppressed events also skip refreshing the details.
    if (mSuppressEvents > 0)
      return;
    RangeRefreshEvent event = null;
    DetailQueryTS detailQueryTSs[] = null;
    
    // if there are detail row set listeners, note the query time stamp
    // before notification to check if the detail row set was refreshed
    // in a callee
    if (mDetailRowSets != null)
    {
      detailQueryTSs = getDetailQueryTSs();
    }
    if (hasListeners())
    {
      if (event == null)
        event = buildRangeRefreshEvent(isNewCollection, isRowSetReset,isPosReset,masterRows);
      fireRangeRefreshed(event);
    }
    // detail row sets are notified only on a row set reset
    if (detailQueryTSs != null && isRowSetReset)
    {
      if (event == null)
    {
        event = buildRangeRefreshEvent(isNewCollection, isRowSetReset,isPosReset,masterRows);
        }
      notifyDetailRowSets(event, detailQueryTSs);
      }
    }

  private NavigationEvent buildNavigationEvent(Row toRow)
  {
    if (toRow == null) {
      toRow = getCurrentRow();
    }
    return new NavigationEvent(getExposedObject(), 
                               getTheRow(mPreviousCurrentRow), toRow);
  }

  // Refreshes the detail row sets for the given master row without firing a navigation event
  public void refreshDetailRowSet(Row forMasterRow)
  {
    // Refreshes the details for the given row without firing a navigation event to listeners.
    notifyNavigationToRow(forMasterRow, false);
  }

  void notifyNavigation()
  {
    notifyNavigationToRow(null, true);
  }
  
  /**
   * Details are always refreshed for navigation. Listeners get the event only when doFireNavig is
   * set. A null toRow means the current row.
   */
  void notifyNavigationToRow(Row toRow, boolean doFireNavig) 
  {
    if (mSuppressEvents > 0)
      return;
    DetailQueryTS detailQueryTSs[] = null;
    NavigationEvent event = null;

    // if there are detail row set listeners, note the query time stamp
    // before notification to check if the detail row set was refreshed
    // in a callee
    if (mDetailRowSets != null)
    {
      detailQueryTSs = getDetailQueryTSs();
    }

    if (hasListeners())
    {
      if (event == null)
        event = buildNavigationEvent(toRow);
      if (doFireNavig)
        fireNavigationEvent(event);
    }
    if (detailQueryTSs != null)
  {
      if (event == null)
        event = buildNavigationEvent(toRow);
      notifyDetailRowSets(event, detailQueryTSs);
    }
  }    
  
  private UpdateEvent buildUpdateEvent(int rowIndex, Row row, int [] changedAttrs)
  {
    return new UpdateEvent(getExposedObject(), getTheRow(row), rowIndex,changedAttrs);
  }
  
  public void fireRowUpdated(int rowIndex, Row row, int [] changedAttrs)
  {
    if (mSuppressEvents > 0)
      return;
    DetailQueryTS detailQueryTSs[] = null;
    UpdateEvent event = null;
    // if there are detail row set listeners, note the query time stamp
    // before notification to check if the detail row set was refreshed
    // in a callee
    if (mDetailRowSets != null)
    {
      detailQueryTSs = getDetailQueryTSs();
    }

    if (hasListeners())
    {
      if (event == null)
        event = buildUpdateEvent(rowIndex, row, changedAttrs);
      fireRowUpdated(event);
    }
    
    if (detailQueryTSs!=null)
    {
      if (event == null)
        event = buildUpdateEvent(rowIndex, row, changedAttrs);
      notifyDetailRowSets(event, detailQueryTSs);
    }
  }
  
  private RowSetManagementEvent buildRowSetManagementEvent()
  {
    return new RowSetManagementEvent(getExposedObject(), 0);
  }

  void notifyIteratorReset() 
  {
    if (mSuppressEvents > 0)
      return;

    DetailQueryTS detailQueryTSs[] = null;
    RowSetManagementEvent event = null;
    
    // if there are detail row set listeners, note the query time stamp
    // before notification to check if the detail row set was refreshed
    // in a callee
    if (mDetailRowSets != null)
    {
      // Details are told of the iterator reset before the management listeners.
      detailQueryTSs = getDetailQueryTSs();
      if (detailQueryTSs != null)
      {
        if (event == null)
          event = buildRowSetManagementEvent();
    notifyDetailRowSets(event, detailQueryTSs);
  }
    }
    if (hasManagementListeners())
    {
      if (event == null)
        event = buildRowSetManagementEvent();
      fireMgmtIteratorReset(event);
    }
  }  
  /* --------------------------------------------------------------------------------
   * Entity related lookup methods
   * ----------------------------------------------------------------------------- */
   
   /** Finds the matching RowSetIterator for the given Row containing an EntityImpl
   */
  public static RowSetIterator findRSIForEntity(RowSetIterator[] rsis, Row eRow)
  {
    // (1) get the EO for the incoming Row
    EntityDefImpl eDef = ((EntityImpl)eRow).getEntityDef();
    // looping thru each of the rsi to find one that has the same EO
    for( int j=0; j<rsis.length; j++ ) 
    {
      // get the eDef for the rsi
      ViewObjectImpl voImpl = (ViewObjectImpl)((ViewRowSetIteratorImpl)rsis[j]).getViewObject();
      if (voImpl.getEntityDef(0) == eDef) 
        return rsis[j];
    }  
    return null;  
  }      
  
  public Row[] findByEntity(int eRowHandle,int maxNumOfRows)
  {
    synchronized (getSyncLock())
    {   
      ViewObjectImpl voImpl = (ViewObjectImpl)getViewObject();
      ApplicationModuleImpl am = (ApplicationModuleImpl)voImpl.getApplicationModule();
      EntityImpl eRow = (EntityImpl)am.getEntityRowFromHandle(eRowHandle);
      EntityDefImpl eDef = eRow.getEntityDef();
      // the entity must be the primary entity of this view object
      if (voImpl.getEntityDef(0) != eDef)
      {
        throw new InvalidOperException(CSMessageBundle.class,
            "25012",
            new Object[]{voImpl.getName(), eDef.getName()});
  }

      // find the rows by the entity key
      return findByKey(eRow.getKey(), maxNumOfRows);
    } // sync lock
  }  

  /**
   * Returns the list of pending row events for the given row and removes
   * the first event of the given class from it.
   */
  private Object getRowEvent(Row row, Class eventClass)
  {
    // Events are queued per row. This takes and removes the first event of the given class and
    // drops the row's entry once it is empty, so each event is delivered at most once.
    ArrayList events = (ArrayList) mRowEvents.get(row);
    if (events == null)
      return null;
    Object rowEvent = null;
    for (int i = 0; i < events.size(); i++)
    {
      if (eventClass.isInstance(events.get(i)))
      {
        rowEvent = events.get(i);
        events.remove(i);
        break;
      }
    }
    if (events.size() == 0)
      mRowEvents.remove(row);
    return rowEvent;
  }

  private void addRowEvent(Row row, Object event)
  {
    ArrayList events = (ArrayList) mRowEvents.get(row);
    if (events == null)
    {
      events = new ArrayList(4);
      mRowEvents.put(row, events);
    }
    events.add(event);
  }

  void setIteratorActivationRequired(IteratorStateHolder ish)
  {
    mIteratorState = ish;
  }

  /**
   * Applies a pending iterator state (iteration mode, range, current row
   * and transient state) to this iterator.
   * @param node the passivated state node, may be null
   * @param clearIteratorState if false, the pending state is kept after activation
   */
  public final void activateIteratorState(Element node, boolean clearIteratorState)
  {
    // Applies a pending passivated state once. A closed iterator or row set does nothing. The row
    // set's own state is activated first, since the iterator range depends on it.
    if (mViewRowSet == null || mViewRowSet.mQRef == null)
      return;
    mViewRowSet.activateRowSetState();
    if (mIteratorState == null)
      return;
    synchronized (getSyncLock())
    {
      ViewObjectImpl myVO = mViewRowSet.mQRef;
      IteratorStateHolder iteratorState = mIteratorState;
      // clear first so that nested calls do not activate again
      mIteratorState = null;
      setIterMode(iteratorState.mIterMode);
      Key key = iteratorState.getCurrentRowKey(getViewObject().getKeyAttributeDefs());
      String masterViewName = iteratorState.mMasterViewName;
      // The master's iterator state is activated first so the master row that drives this detail
      // is in place.
      if (masterViewName != null && masterViewName.length() > 0)
      {
        ApplicationModuleImpl amImpl = (ApplicationModuleImpl) mViewRowSet.mQRef.getApplicationModule();
        ((ViewObjectImpl) amImpl.doFindViewObject(masterViewName))
          .activateIteratorState(null, clearIteratorState);
      }
      if (node != null)
      {
        myVO.activateNewRowTracker(mViewRowSet, node);
      }
      ViewRowImpl r = null;
      if (iteratorState instanceof RowSetStateHolder && ((RowSetStateHolder) iteratorState).mExecuted
          && !mViewRowSet.isExecuted())
      {
        mViewRowSet.setRowSetActivationRequired((RowSetStateHolder) iteratorState);
        mViewRowSet.activateRowSetState();
      }
      // restore the current row and range with the parameters of the last execution
      ArrayList newParams = mViewRowSet.mUserParams;
      Object[] newValues = mViewRowSet.mParamValues;
      boolean paramsChanged = mViewRowSet.mParamsChanged;
      mViewRowSet.mUserParams = mViewRowSet.mExecuteUserParams;
      mViewRowSet.mParamValues = mViewRowSet.mExecuteParamValues;
      if (key != null)
      {
        r = myVO.activateCurrentRow(this, mViewRowSet, key);
      }
      setRangeSize(iteratorState.mRangeSize);
      if (iteratorState.mRangeStart > -1)
      {
        setRangeStartWithRefresh(iteratorState.mRangeStart, false);
      }
      mViewRowSet.mUserParams = newParams;
      mViewRowSet.mParamValues = newValues;
      mViewRowSet.mParamsChanged = paramsChanged;
      if (r != null)
      {
        int rIndex = getRangeIndexOf(r);
        // A range that was never positioned, and does not hold the restored row, is scrolled so
        // that row sits at the top.
        if (getRangeStart() == -1 && (rIndex < 0 || rIndex >= getRangeSize()))
        {
          scrollRangeTo(r, 0);
        }
        if (!(iteratorState instanceof RowSetStateHolder) || ((RowSetStateHolder) iteratorState).mExecuted)
        {
          notifyRangeRefreshed(false, true, true, null);
        }
        setCurrentRow(r);
      }
      if (isDefaultRSI())
      {
        Element cdel = null;
        if (node != null)
        {
          NodeList transientNodes = node.getElementsByTagName("cd");
          cdel = transientNodes.getLength() > 0 ? (Element) transientNodes.item(0) : null;
        }
        if (mViewRowSet.isDefaultRS())
        {
          myVO.activateState(r, cdel);
        }
        else
        {
          myVO.activateState(mViewRowSet, r, cdel);
        }
      }
      // When the caller keeps the state, it is re-armed so a later call applies it again.
      if (!clearIteratorState)
      {
        mIteratorState = iteratorState;
      }
    }
  }

  void restoreIteratorState(Object obj)
  {
    mIteratorState = (IteratorStateHolder) obj;
  }

  final IteratorStateHolder getIteratorState()
  {
    return mIteratorState;
  }

  /** Given an array of rows and a RowQualifier callback object, return a subset
   * of the array that matches the RowQualifier criterion.
   * @param rows an array of rows
   * @param qualifier the criterion the rows must match.
   * 
   * @return an array of rows based on the filter.
   */
  private static Row[] findMatchingRows(Row[] rows, RowQualifier qualifier)
  {
    ArrayList found = null;
    if (rows != null)
      {
      for (int j=0;j<rows.length; j++)
        {
        if ( qualifier.rowQualifies((ViewRowImpl)rows[j]))
        {
          if ( found == null )
            found = new ArrayList( 4 );
          found.add( rows[ j ] );
          }
        }
      }
    return found != null ? (Row[])found.toArray( new Row[found.size()] ) : new Row[]{};
  }

  /** Given a RowQualifier callback object, return rows in the entire row set
      that matches the RowQualifier criterion.
    @param qualifier an object that implements a qualifies method.
    @return an array of rows based on the qualifier, read through a separate
            iterator with a range size of -1.
    */
  public Row[] getFilteredRows( RowQualifier qualifier )
  {
    // A separate iterator with range size -1 reads every row without disturbing this iterator's
    // range. It is closed in finally.
    RowSetIterator rsi = this.getRowSet().createRowSetIterator(null);
    try 
    {
      rsi.setRangeSize( -1 );
      Row[] rows = rsi.getAllRowsInRange();
      return findMatchingRows( rows, qualifier );
    }
    finally 
    {
      if (rsi != null) 
      {
        rsi.closeRowSetIterator();
      }
    }
  }

  /** Given a RowQualifier callback object, return rows in the current row range
      that matches the RowQualifier criterion.
    @param qualifier an object that implements a qualifies method.
    @return an array of rows based on the qualifier.
    */
  public Row[] getFilteredRowsInRange( RowQualifier qualifier ) 
  {
    Row[] rows = this.getAllRowsInRange();
    return findMatchingRows( rows, qualifier );
  }

  /** Given an attribute name and attribute value, return rows in the entire row set
      that matches the name-value criterion.
    @param attrName name of the attribute
    @param attrValue value the attribute must match
    @return an array of matching rows.
    */
  public Row[] getFilteredRows( String attrName, Object attrValue ) 
  {
    return getFilteredRows( this, attrName, attrValue );
  }

  /** Given a name-value, return rows in the current row range
      that matches the attribute criterion.
    @return an array of rows based on the qualifier.
    */
  public Row[] getFilteredRowsInRange( String attrName, Object attrValue ) 
  {
    return getFilteredRowsInRange( this, attrName, attrValue );
  }

  /** The rows of the whole row set of rsi, read through a separate iterator with a range size
      of -1, whose attribute attrName equals attrValue. */
  private static Row[] getFilteredRows( ViewRowSetIteratorImpl rsi, String attrName, Object attrValue )
  {
    RowSetIterator all = rsi.getRowSet().createRowSetIterator(null);
    try
    {
      all.setRangeSize( -1 );
      return findMatchingRows( all.getAllRowsInRange(), attrName, attrValue );
    }
    finally
    {
      all.closeRowSetIterator();
    }
  }

  /** The rows in the current range of rsi whose attribute attrName equals attrValue. */
  private static Row[] getFilteredRowsInRange( ViewRowSetIteratorImpl rsi, String attrName, Object attrValue )
  {
    return findMatchingRows( rsi.getAllRowsInRange(), attrName, attrValue );
  }

  private static Row[] findMatchingRows( Row[] rows, String attrName, Object attrValue )
  {
    ArrayList found = new ArrayList( 4 );
    for (int j = 0; rows != null && j < rows.length; j++)
    {
      Object val = rows[j].getAttribute( attrName );
      if (attrValue == null ? val == null : attrValue.equals( val ))
        found.add( rows[j] );
    }
    return (Row[])found.toArray( new Row[found.size()] );
  }

  
    public VariableValueManager getVariableManager()
    {
      return mVariableManager;
    }

    public boolean hasVariables()  
    {
      if (mVariableManager != null) 
        return true;
             
      ViewObjectImpl vo = (ViewObjectImpl)this.getViewObject();
      return vo.hasVariables();
    }
    
    public VariableValueManager ensureVariableManager() 
    {
      if( mVariableManager == null ) 
      {
        VariableValueManager parentVarMgr = getRowSetImpl().ensureVariableManager();
        // make the new VariableValueManager cascading with the parent value manager
        // var value can be stored and retrieved from its RowSet-level value manager
        mVariableManager= new VariableValueManagerImpl(this, new VariableValueManager[]{parentVarMgr});
      }
      return mVariableManager;
    }
    @Override
    public Class getMessageBundleClass()
    {
      return ((ViewObjectImpl)getViewObject()).getMessageBundleClass();
    }
    /**
     * @return ResourceBundleDef of view object
     */
    public ResourceBundleDef getResourceBundleDef() {
        return ((ViewObjectImpl)getViewObject()).getResourceBundleDef();
    }

}
