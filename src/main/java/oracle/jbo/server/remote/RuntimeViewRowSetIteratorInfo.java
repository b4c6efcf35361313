/*
 * Listens to one server view row set iterator and turns its events (range refresh, scroll,
 * navigation, insert, update, delete, reset, close) into service-message entries queued on a
 * PiggybackManager. It also applies client requests back onto that iterator. processChanges
 * applies inserted, updated and removed rows sent as SvcMsgDataRow objects, and syncIterator
 * carries out navigation and range requests, answering with one SvcMsgResponseValues. While a
 * request is being applied, the change and batch-mode fields record the row being changed and its
 * old handle; the listener callbacks that fire during that work read them, and
 * cleanAfterBatchModeOper clears them in finally blocks. The counter mSuppressPiggyback silences
 * the listeners while this code repositions iterators itself.
 */
package oracle.jbo.server.remote;

import java.io.Serializable;
import java.util.HashMap;

import oracle.jbo.DeadViewRowAccessException;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.NavigationEvent;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetListener;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.ScrollEvent;
import oracle.jbo.UpdateEvent;
import oracle.jbo.ViewObject;
import oracle.jbo.common.AccTravDef;
import oracle.jbo.common.DataCollector;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.Marshallable;
import oracle.jbo.common.MasterRowHandles;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.SvcMsgDataRow;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.SvcMsgResponseEvent;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.SvcMsgResponseNavig;
import oracle.jbo.common.SvcMsgResponseRowEvent;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.server.DBTransaction;
import oracle.jbo.server.QueryCollection;
import oracle.jbo.server.RowFilter;
import oracle.jbo.server.ViewDefImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.jbo.server.ViewRowSetIteratorImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.Response;
import oracle.svcmsg.ResponseRef;
import oracle.svcmsg.ResponseValues;

/**
 * As a DataCollector it answers collectDataRows with a refresh event for the current range. As a
 * Marshallable it gets the marshalled and unMarshalled callbacks.
 */
