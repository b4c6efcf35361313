package oracle.jbo.server.remote;

import com.sun.java.util.collections.HashMap;
import oracle.jbo.ComponentObject;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatch;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.SvcMsgDataRow;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.ViewCriteriaMarshaller;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ApplicationModuleRemoteAdapter;
import oracle.jbo.server.ComponentObjectImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.jbo.server.ViewRowSetIteratorImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.ResponseRef;

public abstract class AbstractRemoteApplicationModuleImpl  
  implements ApplicationModuleRemoteAdapter, ViewClearCacheListener, 
             WSApplicationModuleMarshaller, TransactionStateListener, 
             JboExceptionHandler
{

  private transient ApplicationModuleImpl mAppModuleImpl;  
  
  // Rows (or exceptions) set aside per request, looked up before
  // the row handle of the request is resolved.
  private transient HashMap mRowHandleMap;
  
  // -------------------------------------------------------------------

  private Row getRowFromReq(Request req, SvcMsgDataRow dataRow)
  {
    Object obj = null;
    //try to find saved row first
    if (mRowHandleMap != null)
      obj = mRowHandleMap.get(req);

    if (obj == null)
    {
      RuntimeViewRowSetIteratorInfo info = getSourceAsRVI(req);
      if (info != null)
      {
        if (dataRow == null)
        {
          RequestParams reqParams = (RequestParams)req;
          int rowHandle = reqParams.getIntParams()[0];
          return info.getRowFromHandle(new Integer(rowHandle));
        }
        else
          return info.getRowForSvcMsg(dataRow, true);

      }
    }
    else if (obj instanceof JboException)
       throw (JboException)obj;      

    return (Row)obj;
  }
  
  private int removeRow( Request req, int retCode)
  {
    if (retCode == 0)
    {
      Row row = getRowFromReq(req, null);
      if (row != null)
      {
        row.remove();
      }
    }
    return retCode;
  }

  private int removeRowFromCollection( Request req, int retCode)
  {
    if (retCode == 0)
    {
      Row row = getRowFromReq(req, null);
      if (row != null)
      {
        row.removeFromCollection();
      }
    }
    return retCode;
  }

  private int removeRowAndRetain( Request req, int retCode)
  {
    if (retCode == 0)
    {
      Row row = getRowFromReq(req, null);
      if (row != null)
      {
        row.removeAndRetain();
      }
    }
    return retCode;
  }

  private int validateRow( Request req, int retCode)
  {
    if (retCode == 0)
    {
      Row row = getRowFromReq(req, null);
      if (row != null)
      {
        row.validate();
      }
    }

    return retCode;
  }
  
  private int sendDataRow( Request req, int retCode)
  {
    if (retCode == 0)
    {
      RequestParams reqParams = (RequestParams)req;
      SvcMsgDataRow dataRow = (SvcMsgDataRow)reqParams.getObjectParams()[0];
    
      Row row = getRowFromReq(req, dataRow);
      // dispatch on the operation code carried by the data row
      switch (dataRow.getOperation())
      {
        case 10:
          row.remove();
          break;

        case 11:
          row.removeFromCollection();
          break;

        case 12:
          row.removeAndRetain();
          break;
          
        case 31:
          row.validate();
          break;

        case 30:
          row.lock();
          break;
      }
    }

    return retCode;
  }
 
  private int lockRow( Request req, int retCode)
  {
    if (retCode == 0)
    {
      Row row = getRowFromReq(req, null);
      if (row != null)
      {
        row.lock();
      }
    }
    return retCode;
  }

  private int refreshRow( Request req, int retCode)
  {
    if (retCode == 0)
    {
      Row row = getRowFromReq(req, null);
      if (row != null)
      {
        RequestParams reqParams = (RequestParams)req;
        int refreshMode = reqParams.getIntParams()[1];
        row.refresh(refreshMode);
      }
    }

    return retCode;
  }
  
  private int setNewRowState( Request req, int retCode)
  {
    if (retCode == 0)
    {
      Row row = getRowFromReq(req, null);
      if (row != null)
      {
        RequestParams reqParams = (RequestParams)req;
        int newRowState = reqParams.getIntParams()[1];
        row.setNewRowState( (byte)newRowState);
      }
    }
    return retCode;
  }

  // -------------------------------------------------------------------

  private int getQuery( Request req, int retCode)
  {
    String queryString = "";
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }
    
    if(vo != null)
    {
      queryString = vo.getQuery();
    }

    // Reply
    setObjectResponse(4181, queryString); 
    return retCode;
  }
  
  private int setRowMatch( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      vo.setRowMatch((RowMatch)( (RequestParams)req).getObjectParams()[0]);
    }
    
    return retCode;
  }
  
  // -------------------------------------------------------------------
  
  private int getRowMatch( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      setObjectResponse(4203, vo.getRowMatch());
    }

    return retCode;
  }

  // -------------------------------------------------------------------

  private int setSortBy( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      vo.setSortBy((java.lang.String)( (RequestParams)req).getObjectParams()[0]);
    }

    return retCode;
  }
  
  // -------------------------------------------------------------------

  private int getSortBy( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      setObjectResponse(4609, vo.getSortBy());
    }

    return retCode;
  }

  // -------------------------------------------------------------------
  
  private int setQueryMode( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      RequestParams reqParams = (RequestParams)req;
      int queryMode = reqParams.getIntParams()[0];
      boolean add = reqParams.getBooleanParams()[0];
      
      if (add)
        vo.addQueryMode(queryMode);
      else
        vo.setQueryMode(queryMode);
    }

    return retCode;
  }

  // -------------------------------------------------------------------  

  private int getQueryMode( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      setIntResponse( 4206, vo.getQueryMode());
    }

    return retCode;
  }


  // -------------------------------------------------------------------

  private int setQueryTimeOut( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      int timeOut = ((RequestParams)req).getIntParams()[0];
      vo.setQueryTimeOut(timeOut);
    }
    
    return retCode;
  }
  
  // -------------------------------------------------------------------
  
  private int getQueryTimeOut( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      setIntResponse( 4611, vo.getQueryTimeOut());
    }
    
    return retCode;
  }

  // -------------------------------------------------------------------

  private int cancelQuery( Request req, int retCode)
  {
    ViewObjectImpl vo = null;
    if (retCode == 0)
    {
      vo = getSourceAsVO(req);
    }

    if ( vo != null )
    {
      setBooleanResponse( 4612, vo.cancelQuery());
    }

    return retCode;
  }

  // -------------------------------------------------------------------
  
  private int executeQuery( Request req, int retCode)
  {
    ViewRowSetImpl vrs = null;
    if (retCode == 0)
    {
      vrs = getSourceAsVRS(req);
    }
    
    if ( vrs != null )
    {
      vrs.executeQuery();
    }
    
    return retCode;
  }
    
  // -------------------------------------------------------------------
  
  public ApplicationModuleImpl createApplicationModule(String name, String configuration)
  {
    return (ApplicationModuleImpl)mAppModuleImpl.createApplicationModule( name, configuration );
  }

  // -------------------------------------------------------------------
  
  private int setRangeSize( Request req, int retCode)
  {
    RuntimeViewRowSetIteratorInfo rviInfo = getSourceAsRVI(req);
    int rangeStart = -1;
    int size = ((RequestParams)req).getIntParams()[0];
    
    if (rviInfo != null)
    {
      if(size <= 0)
        size = -1;
      rviInfo.getRowSetIterator().setRangeSize(size);
      rangeStart = rviInfo.getRowSetIterator().getRangeStart();
    }
    setIntResponse( 4119, rangeStart);

    return retCode;
  } 

  // -------------------------------------------------------------------
  
  private int getRow( Request req, int retCode)
  {
    RuntimeViewRowSetIteratorInfo rviInfo = getSourceAsRVI(req);
    int requestorRefID = -1;
    Object sourceReqID = req.getSourceId();
    if (sourceReqID instanceof Integer)
    {
      requestorRefID = ((Integer)sourceReqID).intValue();
    }

    Key key = (Key)((RequestParams)req).getObjectParams()[0];
    
    if (rviInfo != null && key != null)
    {
      ViewRowImpl row = (ViewRowImpl)rviInfo.getRowSetIterator().getRow(key);
      if (row != null)
      {
        getSvcMsgManager().addEntry(RuntimeViewRowSetIteratorInfo.sMakeSvcMsgRow(getMarshaller(), 2, requestorRefID, 0, row, row.getHandle(), row.getNewRowState(), null));
      
      }
    }
    
    return retCode;
  }

  // -------------------------------------------------------------------

  private void packUpRows( RowSetIterator rsi, Object reqID, Row[] rows)
  {
    ViewObjectImpl mvo = (ViewObjectImpl)rsi.getRowSet().getViewObject();
    int routingRefID = -1;
    Object sourceReqID = reqID;
    if (sourceReqID instanceof Integer)
    {
      routingRefID = ((Integer)sourceReqID).intValue();
    }

    for (int idx = 0; idx < rows.length; idx++)
    {
      ViewRowImpl row = (ViewRowImpl)rows[idx];
      RowSetIterator locRSI = null;

      int globalRoutingRefID = -1;
      if (locRSI == null)
      {
        // rows of another view object are routed through the key finder's iterator
        if ((ViewObjectImpl)row.getViewObject() != mvo)
        {
          locRSI = mvo.getByKeyFinderRS().getDefaultRowSetIterator();
          ResponseRef responseRef = (ResponseRef)getMarshaller().marshalRowSetIterator(locRSI);
          SvcMsgResponseValues columnRefValues = new SvcMsgResponseValues( 4320, getRequestName() );
          columnRefValues.setObjectValues( new Object[] {responseRef} );
          getSvcMsgManager().addEntry( columnRefValues);
          globalRoutingRefID = responseRef.getRefId();
        }
      }
      getSvcMsgManager().addEntry(RuntimeViewRowSetIteratorInfo.sMakeSvcMsgRow(getMarshaller(), 2, (mvo == row.getViewObject())?routingRefID:globalRoutingRefID, 0, row, row.getHandle(), row.getNewRowState(), null));
    }
  }
  // -------------------------------------------------------------------
  
  private int findAndSetCurrentRowByKey( Request req, int retCode)
  {
    RuntimeViewRowSetIteratorInfo rviInfo = getSourceAsRVI(req);
    req.getSourceId();
    RequestParams reqParams = (RequestParams)req;
    Key key = (Key)reqParams.getObjectParams()[0];
    int rangeIndex = reqParams.getIntParams()[0];
    
    if (rviInfo != null && key != null)
    {
      ((ViewRowSetIteratorImpl)rviInfo.getRowSetIterator()).findAndSetCurrentRowByKey(key, rangeIndex);
    }
    
    return retCode;
  }
  
  private int findByKey( Request req, int retCode)
  {
    RuntimeViewRowSetIteratorInfo rviInfo = getSourceAsRVI(req);
    Object reqID = req.getSourceId();
    RequestParams reqParams = (RequestParams)req;
    Key key = (Key)reqParams.getObjectParams()[0];
    int maxNumOfRows = reqParams.getIntParams()[0];
    
    if (rviInfo != null && key != null)
    {
      RowSetIterator iter = rviInfo.getRowSetIterator();
      Row[] rows = iter.findByKey(key, maxNumOfRows);
      if ((rows != null) && (iter != null))
        packUpRows( iter, reqID, rows);
    }
    
    return retCode;
  }

  // -------------------------------------------------------------------

  private int findByViewCriteria( Request req, int retCode)
  {
    RuntimeViewRowSetIteratorInfo rviInfo = getSourceAsRVI(req);
    req.getSourceId();
    RequestParams reqParams = (RequestParams)req;
    int maxNumOfRows = reqParams.getIntParams()[0];
    int queryMode = reqParams.getIntParams()[1];
    
    if (rviInfo != null)
    {
      RowSetIterator iter = rviInfo.getRowSetIterator();
      if (iter != null)
      {
        RowSet rs = (RowSet)iter.findByViewCriteria(ViewCriteriaMarshaller.fromSvcMsg((ViewObjectImpl)iter.getRowSet().getViewObject(), (RequestParams)reqParams.getObjectParams()[0]), maxNumOfRows, queryMode);
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
      }
    }
    
    return retCode;
  }

  
  // -------------------------------------------------------------------
  
  private int hasMoreRows( Request req, int retCode)
  {
    boolean hasMoreRows = false;
    RuntimeViewRowSetIteratorInfo rviInfo = null;
    
    if (retCode == 0)
    {
      rviInfo = getSourceAsRVI(req);
    }
    
    boolean forward = ((RequestParams)req).getBooleanParams()[0];
    if (rviInfo != null)
    {
      RowSetIterator iterator = rviInfo.getRowSetIterator();
      if (forward)
      {
        hasMoreRows = iterator.hasNext();
        if (!hasMoreRows)
          rviInfo.processMaxFetchSizeReached();
      }
      else
      {
        hasMoreRows = iterator.hasPrevious();
      }
    }

    setBooleanResponse( 4120, hasMoreRows);

    return retCode;
  }
  
  // -------------------------------------------------------------------
  
  private int isRangeAt( Request req, int retCode)
  {
    boolean isRange = false;
    RuntimeViewRowSetIteratorInfo rviInfo = null;
    
    if (retCode == 0)
    {
      rviInfo = getSourceAsRVI(req);
    }
    
    boolean bottom = ((RequestParams)req).getBooleanParams()[0];
    if (rviInfo != null)
    {
      RowSetIterator iterator = rviInfo.getRowSetIterator();
      if (bottom)
      {
        isRange = iterator.isRangeAtBottom();
      }
      else
      {
        isRange = iterator.isRangeAtTop();
      }
    }
    
    setBooleanResponse( 4121, isRange);

    return retCode;
  }

  // -------------------------------------------------------------------
  
  private int createViewObject( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    Object params[] = ((RequestParams)req).getObjectParams();
    ViewObject vo = am.createViewObject( (String)params[0], (String)params[1]);

    getSvcMsgManager().addEntry( getMarshaller().marshalViewObject( (ViewObjectImpl)vo));

    return retCode;
  }

  // -------------------------------------------------------------------
  
  private int createComponentObject( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    Object params[] = ((RequestParams)req).getObjectParams();
    ComponentObject vo = am.createComponentObject( (String)params[0], (String)params[1]);
    getSvcMsgManager().addEntry( getMarshaller().marshalComponentObject( (ComponentObjectImpl)vo));

    return retCode;
  }

  // -------------------------------------------------------------------
  
  private int scroll( Request req, int retCode)
  {
    RuntimeViewRowSetIteratorInfo rviInfo = null;
    RowSetIterator iterator = null;
    
    if (retCode == 0)
    {
      rviInfo = getSourceAsRVI(req);
    }
    
    int numRows = ((RequestParams)req).getIntParams()[0];
    int startIndex = ((RequestParams)req).getIntParams()[1];
    int newStart = 0;
    if (rviInfo != null)
    {
      iterator = rviInfo.getRowSetIterator();
  
      if (startIndex >= 0)
      {
        // the start index is the handle of the row to scroll to
        Row refRow = rviInfo.getRowFromHandle( new Integer( startIndex));
        
        newStart = iterator.scrollRangeTo( refRow, numRows );
      }
      else
        newStart = iterator.scrollRange( numRows);
    }
    
    setIntResponse(4122, newStart);
    
    return retCode;
    
  }

  private int createViewObjectFromQueryStmt( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    Object params[] = ((RequestParams)req).getObjectParams();
    ViewObject vo = am.createViewObjectFromQueryStmt( (String)params[0], (String)params[1]);

    getSvcMsgManager().addEntry( getMarshaller().marshalViewObject( (ViewObjectImpl)vo));

    return retCode;
  }

  private int createViewObjectFromQueryClauses( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    Object params[] = ((RequestParams)req).getObjectParams();
    ViewObject vo = am.createViewObjectFromQueryClauses( (String)params[0], (String)params[1], 
                                                         (String)params[2], (String)params[3], 
                                                         (String)params[4], (String)params[5]);

    getSvcMsgManager().addEntry( getMarshaller().marshalViewObject( (ViewObjectImpl)vo));

    return retCode;
  }

  private int createViewObjectOnEntity( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    Object params[] = ((RequestParams)req).getObjectParams();
    ViewObject vo = am.createViewObjectOnEntity( (String)params[0], (String)params[1]);

    getSvcMsgManager().addEntry( getMarshaller().marshalViewObject( (ViewObjectImpl)vo));

    return retCode;
  }

  private int createViewObjectOnRowSet( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    RequestParams reqParams = ((RequestParams)req);
    Object params[] = reqParams.getObjectParams();
    int[] intParams = reqParams.getIntParams();

    RowSet rowSet = (RowSet)getMarshaller().getObject(new Integer(intParams[0]), RowSet.class);
    if (rowSet != null)
    {
      ViewObject vo = am.createViewObjectOnRowSet( (String)params[0], rowSet);
      getSvcMsgManager().addEntry( getMarshaller().marshalViewObject( (ViewObjectImpl)vo));
    }

    return retCode;
  }

  // -------------------------------------------------------------------
  private int executeCommand( Request req, int retCode)
  {
    RequestParams reqParams = (RequestParams)req;
    setIntResponse(4278, mAppModuleImpl.getTransaction().executeCommand((String)reqParams.getObjectParams()[0]));

    return retCode;
  }

  private int dumpQueryResult( Request req, int retCode)
  {
    RequestParams reqParams = (RequestParams)req;
    String query = (String)reqParams.getObjectParams()[0];
    String connName = (String)reqParams.getObjectParams()[1];
    String[] params = (String[])reqParams.getObjectParams()[2];

    setObjectResponse(4279, mAppModuleImpl.getTransaction().dumpQueryResult(query, connName, params));
    return retCode;
  }

