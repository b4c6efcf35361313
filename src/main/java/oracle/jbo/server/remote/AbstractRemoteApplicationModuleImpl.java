package oracle.jbo.server.remote;

import com.sun.java.util.collections.HashMap;
import java.io.Serializable;
import java.util.Hashtable;
import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewObject;
import oracle.jbo.common.AttributeDefValue;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.SvcMsgDataRow;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ApplicationModuleRemoteAdapter;
import oracle.jbo.server.ContainerObjectListener;
import oracle.jbo.server.SessionImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.jbo.server.ViewRowSetIteratorImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.Response;
import oracle.svcmsg.ResponseRef;
import oracle.svcmsg.ResponseValues;

public abstract class AbstractRemoteApplicationModuleImpl implements ApplicationModuleRemoteAdapter,
        ViewClearCacheListener,
        WSApplicationModuleMarshaller,
        TransactionStateListener,
        JboExceptionHandler {
    private transient ApplicationModuleImpl mAppModuleImpl;
    private transient ContainerObjectListener containerObjListener = new ContainerObjectAdapter();
    private transient HashMap mRowHandleMap = null;
    /**
     * Status values passed from handler to handler; any value other than PROCESS_STATUS_OK marks
     * an error found earlier in the same batch.
     */
    public static final int PROCESS_STATUS_OK = 0;
    public static final int PROCESS_STATUS_ERROR_FOUND = 32768;
    private transient JboServiceMessage pendingMessage = null;

    private transient JboServiceMessage mPendingPoolMessage = null;

    public AbstractRemoteApplicationModuleImpl() {
    }

    public AbstractRemoteApplicationModuleImpl(ApplicationModuleImpl impl) {
        adapt(impl);
    }

    public ApplicationModuleImpl createRootApplicationModule(Hashtable env) {
        return ApplicationModuleImpl.createRootApplicationModule(mAmDefName, createSession(env));
    }

    protected SessionImpl createSession(Hashtable env) {
        return SessionImpl.init(env);
    }

    public final void setApplicationModuleDefName(String amDefName) {
        this.mAmDefName = amDefName;
    }

    public final String getApplicationModuleDefName() {
        return mAmDefName;
    }

    /**
     * Every handler takes the status left by the previous request and returns the status for the
     * next one. The handlers in this class pass it through unchanged, and only rollback reads it.
     */
    private int loadPackage(Request thisRequest,
                            int previousStatus) {

        int status = previousStatus;
        // The class name is the first object param; the request fails on the cast if that param is
        // not a String. No response entry is added.
        final String className = (String)((RequestParams)thisRequest).getObjectParams()[0];
        mAppModuleImpl.getSession().loadPackage(className);
        return status;
    }

    private int getPackageNames(Request thisRequest,
                                int      previousStatus) {
        int status = previousStatus;
        setArrayResponse(4211,
                         mAppModuleImpl.getSession().getPackageNames());
        return status;
    }

    private int getApplicationModuleDefNames(Request thisRequest,
                                             int      previousStatus) {
        int status = previousStatus;
        final String packageName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        setArrayResponse(4212,
                         mAppModuleImpl.getSession().getApplicationModuleDefNames(packageName));
        return status;
    }

    private int getAllApplicationModuleDefNames(Request thisRequest,
                                                int      previousStatus) {
        int status = previousStatus;
        setArrayResponse(4213,
                         mAppModuleImpl.getSession().getAllApplicationModuleDefNames());
        return status;
    }

    private int getEntityDefNames(Request thisRequest,
                                  int      previousStatus) {
        int status = previousStatus;
        final String packageName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        setArrayResponse(4214,
                         mAppModuleImpl.getSession().getEntityDefNames(packageName));
        return status;
    }

    private int getAllEntityDefNames(Request thisRequest,
                                     int      previousStatus) {
        int status = previousStatus;
        setArrayResponse(4215,
                         mAppModuleImpl.getSession().getAllEntityDefNames());
        return status;
    }

    private int getViewDefNames(Request thisRequest,
                                int      previousStatus) {
        int status = previousStatus;
        final String packageName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        setArrayResponse(4216,
                         mAppModuleImpl.getSession().getViewDefNames(packageName));
        return status;
    }

    private int getAllViewDefNames(Request thisRequest,
                                   int      previousStatus) {
        int status = previousStatus;
        setArrayResponse(4217,
                         mAppModuleImpl.getSession().getAllViewDefNames());
        return status;
    }

    private int getEntityAssociationDefNames(Request thisRequest,
                                             int      previousStatus) {
        int status = previousStatus;
        final String packageName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        setArrayResponse(4218,
                         mAppModuleImpl.getSession().getEntityAssociationDefNames(packageName));
        return status;
    }

    private int getAllEntityAssociationDefNames(Request thisRequest,
                                                int      previousStatus) {
        int status = previousStatus;
        setArrayResponse(4219,
                         mAppModuleImpl.getSession().getAllEntityAssociationDefNames());
        return status;
    }

    private int getViewLinkDefNames(Request thisRequest,
                                    int      previousStatus) {
        int status = previousStatus;
        final String packageName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        setArrayResponse(4220,
                         mAppModuleImpl.getSession().getViewLinkDefNames(packageName));
        return status;
    }

    private int getAllViewLinkDefNames(Request thisRequest,
                                       int      previousStatus) {
        int status = previousStatus;
        setArrayResponse(4221,
                         mAppModuleImpl.getSession().getAllViewLinkDefNames());
        return status;
    }

    private int getApplicationModuleNames(Request     thisRequest,
                                          int         previousStatus) {
        int status = previousStatus;
        ApplicationModuleImpl remoteObj = getSourceAsAM(thisRequest);
        // The two boolean params are passed to the module in the order received, as its first and
        // second arguments.
        final boolean[] params = ((RequestParams)thisRequest).getBooleanParams();
        setArrayResponse(4208,
                         remoteObj.getApplicationModuleNames(params[0], params[1]));
        return status;
    }

    private int getViewObjectNames(Request     thisRequest,
                                   int         previousStatus) {
        int status = previousStatus;
        ApplicationModuleImpl remoteObj = getSourceAsAM(thisRequest);
        final boolean[] params = ((RequestParams)thisRequest).getBooleanParams();
        setArrayResponse(4209,
                         remoteObj.getViewObjectNames(params[0], params[1]));
        return status;
    }

    private int getViewLinkNames(Request     thisRequest,
                                 int         previousStatus) {
        int status = previousStatus;
        ApplicationModuleImpl remoteObj = getSourceAsAM(thisRequest);
        final boolean[] params = ((RequestParams)thisRequest).getBooleanParams();
        setArrayResponse(4210,
                         remoteObj.getViewLinkNames(params[0], params[1]));
        return status;
    }

    private int getAttributeDefInfo(Request     thisRequest,
                                    int         previousStatus) {
        int status = previousStatus;
        marshalVOAttributes( getSourceAsVO(thisRequest) );
        return status;
    }

    /**
     * The marshaller's id for the view object is sent as the int value next to the attribute info,
     * so the response names the object it describes.
     */
    void marshalVOAttributes(ViewObjectImpl vo) {
        setArrayResponse(4187,getVOAttributeDefInfo(vo)).
         setIntValues(new int[]{getMarshaller().objectId(vo)});
    }

    /**
     * Returns a two-element array {attribute defs, key attribute indexes}. A null view object
     * gives an empty defs array and a null index array. A view object without key attributes also
     * gives null, never an empty array. Example: key attributes at attribute indexes 0 and 3 give
     * {0, 3}.
     */
    static Object[] getVOAttributeDefInfo(ViewObjectImpl vo) {
      AttributeDefValue[] values = 
        (vo == null ? new AttributeDefValue[]{} : ApplicationModuleImpl.getAttributeDefsForVO(vo));
      AttributeDef[] keyAttribteDefs = (vo == null ? null : vo.getKeyAttributeDefs());
      int[] keyAttributesIndex = null;
      if (keyAttribteDefs != null && keyAttribteDefs.length > 0) {
        keyAttributesIndex = new int[keyAttribteDefs.length];
        for (int i = 0; i < keyAttribteDefs.length; i++)
          keyAttributesIndex[i] = keyAttribteDefs[i].getIndex();
      }
      return new Object[]{values, keyAttributesIndex};
    }


    private int getRowCountInRange(Request     thisRequest,
                                   int         previousStatus) {
        int status = previousStatus;
        RuntimeViewRowSetIteratorInfo remoteObj = getSourceAsRVI(thisRequest);
        // An unknown source reports a count of 0 rather than failing the request.
        int rowCount = 0;
        if( remoteObj != null) {
            rowCount = remoteObj.getRowSetIterator().getRowCountInRange();
        }
        setIntResponse(4118, rowCount);
        return status;
    }


    /**
     * The object values always hold, in this order: parent reference (null for a root module),
     * name, full name, def name, def full name, client proxy class name and client proxy interface
     * name. Changing the order changes the meaning of each position.
     */
    public ResponseValues getApplicationModuleInfo() {
        ResponseValues retVal = new SvcMsgResponseValues(4328, getRequestName());
        ObjectMarshallerImpl mMarshaller = getMarshaller();
        ResponseRef responseRefOfParent = null;
        ApplicationModuleImpl parent = (ApplicationModuleImpl)mAppModuleImpl.getParent();
        if( parent != null) {
            responseRefOfParent = mMarshaller.marshalApplicationModule(parent);
        }
         
        retVal.setObjectValues(new Object[] {responseRefOfParent, mAppModuleImpl.getName(), 
            mAppModuleImpl.getFullName(),  mAppModuleImpl.getDefName(), mAppModuleImpl.getDefFullName(), 
            mAppModuleImpl.getClientProxyClassName(), mAppModuleImpl.getClientProxyInterfaceName()}
        );
        return retVal;
    }

    /**
     * The rollback runs only when no earlier step reported an error, and the working set is
     * finished after it. The incoming status is always returned unchanged.
     */
    private int rollback(Request thisRequest,
                         int previousStatus) {
        
        int status = previousStatus;
        if (status == PROCESS_STATUS_OK) {
            mAppModuleImpl.getTransaction().rollback();
            finishSyncWorkingSet(null, false);
        }
        return status;
    }

    // rows
    private int getDefaultRowSet(Request thisRequest,
                                 int previousStatus) {
        int status = previousStatus;
        final ViewObjectImpl vo = getSourceAsVO( thisRequest );
        ViewRowSetImpl rs = null;
        if( vo != null) {
            rs = vo.getDefaultRowSet();
        }
        // An entry is added even when the source view object is not found, so the request always
        // gets one response.
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
        return status;            
    }

    // Row Iterators
    private int getDefaultRowSetIterator(Request thisRequest,
                                         int previousStatus) {
        int status = previousStatus;
        final ViewRowSetImpl vrs = getSourceAsVRS( thisRequest );
        ViewRowSetIteratorImpl rsi = null;
        if( vrs != null) {
            rsi = vrs.getDefaultRowSetIterator();
        }
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSetIterator(rsi));
        return status;
    }

    // rows
    private int createRowSet(Request thisRequest,
                             int previousStatus) {
        int status = previousStatus;
        ViewObject vo = getSourceAsVO( thisRequest );
        String rowsetName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        RowSet rs = null;
        if( vo != null) {
            rs = vo.createRowSet(rowsetName);
        }
        // A response entry is added even when the view object is not found, in which case a null
        // row set is marshalled.
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
        return status;            
    }


    // rows
    private int getRowSets(Request thisRequest,
                           int previousStatus) {
        int status = previousStatus;
        ViewObject vo = getSourceAsVO( thisRequest );
        Response[] responseRefs = null;
        if( vo != null) {
            RowSet[] rowsets = vo.getRowSets();
            if(rowsets.length != 0) {
                responseRefs = new Response[rowsets.length];
                for(int i = 0; i<rowsets.length; i++) {
                    RowSet rowset = rowsets[i];
                    responseRefs[i] = getMarshaller().marshalRowSet(rowset);
                }
            }
        }
        // With no view object or no row sets, an empty array is sent, never null.
        if(responseRefs == null) {
            responseRefs = new Response[0];
        }
        setArrayResponse(4321, responseRefs);
        return status;            
    }

    // rows
    private int findRowSet(Request thisRequest,
                           int previousStatus) {
        int status = previousStatus;
        ViewObject vo = getSourceAsVO( thisRequest );
        String rowsetName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        RowSet rs = null;
        if( vo != null) {
            rs = vo.findRowSet(rowsetName);
        }
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
        return status;            
    }

    // Row Iterators
    private int getRowSetIterators(Request thisRequest,
                         int previousStatus) {
        int status = previousStatus;
        final ViewRowSetImpl vrs = getSourceAsVRS( thisRequest );
        Response[] responseRefs = null;
        if( vrs != null) {
            RowSetIterator[] rowsets = vrs.getRowSetIterators();
            if(rowsets.length != 0) {
                responseRefs = new Response[rowsets.length];
                for(int i = 0; i<rowsets.length; i++) {
                    RowSetIterator rowset = rowsets[i];
                    responseRefs[i] = getMarshaller().marshalRowSetIterator(rowset);
                }
            }
        }
        // As in getRowSets, an empty array is sent when the row set is missing or has no
        // iterators.
        if(responseRefs == null) {
            responseRefs = new Response[0];
        }
        setArrayResponse(4321, responseRefs);
        return status;            
    }

    // Row Iterators
    private int findRowSetIterator(Request thisRequest,
                                   int previousStatus) {
        int status = previousStatus;
        final RowSet vrs = getSourceAsVRS( thisRequest );
        String rowsetName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        RowSetIterator rsi = null;
        if( vrs != null) {
            rsi = vrs.findRowSetIterator(rowsetName);
        }
        // A missing row set or an unknown iterator name both marshal a null iterator.
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSetIterator(rsi));
        return status;            
    }

    // Row Iterators
    private int createRowSetIterator(Request thisRequest,
                                     int previousStatus) {
        int status = previousStatus;
        final RowSet vrs = getSourceAsVRS( thisRequest );
        String rsiName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        RowSetIterator rsi = null;
        if( vrs != null) {
            rsi = vrs.createRowSetIterator(rsiName);
        }
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSetIterator(rsi));
        return status;            
    }


    /**
     *  Resolves the rows referenced by a request before it is processed: for
     *  handle based operations the row (or the error raised while looking it up)
     *  is stored in mRowHandleMap under the request; for data row operations each
     *  row sent by the client is bound to its server row.
     *  @param thisRequest - The request to be processed
     */
    private void processRowHandle(Request thisRequest) {
        // Handle-based operations store their looked-up row here, while data row operations bind
        // each client row straight to its server row; any other operation leaves the map
        // untouched.
        switch(thisRequest.getOperation()) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 14:
        case 16:
        case 36:
        case 44:
        case 45:
        case 46:
            {
            RuntimeViewRowSetIteratorInfo remoteObj = getSourceAsRVI(thisRequest);
            if( remoteObj != null) {
                RequestParams params = (RequestParams)thisRequest;
                Object object = null;
                // A failed lookup is stored in the map in place of the row rather than thrown, so
                // the error surfaces only when the request itself is handled. Other exceptions are
                // wrapped, so a map value is always a row, null or a JboException.
                try {
                int handle = params.getIntParams()[0];
                object = remoteObj.getRowFromHandle(new Integer(handle) );
                } catch (JboException e) {
                    object = e;
                } catch (Exception e) {
                    object = new JboException(e);
                }
                // The map is created on the first handle lookup and keyed by the request object
                // itself, so the same request instance must be used to read the entry back.
                if( mRowHandleMap == null) {
                    mRowHandleMap = new HashMap(4);
                }
                mRowHandleMap.put(thisRequest, object);
            }
            break;
            }
        // Each object param here must be a SvcMsgDataRow; any other type makes the cast fail, and
        // the catch below ends binding for the remaining rows of the request.
        case 8:
        case 320:
            {
            final RuntimeViewRowSetIteratorInfo remoteObj = getSourceAsRVI(thisRequest);
            if( remoteObj != null) {
                try {
                Object[] params;
                // A request with null object params has no rows to bind and passes through
                // unchanged.
                if((params = ((RequestParams)thisRequest).getObjectParams()) != null) {
                    for(int i=0; i < params.length; i++) {
                        SvcMsgDataRow data = (SvcMsgDataRow)params[i];
                        Row row = null;
                        switch(data.getOperation()) {
                        case 1:
                            {
                            // nothing to bind for this row
                            break;
                            }
                        default:
                            {
                            // find the server row by key, range index or handle
                            Key key = null;
                            // The server row is found in a fixed order: by key when one is sent,
                            // else by a non-negative range index, else by handle. A negative index
                            // counts as "no index".
                            if((key = data.getServerRowKey()) != null) {
                                row = remoteObj.getRowFromKey((Object[])data.getRowFilterValues(), key, data.getHandle());
                            } else {
                                int index;
                                if((index = data.getRowIndex()) >= 0) {
                                    row = ((ViewRowSetIteratorImpl)remoteObj.getRowSetIterator()).
                                           getRowAtRangeIndexInternal(index);
                                } else {
                                    row = remoteObj.getRowFromHandle(data.getHandle());
                                }
                            }
                            // When no server row is found, the data row is left unbound.
                            if( row != null) {
                                data.useServerObject(row);
                            }
                            }
                        }                        
                    }
                }                
                } catch (JboException e) {
                } catch (Exception e) {
                }
            }            
            break;
            }
        }
    }


    /**
     * The def name used by createRootApplicationModule until setApplicationModuleDefName replaces
     * it.
     */
    private String mAmDefName = "$DefaultAppModule";

  public String getResponseName() {
      return getRequestName();
  }

  /**
   * Returns the id used to identify the object
   * @param object Object to be identified
   * @return id of the object.
   */
  public int getRemoteObjectId(Object object) {
        return getMarshaller().objectId(object);
    }

  /**
   * Returns the marshaled object
   * @param object Object to be marshaled
   * @return the marshaled object.
   */
  
  public Object marshal(Object object) {
        return getMarshaller().marshal(object);
    }

  /**
   * Marshals the object and adds it to the outbound responses
   * @return the marshaled object
   */

  public Object marshalForActivate(Object object) {
      // The object is marshalled once, and that same value is both added to the outbound responses
      // and returned.
      Object retVal = marshal(object);
      setObjectResponse(4340, retVal);
      return retVal;
  }

  /**
   * Returns the marshaler used to marshal the object
   * @return Marshaler for the object.
   */
  public ObjectMarshaller getObjectMarshaller() {
      return getMarshaller();
  }

  /**
   * Add a response value to the outbound response array
   * @param responseValue responseValue to add
   */
  public void addResponse(Serializable responseValue) {
      getSvcMsgManager().addEntry(responseValue);
  }

  /**
   * Add a Exception to the outbound response array
   * @param rowEx exception to add
   */
  public void addException(Exception rowEx) {
      // The exception is tagged with the current request name so it lines up with the request that
      // raised it.
      getSvcMsgManager().addEntry(new SvcMsgResponseException(getRequestName(), rowEx));
  }
  
  public void setDataModelRefresh(boolean v) {
      getSvcMsgManager().setDataModelRefresh(v);
  }
  
  // Shortcuts for common response cases
  private final ResponseValues setIntResponse(int responseOp, int retVal) {
    ResponseValues respValues =
      new SvcMsgResponseValues(responseOp, getRequestName()).
      setIntValues(new int[]{retVal});
    getSvcMsgManager().addEntry(respValues);
    return respValues;
  }

  private final ResponseValues setLongResponse(int responseOp, long retVal) {
    ResponseValues respValues =
      new SvcMsgResponseValues(responseOp, getRequestName()).
      setLongValues(new long[]{retVal});
    getSvcMsgManager().addEntry(respValues);
    return respValues;
  }

  private final ResponseValues setBooleanResponse(int responseOp, boolean retVal) {
    ResponseValues   respValues =
      new SvcMsgResponseValues(responseOp, getRequestName()).
      setBooleanValues(new boolean[]{retVal});
    getSvcMsgManager().addEntry(respValues);
    return respValues;
  }

  /**
   * A single object goes through the array path as a one-element array; a null value still yields
   * an entry holding one null.
   */
  private final ResponseValues setObjectResponse(int responseOp, Object retVal) {
    return setArrayResponse(responseOp, new Object[]{retVal});
  }

  private final ResponseValues setArrayResponse(int responseOp, Object[] retVal) {
    ResponseValues   respValues =
      new SvcMsgResponseValues(responseOp, getRequestName()).
      setObjectValues(retVal);
    getSvcMsgManager().addEntry(respValues);
    return respValues;
  }

  private transient PiggybackManager rvManager;
  private transient ObjectMarshallerImpl mMarshaller;

  /**
   * Links the marshaller back to this wrapper so it can reach the module. Passing null clears the
   * marshaller without touching the old one's link.
   */
  public void setMarshaller(ObjectMarshallerImpl marshaller) {
    this.mMarshaller = marshaller;
    if( mMarshaller != null) {
      mMarshaller.setAMWrapper(this);
    }
  }  
  public void setSvcMsgManager(PiggybackManager  svcMsg) {
    rvManager = svcMsg;
  }
  
  public PiggybackManager getSvcMsgManager() {
    return rvManager;
  }

  /**
   * Needs the service message manager to be set first; before setSvcMsgManager this throws a
   * NullPointerException. Every set*Response helper depends on it.
   */
  public String getRequestName() {
      return getSvcMsgManager().getRequestName();
  }

  public ObjectMarshallerImpl getMarshaller() {
    return mMarshaller;
  } 
  
    /**
     * Returns the request's source as a RuntimeViewRowSetIteratorInfo
     */
    private final RuntimeViewRowSetIteratorInfo getSourceAsRVI(Request thisRequest) {        
       // The marshaller resolves the id against the expected type; the returned object may be
       // null, and callers here check for that before use.
       return (RuntimeViewRowSetIteratorInfo)getMarshaller().getObject(thisRequest.getSourceId(),
                                                                    class$oracle$jbo$server$remote$RuntimeViewRowSetIteratorInfo != null ? class$oracle$jbo$server$remote$RuntimeViewRowSetIteratorInfo : (class$oracle$jbo$server$remote$RuntimeViewRowSetIteratorInfo = class$("oracle.jbo.server.remote.RuntimeViewRowSetIteratorInfo")));    
    }



   
    /**
     * Returns the request's source as a view row set.
     */
    private final ViewRowSetImpl getSourceAsVRS(Request thisRequest) {
       return (ViewRowSetImpl)getMarshaller().getObject(thisRequest.getSourceId(),
                                                                    class$oracle$jbo$server$ViewRowSetImpl != null ? class$oracle$jbo$server$ViewRowSetImpl : (class$oracle$jbo$server$ViewRowSetImpl = class$("oracle.jbo.server.ViewRowSetImpl"))); 
    }


    /**
     * Returns the request's source as a view object.
     */
    private final ViewObjectImpl getSourceAsVO(Request thisRequest) {
       return (ViewObjectImpl)getMarshaller().getObject(thisRequest.getSourceId(), 
                                                                     class$oracle$jbo$server$ViewObjectImpl != null ? class$oracle$jbo$server$ViewObjectImpl : (class$oracle$jbo$server$ViewObjectImpl = class$("oracle.jbo.server.ViewObjectImpl"))); 
    }


  /**
   * Returns the application module that maps to the request's source,
   * or this wrapper's application module when the source is null or -1.
   */
  private final ApplicationModuleImpl getSourceAsAM(Request thisRequest) {
      // Only a null id or an Integer of -1 selects this wrapper's own module; ids of any other
      // type or value are resolved through the marshaller.
      final Object sourceId = thisRequest.getSourceId();
      if (sourceId == null || (sourceId instanceof Integer && ((Integer)sourceId).intValue() == -1))
          return mAppModuleImpl;
      return (ApplicationModuleImpl)getMarshaller().getObject(sourceId, 
                                                                     class$oracle$jbo$server$ApplicationModuleImpl != null ? class$oracle$jbo$server$ApplicationModuleImpl : (class$oracle$jbo$server$ApplicationModuleImpl = class$("oracle.jbo.server.ApplicationModuleImpl")));
                                                            
  } 


    private static Class class$oracle$jbo$server$ViewObjectImpl;
    private static Class class$oracle$jbo$RowSetIterator;
    private static Class class$oracle$jbo$ApplicationModule;
    private static Class class$oracle$jbo$server$remote$RuntimeViewRowSetIteratorInfo;
    private static Class class$oracle$jbo$server$ViewLinkImpl;
    private static Class class$oracle$jbo$server$remote$ObjectMarshallerImpl;
    private static Class class$oracle$jbo$CSMessageBundle;
    private static Class class$oracle$jbo$server$ViewRowSetImpl;
    private static Class class$java$lang$Object;
    private static Class class$oracle$jbo$VariableManagerOwner;
    private static Class class$oracle$jbo$RowSet;    
    private static Class class$oracle$jbo$server$ApplicationModuleImpl;

}
