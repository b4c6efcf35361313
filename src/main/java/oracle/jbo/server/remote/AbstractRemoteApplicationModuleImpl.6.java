package oracle.jbo.server.remote;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.CustomClassNotFoundException;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.SvcMethodRequest;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ApplicationModuleRemoteAdapter;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.ResponseRef;
import oracle.svcmsg.ServiceMessage;

/**
 * Server-side remote adapter for an application module: reads service
 * messages, dispatches their requests to the matching handlers and creates
 * the object marshaller.
 */
public abstract class AbstractRemoteApplicationModuleImpl implements ApplicationModuleRemoteAdapter,
                                                       ViewClearCacheListener, WSApplicationModuleMarshaller,
                                                       TransactionStateListener, JboExceptionHandler
{
  /**
   * Transient, so it is not serialized with the adapter and is null after deserialization.
   */
  private transient ApplicationModuleImpl mAppModuleImpl;
  /**
   * Reset to null at the start and end of each batch in processSvcMsgEntries.
   */
  private transient HashMap mRowHandleMap;

  // -----------------------------------------------------------------------------------------------
  // -- MESSAGE PROCESSING
  // -----------------------------------------------------------------------------------------------

  private int clearVOCache(Request request, int status)
  {
    // Does nothing when the source does not resolve to a view object. The incoming status passes
    // through unchanged either way.
    ViewObjectImpl vo = getSourceAsVO(request);
    if (vo != null)
      vo.clearCache();
    return status;
  }

  /**
   * Removes the adapted application module and drops the reference to it.
   */
  public void remove()
  {
    // Clearing the reference after removal makes a second call a no-op.
    if (mAppModuleImpl != null)
    {
      mAppModuleImpl.remove();
      mAppModuleImpl = null;
    }
  }

  private boolean readServiceMessage(ServiceMessage anRRC)
  {
    if (anRRC == null)
      return true;
    // Every non-null message goes through the manager before the early return below, so even an
    // empty one is prepared.
    getSvcMsgManager().prepareForServiceMessage(this, anRRC);
    if (anRRC instanceof JboServiceMessage)
    {
      JboServiceMessage jsm = (JboServiceMessage) anRRC;
      if (!getSvcMsgManager().isLocal())
      {
        byte[] sr = jsm.getSerRequests();
        // For a message that is not local, a serialized request block that is null or 4 bytes or
        // fewer, with no requests present, counts as empty. It returns true without unmarshalling
        // or dispatching anything.
        if ((sr == null || sr.length <= 4) && jsm.getRequests().size() == 0)
          return true;
      }
      // Requests are unmarshalled with this adapter's marshaller before the sync request and the
      // request list are read.
      jsm.unmarshal(getObjectMarshaller());
      SvcMsgRequestParams syncReq = jsm.getSyncROTReq();
      // The sync request is optional. When present, the marshaller's table is synced with the
      // adaptee before any request is dispatched.
      if (syncReq != null)
      {
        // the first object parameter holds the ids to sync with the marshaller
        ArrayList brokenIDs = (ArrayList) ((RequestParams) syncReq).getObjectParams()[0];
        ((ObjectMarshallerImpl) this.getObjectMarshaller()).syncROT(brokenIDs, getAdaptee());
      }
    }
    // The message name is set before dispatch. The result is true only if the final status of the
    // batch is 0.
    getSvcMsgManager().setSvcMsgName(anRRC.getName());
    boolean ret = processSvcMsgEntries(anRRC.getRequests().toArray());
    return ret;
  }

  private int postRows(Request req, int status)
  {
    // A nonzero status from an earlier request in the batch makes this post a no-op that passes
    // that status on unchanged.
    if (status != 0)
      return status;
    RuntimeViewRowSetIteratorInfo si = getSourceAsRVI(req);
    if (si != null)
    {
      if (!si.processChanges((RequestParams) req))
        return 32768;
    }
    // A source that does not resolve to a RuntimeViewRowSetIteratorInfo yields success, not
    // failure.
    return 0;
  }

  /**
   * Dispatches one request by its operation code and returns the status for the next request.
   * processSvcMsgEntries treats a final status of 0 as success. Codes 9 to 21 all go to
   * syncIterator.
   */
  protected int processSvcMsgRequest(Request req, int status)
  {
    switch (req.getOperation())
    {

      case 1: return removeRow(req, status);
      case 2: return validateRow(req, status);
      case 3: return lockRow(req, status);
      case 4: return refreshRow(req, status);
      case 5: return setNewRowState(req, status);
      case 6: return removeRowFromCollection(req, status);
      case 7: return removeRowAndRetain(req, status);
      case 8 : return postRows(req, status);
      case 9 :
      case 10 :
      case 11 :
      case 12 :
      case 13 :
      case 14 :
      case 15 :
      case 16 :
      case 17 :
      case 18 :
      case 19 :
      case 20 :
      case 21 :
           return syncIterator(req, status);



      case 22: return getRowCountInRange(req, status);
      case 23: return setRangeSize(req, status);
      case 24: return hasMoreRows(req, status);
      case 25: return isRangeAt(req, status);
      case 26: return scroll(req, status);

      case 27: return getRowCount(req, status);
      case 28: return getFetchedRowCount(req, status);
      case 29: return isRowValidation(req, status);
      case 30: return getIterMode(req, status);
      case 31: return setIterMode(req, status);
      case 32: return setRowValidation(req, status);

      case 33: return getRow(req, status);
      case 34: return findByKey(req, status);
      case 35: return findByEntity(req, status);
      case 36: return isAttributeUpdateable(req, status);
      case 37: return createRow(req, status);
      case 38: return createAndInitRow(req, status);
      case 39: return createDetailRowSet(req, status);
      case 40: return getDetailRowSets(req, status);
      case 41: return readLob(req, status);
      case 42: return writeLob(req, status);
      case 43: return closeLob(req, status);
      case 44: return readRowXML(req, status);
      case 45: return writeRowXML(req, status);
      case 46: return writeRowXMLWithMap(req, status);
      case 47: return findAndSetCurrentRowByKey(req, status);

      case 48: return getDefaultRowSetIterator(req, status);
      case 49: return createRowSetIterator(req, status);
      case 50: return getRowSetIterators(req, status);
      case 51: return findRowSetIterator(req, status);
      case 52: return getMasterRowSetIterators(req, status);
      case 53: return executeQuery(req, status);
      case 54: return isExecuted(req, status);
      case 55: return getEstimatedRowCount(req, status);
      case 56: return isFetchComplete(req, status);
      case 57: return setForwardOnly(req, status);
      case 58: return setAssociationConsistent(req, status);

      case 59: return getWhereClauseParams(req, status);
      case 60: return setWhereClauseParam(req, status);
      case 61: return setWhereClauseParams(req, status);

      case 62: return setMasterRowSetIterator(req, status);
      case 63: return removeMasterRowSetIterator(req, status);

      case 64: return readRowSetXML(req, status);
      case 65: return writeRowSetXML(req, status);
      case 66: return writeRowSetXMLWithMap(req, status);
      case 67: return getAccessMode(req, status);
      case 68: return setAccessMode(req, status);
      case 69: return defineNamedWhereClauseParam(req, status);
      case 70: return removeNamedWhereClauseParam(req, status);
      case 71: return getNamedWhereClauseParam(req, status);


      case 80: return getDefaultRowSet(req, status);
      case 81: return createRowSet(req, status);
      case 82: return getRowSets(req, status);
      case 83: return findRowSet(req, status);
      case 84: return getViewLinks(req, status);
      case 85: return getQuery(req, status);
      case 86: return getWhereClause(req, status);
      case 87: return setWhereClause(req, status);
      case 88: return applyViewCriteria(req, status);
      case 89: return getOrderByClause(req, status);
      case 90: return setOrderByClause(req, status);
      case 91: return getAttributeDefInfo(req, status);
      case 93: return getAttrIndicesForEntityAttr(req, status);
      case 92 : return addDynamicAttribute(req,status);
      case 94: return clearVOCache(req, status);
      case 95: return findAndReadRowXML(req, status);
      case 96: return getMaxFetchSize(req, status);
      case 97: return setMaxFetchSize(req, status);
      case 98: return getQueryOptimizerHint(req, status);
      case 99: return setQueryOptimizerHint(req, status);
      
      case 100: return findViewLinkAccessor(req, status);
      case 101: return getViewCriteria(req, status);
      case 106: return setRowMatch(req, status);
      case 107: return getRowMatch(req, status);
      case 108: return setQueryMode(req, status);
      case 110: return getQueryMode(req, status);

      case 112: return getApplicationModuleNames(req, status);
      case 113: return getViewObjectNames(req, status);
      case 114: return getViewLinkNames(req, status);
      case 115: return getPackageNames(req, status);
      case 116: return getApplicationModuleDefNames(req, status);
      case 117: return getAllApplicationModuleDefNames(req, status);
      case 118: return getEntityDefNames(req, status);
      case 119: return getAllEntityDefNames(req, status);
      case 120: return getViewDefNames(req, status);
      case 121: return getAllViewDefNames(req, status);
      case 122: return getEntityAssociationDefNames(req, status);
      case 123: return getAllEntityAssociationDefNames(req, status);
      case 124: return getViewLinkDefNames(req, status);
      case 125: return getAllViewLinkDefNames(req, status);
      case 126: return loadPackage(req, status);
      case 128: return createViewObject(req, status);
      case 129: return createViewObjectFromQueryClauses(req, status);
      case 130: return createViewObjectFromQueryStmt(req, status);
      case 131: return createViewLink(req, status);
      case 132: return createViewLinkFromEntityAssocName(req, status);
      case 133: return createViewLinkBetweenViewObjects(req, status);
      case 134: return createComponentObject(req, status);
      case 135: return findViewObject(req, status);
      case 136: return findViewLink(req, status);
      case 137: return findComponentObject(req, status);
      case 138: return findRSIForEntity(req, status);
      case 139: return findViewObjectUsingEntity(req, status);
      case 140: return removeComponent(req, status);
      case 141: return clearVOCaches(req, status);

      case 143: return syncWorkingSet(req, status);
      case 144: return getVersion(req, status);
      case 145: return getLocale(req, status);
      case 146: return setLocale(req, status);
      case 147: return getStyles(req, status);
      case 148: return setStyles(req, status);
      case 149: return getProperties(req, status);
      case 150: return refreshProperty(req, status);
      case 151: return setProperty(req, status);
      case 152: return getVOProperties(req, status);
      case 153: return setVOProperty(req, status);
      case 154: return refreshVOProperty(req, status);
      case 155: return getVOAttrProperties(req, status);
      case 156: return fetchAttributeProperties(req, status);
      case 157: return getDomainValue(req, status);
      case 158: return invokeDomainMethod(req, status);
      case 159: return fetchAttributePropertiesMap(req, status);
      case 160 : return setStoreForPassiveState(req, status);
      case 161 : return reservePassivationId(req, status);
      case 162 : return passivateStateWithId(req, status);
      case 163 : return passivateState(req, status);
      case 164 : return activateStateWithInfo(req, status);
      case 165 : return prepareSession(req, status);
      case 166 : return removeState(req, status);
      case 167 : return resetState(req, status);
      case 168 : return passivateState2(req, status);
      case 169 : return passivateStateWithId2(req, status);
      case 170 : return activateState2(req, status);
      case 171 : return getMostRecentStackId(req, status);
      case 172 : return reserveSnapshotId(req, status);
      // Operation 173 must arrive as a SvcMethodRequest and 4320 as a ResponseRef. Otherwise the
      // cast throws ClassCastException, which processSvcMsgEntries passes to addException.
      case 173 : return executeMethod((SvcMethodRequest)req, status);
      case 174 : return getUserRoles(req, status);
      case 175 : return resetStateWithFlags(req,status);
      case 176 : return rollback(req,status);
      case 177 : return commit(req,status);
      case 178 : return commitAndSaveChangeSet(req,status);
      case 179 : return postChanges(req,status);
      case 180 : return validate(req, status);
      case 181 : return isTransactionDirty(req,status);
      case 182 : return executeCommand(req,status);
      case 183 : return dumpQueryResult(req,status);
      case 184 : return reconnectWithoutForce(req, status);
      case 185 : return reconnect(req,status);
      case 186 : return connectUsingURL(req,status);
      case 187 : return connectUsingInfo(req,status);
      case 188 : return connectUsingUserPassword(req,status);
      case 189 : return connectToDataSource(req,status);
      case 190 : return connectToDSUsingUserPassword(req,status);
      case 191 : return connectToDSUsingEnvUserPassword(req, status);
      case 192 : return connectToDSUsingEnv(req,status);
      case 193 : return disconnect(req,status);
      case 194 : return disconnectWithRetainState(req,status);
      case 195 : return isConnected(req,status);
      case 196 : return getConnectionMetadata(req,status);
      case 197 : return getLockingMode(req,status);
      case 198 : return setLockingMode(req,status);
      case 199 : return isBundledExceptionMode(req,status);
      case 200 : return setBundledExceptionMode(req,status);
      case 201 : return isClearCacheOnCommit(req,status);
      case 202 : return setClearCacheOnCommit(req,status);
      case 203 : return isClearCacheOnRollback(req,status);
      case 204 : return setClearCacheOnRollback(req,status);
      case 205 : return applyChangeSet(req,status);
      case 206: return removeChangeSet(req,status);
      case 207 : return clearEntityCache(req,status);
      case 208: return transPostRowOp(req,status);
      case 209 : return transPostGetAttr(req,status);
      case 210 : return transPostSetAttr(req,status);
      case 211 : return passivateStateForUndo(req,status);
      case 212 : return activateStateForUndo(req,status);
      case 213 : return isValidIdForUndo(req,status);
      case 215 : return doPoolMessage(req, status);

      case 216 : return setReleaseLevel(req,status);
      case 217 : return applyVOSortCriteria(req,status);
  
      // Application module requests
      case 256 : return createApplicationModule(req, status);
      case 257 : return findApplicationModule(req, status);
      case 258:
        {
          // Adds the application module info as an entry and returns 0, whatever status came in.
          getSvcMsgManager().addEntry(getApplicationModuleInfo());
          return 0;
        }
      case 259: return createViewObjectOnEntity(req, status);
      case 260: return createViewObjectOnRowSet(req, status);
      case 261: return findViewObjectWithParameters(req, status);


      case 320: return sendDataRow(req, status);
      case 321: return isRowDead(req, status);

      case 384: return refreshVariables(req, status);
      case 387: return addVariable(req, status);
      case 388: return removeVariable(req, status);
      case 389: return setVariableValue(req, status);
      case 390: return variableChanged(req, status);

      case 448:
        return findByViewCriteria(req, status);
                                
      case 512: return setSortBy(req, status);
      
      case 513 : return getSortBy(req,status);

      case 514 : return getQueryTimeOut(req,status);

      case 515 : return setQueryTimeOut(req,status);

      case 516 : return cancelQuery(req,status);

      case 517 : return getDMLOperationTimeOut(req,status);

      case 518 : return setDMLOperationTimeOut(req,status);

      case 519 : return cancelDMLOperations(req,status);

      case 142:
        return transformExceptionParams(req, status);
      
      // Response requests
      case 4320 :
      {
        return remarshal((ResponseRef) req, status);
      }     
      // An unknown code fails the assertion and hands 32768 on as the status.
      default:
        {
          Diagnostic.ASSERT(false, "Unrecognized service message request: "
              + Integer.toHexString(req.getOperation()));
        }
        return 32768;
    } // switch
  }

  private boolean processSvcMsgEntries(Object[] dataRowCollection)
  {
    int status = 0;
    getMarshaller().getSyncMode();
    boolean processedRowHandles = false;
    // A null or empty batch counts as success. The row-handle map is left untouched.
    if (dataRowCollection == null || dataRowCollection.length == 0)
      return true;
    // The row-handle map is cleared before and after each batch, so handles never carry over from
    // one message to the next.
    mRowHandleMap = null;
    int[] rsNeedsInsertEvents = null;
    try
    {
      RequestParams req = null;
      Request pgybk = null;
      for (int i = 0; i < dataRowCollection.length; i++)
      {
        Object pgy = dataRowCollection[i];
        if (pgy != null)
        {
          if (pgy instanceof Request)
          {
            pgybk = (Request) pgy;
            int operation = pgybk.getOperation();
            // The request name is set for every entry, including operations 239 and 214, which are
            // not dispatched.
            getSvcMsgManager().setRequestName(pgybk.getName());
            // Operation 239 only drops the source id from the marshaller. It never reaches the
            // dispatcher.
            if (operation == 239)
            {
              if (Diagnostic.isOn())
              {
                Diagnostic.println("--## finlMT removed: id=" + pgybk.getSourceId());
              }
              this.getMarshaller().removeId(pgybk.getSourceId());
            }
            else if (operation == 214)
            {
              // Operation 214 lists row-set ids that receive all insert events for the rest of the
              // batch. Any id that does not resolve aborts the whole batch with JboException.
              req = (RequestParams)pgy;
              rsNeedsInsertEvents = req.getIntParams();
              if (rsNeedsInsertEvents != null)
              {
                for (int j = 0; j < rsNeedsInsertEvents.length; j++)
                {
                  ViewRowSetImpl vrsi = 
                    (ViewRowSetImpl)getMarshaller().getObject(new Integer(rsNeedsInsertEvents[j]), ViewRowSetImpl.class);
                  if (vrsi == null)
                    throw new JboException("Internal error: Unable to resolve ViewRowSetImpl id = " +
                                           rsNeedsInsertEvents[j] +
                                           " for details in batch");
                  vrsi.setReceiveAllInsertEvents(true);
                }
              }
            }
            else
            {
              /* Before the first post of rows, process the row handles of all the entries that follow it. */
              if (!processedRowHandles && 
                  operation == 8)
              {
                // On the first post-rows entry (operation 8) only, the row handles of every entry
                // after it are processed before that post runs. processedRowHandles limits this to
                // one pass per batch. Each later entry is cast to Request, so a non-Request entry
                // after the post throws ClassCastException here, outside the per-request catch.
                for (int j = i+1; j < dataRowCollection.length; j++)
                {
                  Object pgyNext = dataRowCollection[j];
                  processRowHandle((Request)pgyNext);
                }
                processedRowHandles = true;
              }
              try
              {
                // Status is threaded through the batch: each handler gets the status left by the
                // one before, and postRows does nothing once it is nonzero. An exception is passed
                // to addException and leaves status unchanged, so the remaining entries still run.
                status = processSvcMsgRequest(pgybk, status);
              }
              catch (Exception ex)
              {
                if (Diagnostic.isOn())
                {
                  Diagnostic.println("processSvcMsgEntries exception: arrLen = " +
                    dataRowCollection.length + ", reqIndx = " + i + ", oper = 0x" + 
                    Integer.toHexString(operation));
                  Diagnostic.printStackTrace(ex);
                }
                addException(ex);
              }
            }
          }
          else
          {
            // Non-Request entries are not dispatched. Null entries are skipped without notice.
            Diagnostic.ASSERT(false, "Unknown piggyback entry " + pgy.toString() +
              ", type=" + pgy.getClass().getName());
          }
        }
      }
    }
    finally
    {
      // The row sets flagged by an operation 214 entry receive all insert events only while this
      // batch runs. This resets them to false even when an entry throws. An id that no longer
      // resolves throws JboException from the finally block.
      if (rsNeedsInsertEvents != null)
      {
        for (int j = 0; j < rsNeedsInsertEvents.length; j++)
        {
          ViewRowSetImpl vrsi = 
            (ViewRowSetImpl)getMarshaller().getObject(new Integer(rsNeedsInsertEvents[j]), ViewRowSetImpl.class);
          if (vrsi == null)
            throw new JboException("Internal error: Unable to resolve ViewRowSetImpl id = " +
                                   rsNeedsInsertEvents[j] +
                                   " for details in batch");
          vrsi.setReceiveAllInsertEvents(false);
        }
      }
      mRowHandleMap = null;
    }
    return (status == 0);
  }

  /**
   * <p>Creates the object marshaller: an instance of the class named by
   * ENV_OBJ_MARSHALLER if that property is set, else an ObjectMarshallerImpl.
   * 
   * @return ObjectMarshallerImpl the new {@link ObjectMarshaller}
   */
  protected ObjectMarshallerImpl createObjectMarshaller()
  {
    // An unset property selects the default marshaller. A set one must name a subclass of
    // ObjectMarshallerImpl.
    String custom = PropertyMetadata.ENV_OBJ_MARSHALLER.getProperty();
    if (custom == null)
    {
      return new ObjectMarshallerImpl();
    }
    else
    {
      Class clazz = null;
      try
      {
        clazz = JBOClass.forName(custom);
      }
      catch (ClassNotFoundException e)
      {
        // A class that cannot be loaded is reported with its configured name.
        throw new CustomClassNotFoundException(custom, e);
      }
      // Verify that clazz descends from our own generic marshaller class.
      if (!ObjectMarshallerImpl.class.isAssignableFrom(clazz))
      {
        // error: custom marshaller does not descend from generic class
        throw new CustomClassNotFoundException(CSMessageBundle.class, "26023",
                                               new Object[] {custom, ObjectMarshallerImpl.class.getName()});
      }
      // newInstance needs an accessible no-argument constructor. Any failure creating the instance
      // is wrapped in JboException.
      try
      {
        return (ObjectMarshallerImpl) clazz.newInstance();
      }
      catch (Exception e)
      {
        throw new JboException(e);
      }
    }
  }

  /**
   * <p>Creates the PiggybackManager through
   * {@link ObjectMarshallerImpl#createPiggybackManager()} of the given
   * {@link ObjectMarshaller} cast as an {@link ObjectMarshallerImpl}.
   * 
   * @param marshaller object marshaller that creates the PiggybackManager
   * @return PiggybackManager new PiggybackManager
   */
  protected PiggybackManager createPiggybackManager(ObjectMarshaller marshaller)
  {
    // The marshaller must be an ObjectMarshallerImpl, or the cast throws ClassCastException.
    return ((ObjectMarshallerImpl)marshaller).createPiggybackManager();
  }}