// -------------------------------------------------------------------
  
  private int isAttributeUpdateable(Request req, int retCode)
  {
    RequestParams reqParams = (RequestParams)req;
    int attrIndex = reqParams.getIntParams()[1];
    boolean isUpdateable = true;
    Row row = getRowFromReq(req, null);
    if (row != null)
    {
      isUpdateable = row.isAttributeUpdateable(attrIndex);
    }
    setBooleanResponse(4132, isUpdateable);

    return retCode;    
  }

// -------------------------------------------------------------------
  
  private int getRowCount(Request req, int retCode)
  {
    int rowCount = 0;
    ViewRowSetImpl vrs = getSourceAsVRS(req);
    if (vrs != null)
    {
      rowCount = vrs.getRowCount();
    }
    
    setIntResponse( 4123, rowCount);

    return retCode;
  }

  // -------------------------------------------------------------------
  private int getFetchedRowCount( Request req, int retCode)
  {
    RuntimeViewRowSetIteratorInfo rviInfo = getSourceAsRVI(req);
    int rowCount = 0;
    
    if (rviInfo != null)
    {
      rowCount = rviInfo.getRowSetIterator().getFetchedRowCount();
    }
    
    setIntResponse( 4124, rowCount);

    return retCode;
  }

  // -------------------------------------------------------------------

  private int getEstimatedRowCount(Request req, int retCode)
  {
    long estCount = 0;
    RowSet set = getSourceAsVRS(req);
    if (set != null)
    {
      estCount = set.getEstimatedRowCount();
    }
    
    setLongResponse( 4151, estCount).setIntValues( new int[]{getRemoteObjectId(set)}  );

    return retCode;

  }
  
  private int findViewLink( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    String linkName = (String)((RequestParams)req).getObjectParams()[0];
    
    ViewLink link = am.findViewLink(linkName);

    getSvcMsgManager().addEntry( getMarshaller().marshalViewLink(link));
    
    return retCode;
  }
  
}