public class RuntimeViewRowSetIteratorInfo implements DataCollector, Marshallable, 
                                                      RowSetManagementListener, 
                                                      RowSetListener 
{
    /**
     * Receives every entry through addEntry and supplies the request name stamped on each response
     * and event.
     */
    private PiggybackManager mMgr;
    /**
     * Taken from mMgr at init. It builds row payloads, finds other iterator infos by id, and
     * answers the working-set and sync checks.
     */
    private ObjectMarshallerImpl mMarshaller;
    /**
     * Iterator id written into every entry this class builds; it is -1 until setIteratorId is
     * called.
     */
    private int mRSIId;
    /**
     * Starts true and is lowered only by processRangeRefresh; navigated refreshes the cache only
     * while it is true and rv reports it was refreshed.
     */
    private boolean mRefreshCache;
    /**
     * Nesting counter, not a flag: every listener callback and processMaxFetchSizeReached return
     * at once while it is above zero, and each increment here is paired with a decrement in a
     * finally block.
     */
    private int mSuppressPiggyback;
    /**
     * Bumped once by each processRangeRefresh; refreshCache compares it with a value it captured
     * earlier.
     */
    private int mRefreshCounter;
    /**
     * Sequence number pre-incremented for each refresh, scroll, reset, close and max-fetch event,
     * so the first event carries 1.
     */
    private int mPBSeqId;
    /**
     * When true, doRefreshCache stops after the first non-null row of the range.
     */
    private boolean mIsForOneRow;
    /**
     * Set when a request carries a server key, row filter values or iterator state, and cleared by
     * cleanAfterBatchModeOper at the end of that request.
     */
    private boolean mIsBatchModeOper;
    /**
     * While non-null, rangeRefreshed is silenced, rowDeleted reads the pulled row from it, and
     * cleanAfterBatchModeOper detaches and closes it.
     */
    private ViewRowSetImpl mSurrogateVRS;
    /**
     * Row filter values taken from the request being applied; navigated prefers them to the
     * iterator's own filter values.
     */
    private Object mRowFilterValues;
    /**
     * Operation code currently being applied, or -1 when none. Removals by operation 11 or 12 are
     * stored as 10 so that rowDeleted handles them in the same way.
     */
    private int mChangeOper;
    /**
     * Row being inserted or changed by the current request; rowDeleted and processNewRow compare
     * event rows with it by identity.
     */
    private Row mChangedRow;
    /**
     * Handle the client used for mChangedRow, possibly wrapped as {filterValues, handle}. It is
     * copied into delete and insert entries as the old handle.
     */
    private Object mChangedRowOldHandle;
    
    /**
     * Implementation iterator unwrapped from the RowSetIterator passed at construction; all range
     * and navigation work goes through it.
     */
    private ViewRowSetIteratorImpl rv;
    /**
     * Transaction of rv's view object; updateRow asks it whether bundled exception mode is on.
     */
    private DBTransaction mTrans;
    
    /**
     * Every constructor calls this before initRowSetIterator, so a new instance starts with id -1,
     * cache refresh pending, no suppression and no change in progress.
     */
    private void initFields() {
        mMgr = null;
        mMarshaller = null;
        mRSIId = -1;
        mRefreshCache = true;
        mSuppressPiggyback = 0;
        mRefreshCounter = 0;
        mPBSeqId = 0;
        mIsForOneRow = false;
        mIsBatchModeOper = false;
        mSurrogateVRS = null;
        mRowFilterValues = null;
        mChangeOper = -1;
        mChangedRow = null;
        mChangedRowOldHandle = null;
    }
    
    /**
     * Sets only the defaults, so rv, mMgr and mTrans stay null after this constructor.
     */
    RuntimeViewRowSetIteratorInfo() {
        initFields();
    }
    
    
    public RuntimeViewRowSetIteratorInfo(PiggybackManager mgr, RowSetIterator rView) {
        initFields();
        initRowSetIterator(mgr, rView);
    }
    
    RuntimeViewRowSetIteratorInfo(PiggybackManager mgr, RowSetIterator rView, int[] columns) {
        initFields();
        initRowSetIterator(mgr, rView);
    }


    /**
     * Unwraps the iterator, reads the transaction from its view object and registers this object
     * as both row set listener and management listener. Events begin flowing into the piggyback as
     * soon as this returns; close removes both registrations.
     */
    private void initRowSetIterator(PiggybackManager mgr, RowSetIterator rsi) {
        mMgr = mgr;
        mMarshaller = mgr.getMarshaller();
        rv = ViewObjectImpl.getImplObject(rsi);
        mTrans = ((ViewObjectImpl) rv.getViewObject()).getDBTransaction();
        rv.addListener(this);
        rv.addManagementListener(this);
    }
    

    public boolean isRefreshCache() {
        return mRefreshCache;
    }

    /**
     * Can only raise the flag; a false argument leaves it unchanged, so only processRangeRefresh
     * lowers it.
     */
    public void setRefreshCache(boolean b) {
        if (b) {
            mRefreshCache = b;
        }
    }

    /**
     * True increments and false decrements without going below zero, so calls nest: after two true
     * calls, two false calls are needed before the listeners report again.
     */
    public void setSuppressPiggyback(boolean b) {
        if (b) {
            mSuppressPiggyback++;
        } else if (mSuppressPiggyback > 0) {
            mSuppressPiggyback--;
        }
    }

    public boolean isSuppressPiggyback() {
        return mSuppressPiggyback > 0;
    }

    public void setIteratorId(int rsiId) {
        mRSIId = rsiId;
    }

    public void addEntry(Serializable ent) {
        mMgr.addEntry(ent);
    }

    /**
     * Runs in the finally blocks of processChanges (once per row), syncIterator and insertRow, so
     * batch state from one row or request never reaches the next. The surrogate row set is
     * detached before it is closed, so its close is not reported through this listener.
     */
    private void cleanAfterBatchModeOper () {
        if (mSurrogateVRS != null) {
            mSurrogateVRS.removeListener(this);
            mSurrogateVRS.closeRowSet();
        }
        
        mIsBatchModeOper = false;
        mSurrogateVRS = null;
        mRowFilterValues = null;
        mChangedRow = null;
        mChangedRowOldHandle = null;
        mChangeOper = -1;
    }

    // Check the row to see whether it has an extended view def.  If it does, then marshal
    // the view def and return its ref id.  Return -1 if there is no extended view def.
    static int checkViewDefForRow(ObjectMarshaller marshaller, ViewRowImpl viewRow) {
        int viewDefId = -1;
   
        if (viewRow != null && viewRow.hasExtendedViewDef())  {
            ViewDefImpl viewDef = viewRow.getViewDef();
            ObjectMarshallerImpl marshallerImpl = (ObjectMarshallerImpl) marshaller;
            // The marshalled view def is a ResponseRef. Its ref id is what the row carries, and
            // the view def itself is queued as a separate entry on the service message manager.
            ResponseValues viewDefHdl = marshallerImpl.marshalViewDef(viewDef);
            viewDefId = ((ResponseRef) viewDefHdl).getRefId();
            marshallerImpl.getSvcMsgManager().addEntry(viewDefHdl);
        }
        
        return viewDefId;
    }
    

    
    /**
     * Same as sMakeSvcMsgRow, except that the accessor traversal definition and limit are passed
     * on so the row payload can include accessor rows. The view def id is set only when it is 0 or
     * more, because -1 means the row has no extended view def.
     */
    static SvcMsgDataRow sMakeSvcMsgRowForAcc(ObjectMarshaller marshaller,  
                                              int rowTyp, 
                                              int rsiId, 
                                              int rowIndex,
                                              ViewRowImpl row, 
                                              Object rowHandle, 
                                              byte newRowState, 
                                              int[] changedAttrIndices,
                                              AccTravDef accTravDef,
                                              int accTravLimit) {
        
        int viewDefId = RuntimeViewRowSetIteratorInfo.checkViewDefForRow(marshaller, row);
        

        SvcMsgDataRow dataRow = 
            new SvcMsgDataRow(marshaller, rowTyp, rsiId, rowIndex, row, rowHandle, newRowState, changedAttrIndices, 
                              accTravDef, accTravLimit);
        
        if (viewDefId >= 0) {
            dataRow.setViewDefId(viewDefId);
        }
        
        return dataRow;
    }
                             

    /**
     * Builds a row payload with the given type, iterator id, index, handle and new-row state. Any
     * extended view def is marshalled first, and its id is attached to the row.
     */
    static SvcMsgDataRow sMakeSvcMsgRow(ObjectMarshaller marshaller,  
                                        int rowTyp, 
                                        int rsiId, 
                                        int rowIndex,
                                        ViewRowImpl row, 
                                        Object rowHandle, 
                                        byte newRowState, 
                                        int[] attrIndices) {

        int viewDefId = RuntimeViewRowSetIteratorInfo.checkViewDefForRow(marshaller, row);

        SvcMsgDataRow dataRow =
            new SvcMsgDataRow(marshaller, rowTyp, rsiId, rowIndex, row, rowHandle, newRowState, attrIndices);

        if (viewDefId >= 0) {
            dataRow.setViewDefId(viewDefId);
        }

        return dataRow;
    }

    /**
     * Fills in this iterator's marshaller and id, plus the row's own handle and new-row state;
     * viewRow must not be null.
     */
    SvcMsgDataRow makeSvcMsgRow(int rowTyp, 
                                int rowIndex, 
                                ViewRowImpl viewRow, 
                                int[] attrIndices) {
        
        return sMakeSvcMsgRow(mMarshaller, rowTyp, mRSIId, rowIndex, viewRow, viewRow.getHandle(), 
                                                                              viewRow.getNewRowState(), attrIndices);
    }


    /**
     * Applies each SvcMsgDataRow in the object params in order. Null params return true with
     * nothing done. A failure on one row is reported as an exception entry and the loop moves on,
     * so the result is false if any row failed. The exception is a removal of an unlocated row,
     * which throws and ends the loop.
     */
    public boolean processChanges (RequestParams svcMsgReq) {
        boolean processedOK = true;
        Object[] svcMsgRows;
        
        if ((svcMsgRows = svcMsgReq.getObjectParams()) == null) return processedOK;

        for (int r = 0; r < svcMsgRows.length; r++) {
            SvcMsgDataRow svcMsgRow = (SvcMsgDataRow) svcMsgRows[r];
            int oper = svcMsgRow.getOperation();
            Row viewRow = null;
            
            try {
                switch (oper) {
                    // Operation 1 inserts the row into the iterator. Operation 7 goes through
                    // insertRow with doInsert false, which applies the values and reports the row
                    // as type 7 without inserting it.
                    case 1:
                    case 7:
                        
                        if (!insertRow(svcMsgRow, oper == 1)) {
                            processedOK = false;
                        }
                        
                        break;

                    default:
                        
                        try {
                            
                            // A missing row at a range index throws only for updates (operation
                            // 0); for other operations getRowForSvcMsg returns null and the break
                            // below skips the row.
                            boolean throwOnNotFoundByIndex = oper == 0;
                            
                            // Set before the lookup and the change, so listener callbacks fired
                            // during them, such as rowDeleted, can see which operation is running.
                            mChangeOper = oper;
                            viewRow = getRowForSvcMsg(svcMsgRow, throwOnNotFoundByIndex);
                            if (viewRow == null) {
                                // This leaves the switch, but the finally block below still clears
                                // the batch state.
                                break;
                            }

                            // Batch mode is entered when the row came by server key. The range is
                            // first positioned around the client's row index and range start,
                            // using this iterator's range size, on the surrogate's iterator if
                            // there is one, otherwise on rv.
                            if (mIsBatchModeOper) {
                                ViewRowSetIteratorImpl rsi = (mSurrogateVRS != null) ? mSurrogateVRS.getDefaultRowSetIterator() : rv;
                                rsi.prepareRangeForBatchMode(true, svcMsgRow.getRowIndex(), svcMsgRow.getRangeStart(), 
                                                         rv.getRangeSize(), true);
                            }

                            if (oper == 10) {
                                viewRow.remove();
                            } else if (oper == 11) {
                                // Stored as 10 so rowDeleted reports the removal as a removal of
                                // mChangedRow, just as for operation 10.
                                mChangeOper = 10;
                                viewRow.removeFromCollection();
                            } else if (oper == 12) {
                                mChangeOper = 10;
                                viewRow.removeAndRetain();
                            } else {
                                // Codes other than 0, 10, 11 and 12 reach this branch and change
                                // nothing.
                                try {
                                    // Only updates are applied to the row here.
                                    if (oper == 0) {
                                        if (!updateRow(viewRow, svcMsgRow)) {
                                            processedOK = false;
                                        }
                                    }
                                } catch (DeadViewRowAccessException dvrae) {
                                    Diagnostic.println("Ignoring DeadRowException. Row was deleted during this remote call.");
                                }
                                    
                            }

                        } finally {
                            // Runs for each row, whether it succeeded, was skipped or failed.
                            cleanAfterBatchModeOper();
                        }

                }

            } catch (Exception e) {
                // Every failure marks the batch as failed. For a removal (operation 10) that
                // failed with anything but RowNotFoundException, a located row is sent back as a
                // type 20 row entry before the exception entry; if no row was located, a
                // RowNotFoundException is thrown instead and processing stops.
                processedOK = false;
                
                if (svcMsgRow.getOperation() == 10 && !(e instanceof RowNotFoundException)) {
                    if (viewRow == null) {
                        throw new RowNotFoundException(rv.getRowSet(), svcMsgRow.getRowIndex());
                    }
                            
                    addEntry(makeSvcMsgRow(20, svcMsgRow.getRowIndex(),
                                           (ViewRowImpl) viewRow, null));
                }
                
                addException(e);
            }
        }

        return processedOK;
    }


    /**
     * Locates the row in this order: server key, then server object, then range index (if 0 or
     * more), then client handle. For example, a row with no key or server object and row index 3
     * resolves to rv.getRowAtRangeIndexInternal(3), while index -1 resolves by handle, which
     * throws if the handle is unknown.
     */
    Row getRowForSvcMsg(SvcMsgDataRow svcMsgRow, boolean throwOnNotFoundByIndex) {
        Row viewRow;
        Object rowHandle = svcMsgRow.getHandle();
        Key ky;

        if ((ky = svcMsgRow.getServerRowKey()) != null) {
            Object[] rowFilterValues = (Object[]) svcMsgRow.getRowFilterValues();
            
            // The row set is switched to the collection for these filter values before the key
            // lookup, and the handle remembered for the client becomes the pair {filterValues,
            // handle}, the same form used for working-set handles elsewhere.
            if (rowFilterValues != null) {
                ViewRowSetImpl workVRS;
                ViewRowSetImpl vrs = rv.getRowSetImpl();
                vrs.setCollectionForRowFilter(rowFilterValues, vrs.getViewLinkMode());
                workVRS = vrs;
                rowHandle = new Object[] { rowFilterValues, rowHandle };
                mRowFilterValues = rowFilterValues;
            }

            // getRowFromKey throws instead of returning null, so the key path never yields a null
            // row.
            viewRow = getRowFromKey((Object[]) svcMsgRow.getRowFilterValues(), ky, svcMsgRow.getHandle());
            // The key path always enters batch mode and records the row and its old handle for the
            // listener callbacks fired during the change.
            mIsBatchModeOper = true;
            mChangedRow = viewRow;
            mChangedRowOldHandle = rowHandle;
        } else if (svcMsgRow.getServerObject() != null) {
            viewRow = svcMsgRow.getServerObject();
        } else {
        
            int rowIndex;
            if ((rowIndex = svcMsgRow.getRowIndex()) >= 0) {
                viewRow = rv.getRowAtRangeIndexInternal(rowIndex);
                if (throwOnNotFoundByIndex && viewRow == null) {
                    throw new RowNotFoundException(rv.getRowSet(), svcMsgRow.getRowIndex());
                }
            } else {
                viewRow = getRowFromHandle(svcMsgRow.getHandle());
            }
        }

        return viewRow;

    }
    


    /**
     * Searches the view object's query collections for the row with these filter values, key and
     * handle. A miss throws RowNotFoundException built from the view object name and the key.
     */
    public Row getRowFromKey(Object[] rowFilterValues, Key key, Object hdl) {
        Row row = ((ViewObjectImpl) rv.getViewObject()).findRowInQCs(rowFilterValues, key, hdl);
        if (row == null) throw new RowNotFoundException(false, rv.getViewObject().getName(), key);
        return row;
    }

    /**
     * Throwing counterpart of rv.getRowAtRangeIndexInternal, which returns null for an empty slot.
     */
    public Row getRowAtRangeIndex(int rowIndex) {
        Row row = rv.getRowAtRangeIndexInternal(rowIndex);
        if (row == null) throw new RowNotFoundException(rv.getRowSet(), rowIndex);
        return row;
    }
    
    /**
     * Throwing counterpart of rv.getRowFromHandle.
     */
    public Row getRowFromHandle(Object hdl) {
        Row row = rv.getRowFromHandle(hdl);
        if (row == null) throw new RowNotFoundException(rv.getRowSet(), hdl);
        return row;
    }
        
    /**
     * rowHandleMap, keyed by the request object, may already hold the resolved row or the
     * JboException raised when resolving it; a stored exception is rethrown here. Without a map
     * entry, the first int param is the row handle, so int params {42} resolve through
     * getRowFromHandle(Integer 42).
     */
    private Row getRowFromReq(Request svcMsgReq, HashMap rowHandleMap)
    {
        Object obj = null;
                
        if (rowHandleMap != null) {
            obj = rowHandleMap.get(svcMsgReq);
        }
                    
        if (obj == null) {
            RequestParams reqParams = (RequestParams) svcMsgReq;
            return getRowFromHandle(new Integer(reqParams.getIntParams()[0]));
        } else {
            if (obj instanceof JboException) {
                throw (JboException) obj;
            }
            return (Row) obj;
        }
    }

    

    /**
     * Carries out one iterator request chosen by the request's operation code. Each handled case
     * sets a response id and usually a return value (-1 unless the case sets one), and then one
     * SvcMsgResponseValues holding that single int is queued. An unrecognised code asserts and
     * returns false without a response; the batch state is cleared in every case.
     */
    public boolean syncIterator (RequestParams svcMsgReq, HashMap rowHandleMap) {
        ViewRowSetIteratorImpl rsi = rv;
        ViewRowSetImpl vrs = rsi.getRowSetImpl();
        ViewRowSetImpl workVRS = vrs;
        int action = svcMsgReq.getOperation();
        RequestParams reqParams = svcMsgReq;
        boolean[] booleanParams = reqParams.getBooleanParams();
        Object[] objParams = reqParams.getObjectParams();
        Object srcId = svcMsgReq.getSourceId();
        int rsiId = (srcId instanceof Integer) ? ((Integer) srcId).intValue() : -1;
        int retVal = -1;
        boolean refreshCache = false;
        SvcMsgIteratorState iteratorState = null;

        // The first boolean param asks for a cache refresh. It is passed to setRefreshCache, which
        // can only raise the flag, so false leaves a pending refresh in place.
        if (booleanParams != null && booleanParams.length > 0) {
            refreshCache = reqParams.getBooleanParams()[0];
        }
        
        try {


            // Two or more object params are read as [row filter values, iterator state]. Their
            // presence puts the request in batch mode even when the filter values are null.
            if (objParams != null && objParams.length >= 2) {
                Object[] rowFilterValues = (Object[]) objParams[0];
                iteratorState = (SvcMsgIteratorState) objParams[1];
                
                if (rowFilterValues != null) {
                    vrs.setCollectionForRowFilter(rowFilterValues, vrs.getViewLinkMode());
                    mRowFilterValues = rowFilterValues;
                }      
                                
                mIsBatchModeOper = true;
            }

            Row[] rows;
            Row row;
            int index;
            int resId = -1;

            setRefreshCache(refreshCache);
            
            // Only the range moves (17 and 18) restore the iterator from the client's state before
            // moving.
            if (mIsBatchModeOper) {
                if (action == 17 || action == 18) {
                    rsi.prepareForBatchMode(iteratorState, false);
                }
            }
    
            switch (action) {

            // Cases 9 to 12 move to the first, previous, next or last row and return the new
            // current row index, or -1 when there is no such row.
            case 9:
                
                if (rsi.first() != null) {
                    retVal = rsi.getCurrentRowIndex();
                }
    
                resId = 4105;
                break;

            case 10:

                if (rsi.previous() != null) {
                    retVal = rsi.getCurrentRowIndex();
                }

                resId = 4106;
                    
                break;

            case 11:

                if (rsi.next() != null) {   
                    retVal = rsi.getCurrentRowIndex();
                }

                resId = 4107;
                    
                break;
                    
            case 12:
                if (rsi.last() != null) {
                    retVal = rsi.getCurrentRowIndex();
                }

                resId = 4108;
                break;

            // processCurrentRow returns the absolute index even though it is called by range
            // index, so retVal is absolute. For example, with range start 20 and range index 3 it
            // is 23.
            case 13:
                
                index = reqParams.getIntParams()[0];

                if (rsi.setCurrentRowAtRangeIndex(index)) {
                    retVal = processCurrentRow(true, false);
                }
                
                resId = 4109;
                break;

            // The row comes from rowHandleMap or from the handle in the first int param; any
            // lookup failure propagates to the caller.
            case 14:
                
                row = getRowFromReq(svcMsgReq, rowHandleMap);
                
                if (rsi.setCurrentRow(row)) {
                    retVal = processCurrentRow(false, false);
                }
                
                resId = 4110;
                    
                break;

            // Only queues the current row as a type 4 entry; the response value stays -1.
            case 15:
                
                processCurrentRow(false, true);

                resId = 4111;
                    
                break;
            
            // Sends the requested row as a type 2 entry at index 0, without moving the iterator.
            case 16:
            {
                row = getRowFromReq(svcMsgReq, rowHandleMap);
                SvcMsgDataRow svcRow = makeSvcMsgRow(2, 0, (ViewRowImpl) row, null);
                addEntry(svcRow);
                resId = 4112;
                break;
            }

            // rangeAdjust is the number of rows the client reports removed. When it equals the
            // range size, the whole range is gone, so the cache is refreshed, the range is read
            // again and the current row moves to range index 0. Otherwise the next range is
            // shifted back by that count: with range size 10 and 3 removed,
            // getNextRangeSetWithAdjustment(-3).
            case 17:
            {
                int rangeAdjust = 0;
                
                if (mIsBatchModeOper) {
                    rangeAdjust = iteratorState.getRowsRemoved();
                }   
                
                int rowSlot = reqParams.getIntParams()[0];
                
                // When the iterator's current row is in slot 2 but the client reports a different,
                // non-negative slot, the current row is first moved to range index 0.
                if (rowSlot >= 0 && rowSlot != 2 && rsi.getCurrentRowSlot() == 2) {
                    rsi.setCurrentRowAtRangeIndex(0);
                }
                    
                if (rangeAdjust == rsi.getRangeSize()) {
                    refreshCache();
                    
                    rows = rsi.getAllRowsInRange();
                    
                    rsi.setCurrentRowAtRangeIndex(0);
                } else {
                    rows = rsi.getNextRangeSetWithAdjustment(-rangeAdjust);
                }

                // The response value is the number of rows in the new range.
                retVal = rows.length;

                resId = 4113;
                
                if (mIsBatchModeOper) {
                    // In batch mode the working-set sync is finished after the range has moved.
                    mMarshaller.getAMWrapper().finishSyncWorkingSet(null, false);
                }
                
                break;
            }  
                                                                                            
            case 18:
            {
                int rowSlot = reqParams.getIntParams()[0];
                
                // Mirrors case 17 for slot 3, but any client slot other than 3 triggers the move,
                // including a negative one.
                if (rowSlot != 3 && rsi.getCurrentRowSlot() == 3) {
                    rsi.setCurrentRowAtRangeIndex(0);
                }

                rows = rsi.getPreviousRangeSet();
                
                retVal = rows.length;

                resId = 4114;
                                    
                if (mIsBatchModeOper) {
                    mMarshaller.getAMWrapper().finishSyncWorkingSet(null, false);
                }
                
                break;
            }  

            case 19:
            
                rsi.reset();
                resId = 4115;

                break;

            // Refreshes the cache; outside a working set the current row is also queued as a
            // piggyback entry.
            case 20:

                refreshCache();

                if (!mMarshaller.isInWorkingSet()) {
                    processCurrentRow(false, true);
                }

                resId = 4116;
                break;
                                     
            // The new range start comes from the first int param; the response value stays -1.
            case 21:
                
                index = reqParams.getIntParams()[0];
                
                // Suppress piggyback messages while the iterator is repositioned.
                try {
                    mSuppressPiggyback++;
                    rsi.setRangeStart(index);

                } finally {
                    mSuppressPiggyback--;
                }
                
                resId = 4119;
                
                break;
                        
                default:
                    Diagnostic.ASSERT(false, "Unrecognized sync iterator request: " + Integer.toHexString(action));
                    
                    return false;

            }

            // Built once for all handled cases, from the response id and return value chosen
            // above.
            ResponseValues resp = new SvcMsgResponseValues(resId, mMgr.getRequestName()).setIntValues(new int[] {retVal});
            addEntry(resp); 
            
        } finally {
            cleanAfterBatchModeOper();
        }

        return true;
    }


    /**
     * Applies an insert or create request. It resolves the iterator that owns the row, finds or
     * creates the row, applies the incoming attributes and, when doInsert is true, inserts the row
     * at the client's index. In batch mode it also checks whether the new values move the row to
     * another filtered collection, which is then reported as a delete.
     */
    private boolean insertRow(SvcMsgDataRow svcMsgRow, boolean doInsert) {
        boolean processedOK = true;
        ViewRowSetIteratorImpl rsi = rv;
        int rowRSIId = svcMsgRow.getRowRSIId();
        RuntimeViewRowSetIteratorInfo rowRSI;
        
        // A row id of 0 or more names another registered iterator info, looked up through the
        // marshaller; otherwise this one is used.
        if (rowRSIId >= 0) {
            rowRSI = (RuntimeViewRowSetIteratorInfo) mMarshaller.getObject(new Integer(rowRSIId), RuntimeViewRowSetIteratorInfo.class);
        } else {
            rowRSI = this;
        }
        
        ViewRowSetImpl vrs = rsi.getRowSetImpl();
        ViewRowSetImpl workVRS = vrs;
        Object rowHandle = svcMsgRow.getHandle();
        Object cliRowHandle = rowHandle;
        // A non-null handle must be an Integer; no handle counts as 0, which means the row is new.
        int rowHdlVal = (rowHandle != null) ? ((Integer) rowHandle).intValue() : 0;
        Object rowFilterValues = svcMsgRow.getRowFilterValues();
        boolean isRowCurrent = svcMsgRow.isRowCurrent();

        Row viewRow;

        try {
            mChangeOper = 1;
            
            // A positive handle outside a working set names an existing row. It is found through
            // rowRSI, which throws if the handle is missing, and batch mode stays off on this
            // path.
            if (rowHdlVal > 0 && !mMarshaller.isInWorkingSet()) {
                viewRow = rowRSI.getRowFromHandle(rowHandle);
            } else {  
                // Master row handles are paired by position with the row set's master iterators.
                // Each master whose current row differs is moved to the row with that handle while
                // piggybacks are suppressed, so these moves produce no navigation entries.
                if (rowFilterValues != null && rowFilterValues instanceof MasterRowHandles) {
                    int[] mstHdls = ((MasterRowHandles) rowFilterValues).getMasterRowHandleValues();
                    RowSetIterator[] masterRSIs = workVRS.getMasterRowSetIterators();

                    for (int j = 0; j < mstHdls.length; j++) {
                        ViewRowSetIteratorImpl masterRSI = ViewObjectImpl.getImplObject(masterRSIs[j]);

                        Row mstRow = masterRSI.getRowFromHandle(new Integer(mstHdls[j]));

                        if (mstRow != null && !mstRow.equals(masterRSI.getCurrentRow()))  {
                            try {
                                mSuppressPiggyback++;
                                masterRSI.setCurrentRow(mstRow);
                            } finally {
                                mSuppressPiggyback--;
                            }
                        }
                     }

                    rowHandle = new Object[] { rowFilterValues, rowHandle };
                } else if (rowFilterValues != null) {
                    vrs.setCollectionForRowFilter((Object[]) rowFilterValues, vrs.getViewLinkMode());
                    workVRS.setOwnedByQC(true);
                    rowHandle = new Object[] { rowFilterValues, rowHandle };
                    mRowFilterValues = rowFilterValues;
                }
                
                // Reuse the row known by the client handle if there is one; otherwise create a new row.
                if (rowHdlVal <= 0) {
                    viewRow = rsi.createRow(); 
                } else {
                    viewRow = rv.getRowFromHandle(cliRowHandle);
                        
                    if (viewRow == null) {
                        viewRow = rsi.createRow();
                    }
                }

                // This path always runs the rest of the insert in batch mode.
                mIsBatchModeOper = true;
            }

            mChangedRow = viewRow;
            mChangedRowOldHandle = rowHandle;

            Object[] rowFilterParamValues = null;
            boolean didRowMove = false;
            
            // The view link mode is forced to 0 while the values are applied and restored in the
            // finally block below, even if the update throws.
            byte oldViewLinkMode = workVRS.getViewLinkMode();
            
            try {
                
                workVRS.setViewLinkMode((byte) 0);

                // Computes the filter values the row will have after the incoming attributes are
                // applied. If the current row filter no longer accepts them, the row set switches
                // to the collection for those values. didRowMove is set only when that produced a
                // different query collection.
                if (mIsBatchModeOper) {
                    
                    QueryCollection qc = workVRS.getQueryCollection();
    
                    RowFilter qcRowFilter = (qc == null) ? null : qc.getRowFilter();
                    
                    rowFilterParamValues = (qc == null) ? null : qc.getFilterParamValues((ViewRowImpl) viewRow, svcMsgRow.getAttributes(), 
                                                                   svcMsgRow.getAttributeIndices());
                    
                    if (qcRowFilter != null && !qcRowFilter.whereClauseParamQualifies(rowFilterParamValues)) {
                        workVRS.setCollectionForRowFilter(rowFilterParamValues, oldViewLinkMode);
                        
                        if (qc != workVRS.getQueryCollection()) {
                            didRowMove = true;
                        }
                    }
                }
    
                processedOK = updateRow(viewRow, svcMsgRow);

                byte newRowState;

                if ((newRowState = svcMsgRow.getNewRowState()) != 127) {
                    if (((ViewRowImpl) viewRow).getNewRowState() != newRowState) {
                        viewRow.setNewRowState(newRowState);
                    }
                }
            
            } finally {
                // Switches back to the collection for the original filter values, so the iterator
                // is left on the client's collection.
                if (didRowMove) {
                    workVRS.setCollectionForRowFilter((Object[]) rowFilterValues, (byte) 0);
                }
                workVRS.setViewLinkMode(oldViewLinkMode);
            }
            
            
            // A failed update outside batch mode inserts and reports nothing; in batch mode
            // processing continues even after a failed update.
            if (!processedOK && !mIsBatchModeOper) {
                // nothing to insert
            } else if (!doInsert) {
                processNewRow(7, -1, (ViewRowImpl) viewRow, rsi);
            } else {
                int rowIdx = svcMsgRow.getRowIndex();

                // The client index is absolute, and in batch mode it becomes range-relative. With
                // range start 20 and size 10, index 25 becomes 5, while index 40 moves the range
                // start to 40 and becomes 0; a negative range start counts as 0.
                if (rowIdx >= 0) {
               
                    if (mIsBatchModeOper) {
                        // A row whose values moved it to another collection is reported as a type
                        // 10 delete at the client's index and is not inserted here; the finally
                        // block still runs.
                        if (didRowMove) {
                            processDeleteRow(10, rowIdx, (ViewRowImpl) viewRow, null, rsi);
                            return processedOK;
                        }
                        
                        int rangeSize = rsi.getRangeSize();
                        int rangeStart = rsi.getRangeStart();
                        
                        if (rangeStart < 0) {
                            rangeStart = 0;
                        }
                        if (rangeSize > 0 && (rowIdx < rangeStart || rowIdx >= rangeStart + rangeSize)) {
                            rsi.setRangeStart(rowIdx);
                            rowIdx = 0;
                        } else {
                            rowIdx = rowIdx - rangeStart;
                        }
                    }
                    
                    
                    rsi.insertRowAtRangeIndex(rowIdx, viewRow);
                    
                    // The inserted row becomes current when the client marked it current;
                    // otherwise in batch mode its detail row sets are refreshed.
                    if (isRowCurrent) {
                        rsi.setCurrentRowAtRangeIndex(rowIdx);
                    } else if (mIsBatchModeOper) {
                        rsi.refreshDetailRowSet(viewRow);
                    }
                        
                } else if (rowFilterValues != null) {
                    rsi.doInsertRow(viewRow, isRowCurrent);
                } else if (mIsBatchModeOper) {
                    rsi.doInsertRow(viewRow, isRowCurrent);
                } else {
                    rsi.insertRow(viewRow);
                }
            }
            
            
         } finally {
             cleanAfterBatchModeOper();
             workVRS.setOwnedByQC(false);

         }

         return processedOK;
    }
    
    /**
     * Queues a type 21 entry for the row and the attribute indices that failed to apply, at the
     * client's row index.
     */
    private void revertUpdate(int rowIndex, int[] indexes, Row row) {
        addEntry(makeSvcMsgRow(21, rowIndex, (ViewRowImpl) row, 
                               indexes));
        
    }

    /**
     * Sets each sent attribute in order. Response values are unmarshalled first, and a LOB value
     * is synced with the row's existing LOB before it is set. A failing attribute does not stop
     * the others: all failures are added as exception entries, and one revert entry is sent at the
     * first. In bundled exception mode, deferred exceptions on the row also cause one revert, but
     * they do not change the result, which is false only when a setAttribute call threw.
     */
    private boolean updateRow(Row row, SvcMsgDataRow svcMsgRow) {
        
        boolean processedOK = true;
        int[] indexes = svcMsgRow.getAttributeIndices();
        
        if (indexes != null) {
            Object[] values = svcMsgRow.getAttributes();
        
            boolean updateReverted = false;

            for (int c = 0; c < indexes.length; c++) {
                try {
                    Object value = values[c];
                    if (value instanceof Response) {
                        value = SvcMsgDataRow.unMarshalValue(value, mMarshaller);
                    }
                     
                    if (value instanceof LobInterface) {
                        LobInterface lob = (LobInterface) row.getAttribute(indexes[c]);
                        if (lob != null) {
                            ((LobInterface) value).syncServerLob(lob);
                        }
                    }
                    row.setAttribute(indexes[c], value);
                } catch (Exception e) {
                    processedOK = false;

                    if (!updateReverted) {
                        revertUpdate(svcMsgRow.getRowIndex(), indexes, row);
                        updateReverted = true;
                    }
                    
                    addException(e);
                }
            }

            if (!updateReverted && indexes.length > 0) {
                if (mTrans.isBundledExceptionMode()) {
                    if (((ViewRowImpl) row).hasDeferredExceptions()) {
                        revertUpdate(svcMsgRow.getRowIndex(), indexes, row);
                        updateReverted = true;
                    }
                }
            }
        }
        
        byte newRowState;

        // A new-row state of 127 is skipped; any other value is applied only when it differs from
        // the row's current state.
        if ((newRowState = svcMsgRow.getNewRowState()) != 127) {
            if (((ViewRowImpl) row).getNewRowState() != newRowState) {
                row.setNewRowState(newRowState);
            }
        }

        return processedOK;
    }
    
    public RowSetIterator getRowSetIterator() {
        return rv;
    }


    /**
     * Reports instead of throwing. The stack trace is printed, a JboException has its entity
     * references mapped onto this iterator's view object, and the exception is queued with the
     * request name and iterator id.
     */
    public void addException (Exception e) {
        
        e.printStackTrace();
    
        if (e instanceof JboException) {
            ViewObject vo = rv.getViewObject();
            ((JboException) e).doEntityToVOMapping(vo.getApplicationModule(), new ViewObject[] {vo});
        }
        
        SvcMsgResponseException eEntry = new SvcMsgResponseException (mMgr.getRequestName(), e, mRSIId, false);

        addEntry(eEntry);
    }
    
    
    
    /**
     * The range is captured first. If fetching it ran processRangeRefresh through rangeRefreshed,
     * the counter has moved and no second refresh is queued.
     */
    public void refreshCache() {
        int oldRefreshCounter = mRefreshCounter;
        int rangeStart = rv.getRangeStart();
        int rowCount = rv.getRowCountInRange(); 
        Row[] rows = rv.getAllRowsInRange();

        if (mRefreshCounter == oldRefreshCounter) {
            processRangeRefresh(rv, rangeStart, rowCount, rows, null, false, false, false,
                    rv.isRangeAtBottom(),
                    rv.isRangeAtTop());
        }
    }
   
    /**
     * Queues event 4176 only when not suppressed and the row set reports that its maximum fetch
     * size was exceeded.
     */
    void processMaxFetchSizeReached() {
        if (mSuppressPiggyback > 0) {
            return;
        }

        if (rv.getRowSet().isMaxFetchSizeExceeded()) {
            addEntry(new SvcMsgResponseEvent(4176,
                                             mMgr.getRequestName(), mRSIId, ++mPBSeqId));
        }
    }
    
    /**
     * Also silenced while a surrogate row set exists. The range top and bottom flags are read from
     * rv, not from the event source.
     */
    public void rangeRefreshed(RangeRefreshEvent event) {

        if (mSuppressPiggyback > 0) {
            return;
        }
        
        if (mSurrogateVRS != null) {
            return;
        }
        
        if (Diagnostic.isOn()) {
            Diagnostic.println(event.toString());
        }
        
        boolean isNewCollection = event.isNewCollection();
        boolean initFlag = event.isReset();
        boolean resetPosFlag = event.isPosReset();

        processRangeRefresh(event.getSource(), event.getRangeStart(), event.getRowCountInRange(), event.getAllRowsInRange(), event.getMasterRows(), isNewCollection, initFlag, resetPosFlag, rv.isRangeAtBottom(), rv.isRangeAtTop());
    }

    
    /**
     * Returns the absolute index of the current row, or -1 when there is none. Type 3 entries
     * carry a range-relative index and type 4 entries an absolute one: with current index 27 and
     * range start 20, byRangeIndex gives an entry at 7 and still returns 27.
     */
    int processCurrentRow(boolean byRangeIndex, boolean addPiggy) {
        int retVal = -1;
        Row row = rv.getCurrentRow();
        int rowTyp = byRangeIndex ? 3 : 4;
        
        if (row != null) {
            int rowIndex = rv.getCurrentRowIndex();
            
            retVal = rowIndex;

            if (byRangeIndex)  {
                rowIndex -= rv.getRangeStart();
            }

            if (addPiggy) {
                addEntry(makeSvcMsgRow(rowTyp, rowIndex, (ViewRowImpl) row, null));
            }
        }

        return retVal;
    }


    
    /**
     * Queues the refresh event and then marks the cache as fresh, so navigated does not refresh
     * again until setRefreshCache(true).
     */
    void processRangeRefresh(Object srcObj, int rangeStart, int rowCount, Row[] rows, Row[] masterRows,
                             boolean isNewCollection, boolean initFlag, boolean resetPosFlag, boolean rangeAtBottom, boolean rangeAtTop) {

        SvcMsgResponseRowEvent respEvent =
            doRefreshCache(srcObj, rangeStart, rowCount, rows, masterRows, isNewCollection,
                           initFlag, resetPosFlag, rangeAtBottom, rangeAtTop, null, -1);

        addEntry(respEvent);
        mRefreshCache = false;
        mRefreshCounter++;
    }

         
    /**
     * Where-clause params of the row filter on the row set's query collection, or null when there
     * is no collection or no filter.
     */
    static Object[] getRowFilterValues(ViewRowSetImpl vrs) {
        QueryCollection qc =  vrs.getQueryCollection();
        
        if (qc != null) {
            RowFilter rowFilter = qc.getRowFilter();

            if (rowFilter != null) {
                return rowFilter.getWhereClauseParams();
            }
        }
        
        return null;
    }
    
    
    private Object[] getRowFilterValues() {
                    
        return getRowFilterValues(rv.getRowSetImpl());
    } 
    
    /**
     * Builds event 4098 with the range start before and after the scroll, and attaches only the
     * rows that came into view, as type 6 at their range indexes. For example, 3 new rows starting
     * at index 7 add the rows at 7, 8 and 9, skipping any empty slot.
     */
    public void rangeScrolled(ScrollEvent event) {
        if (mSuppressPiggyback > 0) {
            return;
        }

        if (Diagnostic.isOn()) {
            Diagnostic.println(event.toString());
        }
        
        ViewRowSetIteratorImpl rsi = ViewObjectImpl.getImplObject(event.getSource());
        
        int rsiId = mRSIId;
        int rowCount = event.getRowCountInRange();
        int rangeStart = event.getRangeStart();
        int rangeStartBefore = event.getRangeStartBefore();
        int numNewRows = event.getNewRowCountInRange();
        int indxNewRow = event.getFirstNewRowRangeIndex();
        
        SvcMsgResponseRowEvent respEvent = 
            new SvcMsgResponseRowEvent(4098, mMgr.getRequestName(), rsiId,
                                       rowCount, rangeStartBefore, rangeStart, ++mPBSeqId, false, false, false, rsi.isRangeAtBottom(), rsi.isRangeAtTop());

        if (rsi.getRowSetImpl().isRangePaging()) {
            // Force the range to be fetched.
            rsi.getAllRowsInRange(); 
        }

        for (int j = 0; j < numNewRows; j++, indxNewRow++) {
            ViewRowImpl viewRow = (ViewRowImpl) rsi.getRowAtRangeIndexInternal(indxNewRow);

            if (viewRow != null) {
                respEvent.addRow(sMakeSvcMsgRow(mMarshaller, 6, rsiId, indxNewRow, viewRow, viewRow.getHandle(), viewRow.getNewRowState(), (int[]) null));
            }
        }
 
        respEvent.setRowFilterValues(getRowFilterValues());
        addEntry(respEvent);
    }


    /**
     * Queues a type 0 entry carrying the changed attribute indices. In a working set, the handle
     * is wrapped as {params, handle} when the row's filter has where-clause params.
     */
    public void rowUpdated(UpdateEvent event) {

        if (mSuppressPiggyback > 0) {
            return;
        }
        
        if (Diagnostic.isOn()) {
            Diagnostic.println(event.toString());
        }
        
        ViewRowImpl row = (ViewRowImpl) event.getRow();
        Object rowHandle = row.getHandle();
        byte newRowState = (row != null) ? row.getNewRowState() : (byte) 127;

        if (row != null && mMarshaller.isInWorkingSet()) {
            RowFilter rowFilter = row.getQueryCollection(null).getRowFilter();
            Object[] paramVals = (rowFilter != null) ? rowFilter.getWhereClauseParams() : null;

            if (paramVals != null && paramVals.length > 0) {
                rowHandle = new Object[] { paramVals, rowHandle };
            }
        }

        addEntry(sMakeSvcMsgRow(mMarshaller, 0, mRSIId, event.getRowIndex(), row, rowHandle, newRowState, event.getChangedAttrIndices()));
    }
    
    
    /**
     * First runs any pending cache refresh, then reports the absolute and range-relative index of
     * the current row. Slots 2 and 3 report -1 for both, and a negative range size makes the two
     * equal. With range start 20 and size 10, index 25 gives range index 5 and index 35 gives -1.
     */
    public void navigated(NavigationEvent event) {
        if (mSuppressPiggyback > 0) {
            return;
        }
        
        if (Diagnostic.isOn()) {
            Diagnostic.println(event.toString());
        }
        
        if (mRefreshCache && rv.isRefreshed()) {
            refreshCache();
        }

        RowSetIterator rsi = (RowSetIterator) event.getSource();
        
        int rowSlot = rsi.getCurrentRowSlot();
        int absRowIndex;
        int rangeRowIndex;
    
        if (rowSlot == 2 || rowSlot == 3) {
            absRowIndex = -1;
            rangeRowIndex = -1;
        } else {
            int rangeSize = rsi.getRangeSize();
            int rangeStart = rsi.getRangeStart();

            absRowIndex = rsi.getCurrentRowIndex();
        
            if (rangeSize < 0) {
                rangeRowIndex = absRowIndex;
            } else {
                if (rangeStart < 0 || absRowIndex < rangeStart || absRowIndex >= rangeStart + rangeSize) {
                    rangeRowIndex = -1;
                } else {
                    rangeRowIndex = absRowIndex-rangeStart;
                }
            }
        }

        // When the current row lies outside the client's range, the row itself is sent so the
        // client has it.
        if (rangeRowIndex < 0 && absRowIndex >= 0)  {
            processCurrentRow(false, true);
        }
       
        // Filter values from the request being applied take precedence over the iterator's own.
        Object rowFilterValues = mRowFilterValues;
                
        if (rowFilterValues == null) {        
            rowFilterValues = getRowFilterValues();
        }
        
        addEntry(new SvcMsgResponseNavig(mMgr.getRequestName(), mRSIId, 
                                         absRowIndex, rangeRowIndex, rowSlot, (Object[]) rowFilterValues));
        
    }

    
    /**
     * The pulled row is the row at range start plus the event's row count in range, the row just
     * past the rows left in the range. For example, with start 20 and 9 rows it is row 29, which
     * may be null. The entry is type 10 unless this is the removal of mChangedRow, which gives 13,
     * or 14 when a sync has occurred and this iterator was marshalled in this message.
     */
    public void rowDeleted(DeleteEvent event) {
        if (mSuppressPiggyback > 0) {
            return;
        }
        
        if (Diagnostic.isOn()) {
            Diagnostic.println("Delete " + event.toString());
        }

        int rowCount = event.getRowCountInRange();
        ViewRowSetIteratorImpl rsi = ViewObjectImpl.getImplObject(event.getSource());
                    
        ViewRowImpl deletedRow = (ViewRowImpl) event.getRow();
        ViewRowImpl pulledRow = null;


        ViewRowSetImpl vrs = (mSurrogateVRS != null) ? mSurrogateVRS : rsi.getRowSetImpl();

        pulledRow = (ViewRowImpl) vrs.getRow(rsi.getRangeStart()+rowCount);
         
        int dataRowTyp = 10;
        
        if (mChangeOper == 10) {
            if (event.getRow() == mChangedRow) {
                if (mMarshaller.hasSyncROTOccurred() && mMarshaller.isMarshalledInThisMsg(mRSIId)) {
                    dataRowTyp = 14;
                } else {
                    dataRowTyp = 13;
                }
            }
        }
        
        processDeleteRow(dataRowTyp, event.getRowIndex(), deletedRow, pulledRow, rsi);
    }

    
    /**
     * The entry carries the pulled row, not the deleted one, together with its handle and state,
     * or null and 127 when no row was pulled. In a working set the handle is wrapped with filter
     * params, using the pulled row's params or, without a pulled row, the deleted row's as
     * {params, null}. Range top and bottom are sent only when the row set has been executed.
     */
    private void processDeleteRow(int rowOp, int rowIndex, ViewRowImpl deletedRow, 
                                  ViewRowImpl pulledRow, ViewRowSetIteratorImpl rsi) {
        Object rowHandle = null;
        byte newRowState = 127;
        boolean isInWorkingSet = mMarshaller.isInWorkingSet();
        
        if (pulledRow != null) {
            rowHandle = pulledRow.getHandle();
            newRowState = pulledRow.getNewRowState();
                   
            if (isInWorkingSet) {
                    Object[] paramVals = pulledRow.getQueryCollection(null).getRowFilter().getWhereClauseParams();
                    
                    if (paramVals != null && paramVals.length > 0) {
                        rowHandle = new Object[] { paramVals, rowHandle };
                    }   
            }
            
        } else if  (isInWorkingSet) {
                    Object[] paramVals = deletedRow.getQueryCollection(null).getRowFilter().getWhereClauseParams();
                    
                    if (paramVals != null && paramVals.length > 0) {
                        rowHandle = new Object[] { paramVals, null };
                    }   
        }
        
        SvcMsgDataRow dataRow = sMakeSvcMsgRow(mMarshaller, rowOp, mRSIId, rowIndex, 
                                               pulledRow, rowHandle, newRowState, (int[]) null);

        boolean isRowSetExecuted = rsi.getRowSetImpl().isExecuted();
        
        dataRow.setRowSetExecuted(isRowSetExecuted);
        
        if (isRowSetExecuted) {
            dataRow.setRangeAtBottom(rsi.isRangeAtBottom());
            dataRow.setRangeAtTop(rsi.isRangeAtTop());
        }

        dataRow.setOldHandle(mChangedRowOldHandle);

        addEntry(dataRow);

    }

    /**
     * Reports the inserted row as type 1 at the event's row index.
     */
    public void rowInserted(InsertEvent event) {
        
        if (mSuppressPiggyback > 0) {
            return;
        }

        if (Diagnostic.isOn()) {
            Diagnostic.println("Insert " + event.toString());
        }
        
        ViewRowImpl row = (ViewRowImpl) event.getRow();

        processNewRow(1, event.getRowIndex(), row, ViewObjectImpl.getImplObject(event.getSource()));

    }
    
    /**
     * In a working set, the row this info is inserting on rv itself is skipped while a surrogate
     * exists; other rows get their handle wrapped with the filter params. When the row is
     * mChangedRow, the client's old handle is attached as well.
     */
    private void processNewRow(int rowOp, int rowIndex, ViewRowImpl row, ViewRowSetIteratorImpl rsi) {
        Object rowHandle = row.getHandle();
                                        
        if (mMarshaller.isInWorkingSet()) {
            if (mSurrogateVRS != null && row == mChangedRow && mChangeOper == 1 && rv == rsi) {
                return;
            }
            
            Object[] paramVals = null;

            RowFilter rowFilter = row.getQueryCollection(null).getRowFilter();

            if (rowFilter != null) {
                paramVals = rowFilter.getWhereClauseParams();
                if (paramVals != null && paramVals.length > 0) {
                    rowHandle = new Object[] { paramVals, rowHandle };
                }
            }
        }
        
        SvcMsgDataRow svcMsgRow = sMakeSvcMsgRow(mMarshaller, rowOp, mRSIId, rowIndex, row, rowHandle, row.getNewRowState(), (int[]) null);
        
        if (row == mChangedRow) {
            svcMsgRow.setOldHandle(mChangedRowOldHandle);
        }
        
        addEntry(svcMsgRow);
    }
    
    /**
     * Queues event 4100 with the iterator's current filter values.
     */
    public void iteratorReset(RowSetManagementEvent event) {
        
        if (mSuppressPiggyback > 0) {
            return;
        }
        
        if (Diagnostic.isOn()) {
            Diagnostic.println(event.toString());
        }
        
        int rsiId = mRSIId;
        SvcMsgResponseEvent respEvent =
            new SvcMsgResponseEvent(4100, mMgr.getRequestName(), rsiId, ++mPBSeqId);
        
        respEvent.setObjectValues(getRowFilterValues());
        addEntry(respEvent);
    }

    /**
     * Queues event 4101 and then unregisters this object from the marshaller; the listener
     * registrations on rv stay until close is called.
     */
    public void iteratorClosed(RowSetManagementEvent event) {
        if (mSuppressPiggyback > 0) {
            return;
        }
                
        if (Diagnostic.isOn()) {
            Diagnostic.println(event.toString());
        }
        
        int rsiId = mRSIId;
        SvcMsgResponseEvent respEvent =
            new SvcMsgResponseEvent(4101, mMgr.getRequestName(), rsiId, ++mPBSeqId);
        
        respEvent.setObjectValues(getRowFilterValues());
        addEntry(respEvent);

        mMarshaller.removeObject(this);

    }
    
    /**
     * Undoes both registrations made in initRowSetIterator.
     */
    void close () {
        rv.removeListener(this);
        rv.removeManagementListener(this);
    }
    
    /**
     * Reactivates the iterator's state after unmarshalling, but only when it has a row set.
     */
    public void unMarshalled() {
        if (rv.getRowSetImpl() != null) {
            rv.activateIteratorState(null, true);
        }
    }
    

    public void marshalled() {
    
    }
    

    /**
     * Builds a refresh event for the current range and returns it without queuing it, with
     * listeners suppressed while the rows are read. executeQueryForce is passed as both the reset
     * and the position-reset flag. Unlike processRangeRefresh, it leaves mRefreshCache and
     * mRefreshCounter unchanged.
     */
    public Object collectDataRows(AccTravDef accTravDef, int accTravLimit, boolean executeQueryForce) {
        try {
            mSuppressPiggyback++;
            
            int rangeStart = rv.getRangeStart();
            int rowCount = rv.getRowCountInRange();
                        
            Row[] rows;
            
            rows = rv.getAllRowsInRange();
                  
            SvcMsgResponseRowEvent event = doRefreshCache(rv, rangeStart, rowCount, rows, 
                                                         null, false, executeQueryForce, executeQueryForce,
                                                         rv.isRangeAtBottom(),
                                                         rv.isRangeAtTop(), accTravDef, accTravLimit);
            return event;
        } finally {
            mSuppressPiggyback--;
        }
        
    }
    
    /**
     * Builds event 4097, whose before-start value is 0 for an executed row set and -1 otherwise.
     * Each non-null range row becomes a type 5 row at its position in the array, and a row count
     * of 0 adds no rows. Master row handles must be Integers; a null master row leaves 0 at its
     * position.
     */
    private SvcMsgResponseRowEvent doRefreshCache(Object srcObj, int rangeStart, int rowCount, Row[] rows, Row[] masterRows,
                                                  boolean isNewCollection, boolean initFlag, boolean resetPosFlag, boolean rangeAtBottom, boolean rangeAtTop, 
                                                  AccTravDef accTravDef, int accTravLimit) {
                
        SvcMsgResponseRowEvent respEvent = new SvcMsgResponseRowEvent(4097, 
                                                                      mMgr.getRequestName(), 
                                                                      mRSIId, rowCount,
                                                                      (rv.getRowSetImpl().isExecuted()) ? 0 : -1, 
                                                                      rangeStart, ++mPBSeqId, isNewCollection, initFlag, 
                                                                      resetPosFlag, rangeAtBottom, rangeAtTop);
     
        ViewRowImpl viewRow;

        if (rowCount != 0) {
            for (int i=0; i < rows.length; i++) {
                viewRow = (ViewRowImpl) rows[i];

                if (viewRow != null) {
                    respEvent.addRow(sMakeSvcMsgRowForAcc(mMarshaller, 5, 
                                                          mRSIId, i, viewRow, viewRow.getHandle(), 
                                                          viewRow.getNewRowState(), (int[]) null,
                                                          accTravDef, accTravLimit));
                    

                    if (mIsForOneRow) {                   
                        break;
                    }
                }
            }
        }
        
        respEvent.setRowFilterValues(getRowFilterValues());
        
        respEvent.setRangeSize(rv.getRangeSize());
        
        if (masterRows != null) {
            int[] masterRowHandles = new int[masterRows.length];

            for (int j=0; j < masterRows.length; j++) {
                viewRow = (ViewRowImpl) masterRows[j];

                if (viewRow != null) {
                    masterRowHandles[j] = ((Integer)viewRow.getHandle()).intValue();
                }
            }
            
            respEvent.setMasterRowHandles(masterRowHandles);
            return respEvent;
        }

        return respEvent;
    }
    
    /**
     * Refreshes only row sets that have executed a query.
     */
    void refreshIfExecuted() {
        if (rv.getRowSetImpl().isExecuted()) {
            refreshCache();
        }
    }

    
    public boolean isForOneRow() {
        return mIsForOneRow;
    }

    /**
     * Affects only later doRefreshCache calls, which then send at most one row.
     */
    public void setForOneRow(boolean b) {
        mIsForOneRow = b;
    }

}
