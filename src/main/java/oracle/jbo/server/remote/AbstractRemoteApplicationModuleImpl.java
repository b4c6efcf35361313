/*
 * Adapts one server-side ApplicationModuleImpl so that a remote client can drive it through
 * service messages. readServiceMessage unpacks an inbound message, processSvcMsgEntries walks its
 * requests in order, and processSvcMsgRequest sends each request's integer operation to a private
 * handler. That handler resolves its target through the ObjectMarshallerImpl and queues any answer
 * on the PiggybackManager. Every handler receives the status left by the previous request and
 * returns the status for the next, so once a request fails, the handlers that test for 0 skip
 * their work. The marshaller and piggyback manager must be set before any message is read, and
 * pooledSync binds a pooled module as adaptee only for the length of one call. The class also
 * listens to a root module's transaction and view caches and turns those events into piggybacked
 * response events.
 */
package oracle.jbo.server.remote;

import java.util.HashMap;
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
import oracle.jbo.ComponentObject;
import oracle.jbo.RowMatch;
import oracle.jbo.ViewLink;
import oracle.jbo.common.ViewCriteriaMarshaller;
import oracle.jbo.server.ComponentObjectImpl;
import oracle.jbo.server.ViewRowImpl;
import java.util.Iterator;
import java.util.Properties;
import oracle.jbo.ApplicationModule;
import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.ws.WSApplicationModuleImpl;
import oracle.jbo.common.ws.WSRowSetIteratorImpl;
import oracle.jbo.server.DBTransactionImpl;
import oracle.svcmsg.ServiceMessage;
import java.util.Locale;
import oracle.jbo.ApplicationPoolSvcMsgContext;
import oracle.jbo.SessionData;
import oracle.jbo.common.ClientDocument;
import oracle.jbo.common.SvcMsgResponse;
import java.util.ArrayList;
import java.util.Set;
import oracle.jbo.NameValuePairs;
import oracle.jbo.NoObjException;
import oracle.jbo.SortCriteria;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.DefLocaleContext;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.SerializationUtils;
import oracle.jbo.server.AttributeDefImpl;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.CustomClassNotFoundException;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.SvcMethodRequest;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import oracle.jbo.AttributeList;
import oracle.jbo.JboWarning;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.PiggybackInput;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.domain.LobStreamInterface;
import oracle.jbo.server.ViewLinkImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import java.io.NotSerializableException;
import oracle.jbo.NotConnectedException;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.TransactionStateEvent;
import oracle.jbo.VariableManager;
import oracle.jbo.ViewClearCacheEvent;
import oracle.jbo.common.SvcMsgResponseEvent;
import oracle.jbo.server.ContainerObjectEvent;

/**
 * Acts for its adaptee as working-set marshaller, exception handler, remote adapter,
 * transaction-state listener and view-clear-cache listener; adapt and addTransactionListener
 * register it in those roles.
 */
public abstract class AbstractRemoteApplicationModuleImpl implements ApplicationModuleRemoteAdapter,
        ViewClearCacheListener,
        WSApplicationModuleMarshaller,
        TransactionStateListener,
        JboExceptionHandler {
    /**
     * The adapted module. It is null until a constructor, adapt or setAdaptee supplies one, and
     * null again after setAdaptee(null) or remove, so handlers that dereference it directly may
     * run only while a module is bound.
     */
    private transient ApplicationModuleImpl mAppModuleImpl;
    /**
     * Added to each adaptee in setAdaptee and taken off when the adaptee changes, so removals of
     * child view objects and modules reach the client while that module is bound.
     */
    private transient ContainerObjectListener containerObjListener = new ContainerObjectAdapter();
    /**
     * Maps a Request to the row resolved for it ahead of a post, or to the JboException raised
     * while resolving it. processRowHandle creates it lazily, getRowFromReq and syncIterator read
     * it, and processSvcMsgEntries sets it to null before and after every batch.
     */
    private transient HashMap mRowHandleMap = null;
    /**
     * Status each batch starts with; processSvcMsgEntries reports success only when the last
     * status is still this value.
     */
    public static final int PROCESS_STATUS_OK = 0;
    /**
     * Returned by postRows, syncIterator and the default dispatch branch on failure; handlers that
     * test for 0 then skip their work for the rest of the batch.
     */
    public static final int PROCESS_STATUS_ERROR_FOUND = 32768;
    /**
     * Inbound message parked while an activation redirect is answered; the next pooledSync replays
     * it in place of the new message and clears this field.
     */
    private transient JboServiceMessage pendingMessage = null;

    /**
     * Filled by doPoolMessage in sync mode 2 and returned by processMessage instead of the regular
     * outbound message; the finally block of processMessage clears it on every exit.
     */
    private transient JboServiceMessage mPendingPoolMessage = null;

    /**
     * Leaves the adaptee unset, so setAdaptee or pooledSync must bind a module before any request
     * that touches it is processed.
     */
    public AbstractRemoteApplicationModuleImpl() {
    }

    public AbstractRemoteApplicationModuleImpl(ApplicationModuleImpl impl) {
        // adapt dereferences impl, so this constructor needs a non-null module.
        adapt(impl);
    }

    public ApplicationModuleImpl createRootApplicationModule(Hashtable env) {
        // Uses mAmDefName, which stays "$DefaultAppModule" unless setApplicationModuleDefName
        // changed it, and a session built from env by the overridable createSession.
        return ApplicationModuleImpl.createRootApplicationModule(mAmDefName, createSession(env));
    }

    protected SessionImpl createSession(Hashtable env) {
        // Subclasses can override this to supply a different SessionImpl; the default hands env to
        // SessionImpl.init.
        return SessionImpl.init(env);
    }

    public final void setApplicationModuleDefName(String amDefName) {
        // The setter is final, so the name that createRootApplicationModule uses can only change
        // through this assignment.
        this.mAmDefName = amDefName;
    }

    public final String getApplicationModuleDefName() {
        return mAmDefName;
    }

    private int loadPackage(Request thisRequest,
                            int previousStatus) {

        // Object parameter 0 is the class name; nothing is queued and the incoming status passes
        // through unchanged.
        int status = previousStatus;
        final String className = (String)((RequestParams)thisRequest).getObjectParams()[0];
        mAppModuleImpl.getSession().loadPackage(className);
        return status;
    }

    private int getPackageNames(Request thisRequest,
                                int      previousStatus) {
        // The name-listing handlers that follow share this shape: each answers through
        // setArrayResponse under its own response code and leaves the status alone, so they still
        // answer after an earlier request in the batch failed.
        int status = previousStatus;
        setArrayResponse(4211,
                         mAppModuleImpl.getSession().getPackageNames());
        return status;
    }

    private int getApplicationModuleDefNames(Request thisRequest,
                                             int      previousStatus) {
        int status = previousStatus;
        // Object parameter 0 is the package whose module definitions are listed.
        final String packageName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        setArrayResponse(4212,
                         mAppModuleImpl.getSession().getApplicationModuleDefNames(packageName));
        return status;
    }

    private int getAllApplicationModuleDefNames(Request thisRequest,
                                                int      previousStatus) {
        // Lists the definitions from every package, so this handler reads no parameters.
        int status = previousStatus;
        setArrayResponse(4213,
                         mAppModuleImpl.getSession().getAllApplicationModuleDefNames());
        return status;
    }

    private int getEntityDefNames(Request thisRequest,
                                  int      previousStatus) {
        int status = previousStatus;
        // Same package-scoped lookup as for module definitions, applied to entity definitions.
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
        // Object parameter 0 names the package; the session's view definitions in it are answered
        // under 4216.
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
        // Association definitions are listed per package here; the next handler lists them across
        // all packages.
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
        // View link definitions for one package, taken from object parameter 0.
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
        // getSourceAsAM resolves a null or -1 source id to the adaptee, so a request without a
        // target lists names for this wrapper's own module.
        ApplicationModuleImpl remoteObj = getSourceAsAM(thisRequest);
        // The two boolean parameters are passed through to the module's name lookup in the order
        // they arrived.
        final boolean[] params = ((RequestParams)thisRequest).getBooleanParams();
        setArrayResponse(4208,
                         remoteObj.getApplicationModuleNames(params[0], params[1]));
        return status;
    }

    private int getViewObjectNames(Request     thisRequest,
                                   int         previousStatus) {
        int status = previousStatus;
        // Same resolution and flag handling as getApplicationModuleNames, for view object names.
        ApplicationModuleImpl remoteObj = getSourceAsAM(thisRequest);
        final boolean[] params = ((RequestParams)thisRequest).getBooleanParams();
        setArrayResponse(4209,
                         remoteObj.getViewObjectNames(params[0], params[1]));
        return status;
    }

    private int getViewLinkNames(Request     thisRequest,
                                 int         previousStatus) {
        int status = previousStatus;
        // Same shape again, for view link names.
        ApplicationModuleImpl remoteObj = getSourceAsAM(thisRequest);
        final boolean[] params = ((RequestParams)thisRequest).getBooleanParams();
        setArrayResponse(4210,
                         remoteObj.getViewLinkNames(params[0], params[1]));
        return status;
    }

    private int getAttributeDefInfo(Request     thisRequest,
                                    int         previousStatus) {
        int status = previousStatus;
        // A source id that does not resolve to a view object still gets an answer: an empty
        // definition array with no key indexes.
        marshalVOAttributes( getSourceAsVO(thisRequest) );
        return status;
    }

    void marshalVOAttributes(ViewObjectImpl vo) {
        // The view object's marshaller id is attached to the same response as its int value, next
        // to the attribute and key layout.
        setArrayResponse(4187,getVOAttributeDefInfo(vo)).
         setIntValues(new int[]{getMarshaller().objectId(vo)});
    }

    static Object[] getVOAttributeDefInfo(ViewObjectImpl vo) {
      // Returns {definitions, key indexes}. For a view object whose key attributes sit at indexes
      // 0 and 3 the second element is {0, 3}; with no key attributes it is null, and a null view
      // object gives an empty definition array and null key indexes.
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
        // Answers 0 when the source is not a known iterator rather than failing, and queues the
        // response in every case.
        RuntimeViewRowSetIteratorInfo remoteObj = getSourceAsRVI(thisRequest);
        int rowCount = 0;
        if( remoteObj != null) {
            rowCount = remoteObj.getRowSetIterator().getRowCountInRange();
        }
        setIntResponse(4118, rowCount);
        return status;
    }


    public ResponseValues getApplicationModuleInfo() {
        // getAppModuleNamesFromResponse later reads object values 1 and 2 of responses with this
        // code, which hold the name and full name set below.
        ResponseValues retVal = new SvcMsgResponseValues(4328, getRequestName());
        ObjectMarshallerImpl mMarshaller = getMarshaller();
        ResponseRef responseRefOfParent = null;
        // A root module has no parent, so the first object value stays null for it.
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

    private int rollback(Request thisRequest,
                         int previousStatus) {
        
        int status = previousStatus;
        // Rolls back only when no earlier request in the batch failed; the working-set sync is
        // then finished with dirtyOnly false, which also queues the transaction's dirty flag.
        if (status == PROCESS_STATUS_OK) {
            mAppModuleImpl.getTransaction().rollback();
            finishSyncWorkingSet(null, false);
        }
        return status;
    }

    // rows
    private int getDefaultRowSet(Request thisRequest,
                                 int previousStatus) {
        // The marshalled default row set is queued directly, without a wrapping response value;
        // when the source is not a view object, null is passed to marshalRowSet.
        int status = previousStatus;
        final ViewObjectImpl vo = getSourceAsVO( thisRequest );
        ViewRowSetImpl rs = null;
        if( vo != null) {
            rs = vo.getDefaultRowSet();
        }
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
        return status;            
    }

    // Row Iterators
    private int getDefaultRowSetIterator(Request thisRequest,
                                         int previousStatus) {
        // The source must be a view row set; its default iterator is marshalled and queued as it
        // is.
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
        // Object parameter 0 names the new row set; the created set is marshalled so the client
        // receives a reference to it.
        int status = previousStatus;
        ViewObject vo = getSourceAsVO( thisRequest );
        String rowsetName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        RowSet rs = null;
        if( vo != null) {
            rs = vo.createRowSet(rowsetName);
        }
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
        return status;            
    }


    // rows
    private int getRowSets(Request thisRequest,
                           int previousStatus) {
        // Every row set of the view object is marshalled into a reference array answered under
        // 4321. An unknown source or a view object with no row sets yields an empty array, so the
        // response always holds an array.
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
        if(responseRefs == null) {
            responseRefs = new Response[0];
        }
        setArrayResponse(4321, responseRefs);
        return status;            
    }

    // rows
    private int findRowSet(Request thisRequest,
                           int previousStatus) {
        // Looks the row set up by the name in object parameter 0 and queues its marshalled form,
        // null when the source is unknown.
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
        // Mirrors getRowSets for the iterators of a view row set and shares the 4321 response code
        // and the empty-array rule.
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
        if(responseRefs == null) {
            responseRefs = new Response[0];
        }
        setArrayResponse(4321, responseRefs);
        return status;            
    }

    // Row Iterators
    private int findRowSetIterator(Request thisRequest,
                                   int previousStatus) {
        // Looks the iterator up by the name in object parameter 0 on the addressed row set.
        int status = previousStatus;
        final RowSet vrs = getSourceAsVRS( thisRequest );
        String rowsetName = (String)((RequestParams)thisRequest).getObjectParams()[0];
        RowSetIterator rsi = null;
        if( vrs != null) {
            rsi = vrs.findRowSetIterator(rowsetName);
        }
        getSvcMsgManager().addEntry(getMarshaller().marshalRowSetIterator(rsi));
        return status;            
    }

    // Row Iterators
    private int createRowSetIterator(Request thisRequest,
                                     int previousStatus) {
        // Object parameter 0 names the new iterator; the created iterator is marshalled and
        // queued.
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
        // Only operations that address a row by handle (the single-row handlers 1 to 7, 36, the
        // row XML handlers 44 to 46, plus 14 and 16, which reach syncIterator) or carry data rows
        // (8 and 320) are pre-resolved; every other operation passes through untouched.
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
            // The row is captured now, ahead of the post that triggered this pass, so later
            // requests act on the row their handle named when the batch arrived.
            RuntimeViewRowSetIteratorInfo remoteObj = getSourceAsRVI(thisRequest);
            if( remoteObj != null) {
                RequestParams params = (RequestParams)thisRequest;
                Object object = null;
                // A lookup failure is stored in place of the row instead of being thrown, so only
                // the request that needs this row fails later, when getRowFromReq rethrows it;
                // other exceptions are wrapped so each stored value is a row, null or a
                // JboException.
                try {
                int handle = params.getIntParams()[0];
                object = remoteObj.getRowFromHandle(new Integer(handle) );
                } catch (JboException e) {
                    object = e;
                } catch (Exception e) {
                    object = new JboException(e);
                }
                // Created on first use; processSvcMsgEntries clears it at both ends of a batch.
                if( mRowHandleMap == null) {
                    mRowHandleMap = new HashMap(4);
                }
                mRowHandleMap.put(thisRequest, object);
            }
            break;
            }
        case 8:
        case 320:
            {
            // For posted data rows, each SvcMsgDataRow is bound to its server row so the post can
            // act on the server object directly.
            final RuntimeViewRowSetIteratorInfo remoteObj = getSourceAsRVI(thisRequest);
            if( remoteObj != null) {
                try {
                Object[] params;
                if((params = ((RequestParams)thisRequest).getObjectParams()) != null) {
                    for(int i=0; i < params.length; i++) {
                        SvcMsgDataRow data = (SvcMsgDataRow)params[i];
                        Row row = null;
                        // The data row's own operation code decides whether a server row is looked
                        // up at all.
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
                            // Lookup order: a server key first, narrowed by the row's filter
                            // values and handle; then a non-negative range index into the current
                            // range; then the handle. For example a data row with no key and row
                            // index 2 binds the third row of the current range.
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
                            // A row that cannot be found stays unbound and the data row is left as
                            // the client sent it.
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
     * Definition name for createRootApplicationModule; field initializers run before any
     * constructor body, so adapt in the one-argument constructor already sees this default.
     */
    private String mAmDefName = "$DefaultAppModule";

  public String getResponseName() {
      // Responses are named after the request being processed, so this delegates to
      // getRequestName.
      return getRequestName();
  }

  /**
   * Returns the id used to identify the object
   * @param object Object to be identified
   * @return id of the object.
   */
  public int getRemoteObjectId(Object object) {
        // Delegates to the marshaller, so the id is valid only for the marshaller currently set on
        // this wrapper.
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
      // The marshalled value is both returned to the caller and queued under 4340, so the client
      // receives it in the outbound message as well.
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
      // The value goes onto the same queue the handlers use, after any entries already queued for
      // this message.
      getSvcMsgManager().addEntry(responseValue);
  }

  /**
   * Add a Exception to the outbound response array
   * @param rowEx exception to add
   */
  public void addException(Exception rowEx) {
      // Exceptions travel as ordinary piggyback entries under the current request name;
      // processSvcMsgEntries relies on this to report one request's failure and keep processing
      // the rest.
      getSvcMsgManager().addEntry(new SvcMsgResponseException(getRequestName(), rowEx));
  }
  
  public void setDataModelRefresh(boolean v) {
      // Only forwards the flag to the piggyback manager.
      getSvcMsgManager().setDataModelRefresh(v);
  }
  
  // Shortcuts for common response cases
  private final ResponseValues setIntResponse(int responseOp, int retVal) {
    // Each shortcut wraps one value in an SvcMsgResponseValues named after the current request,
    // queues it and returns it, so a caller such as getEstimatedRowCount can add more values to
    // the queued response.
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

  private final ResponseValues setObjectResponse(int responseOp, Object retVal) {
    // A null value still produces an entry holding one null element.
    return setArrayResponse(responseOp, new Object[]{retVal});
  }

  private final ResponseValues setArrayResponse(int responseOp, Object[] retVal) {
    ResponseValues   respValues =
      new SvcMsgResponseValues(responseOp, getRequestName()).
      setObjectValues(retVal);
    getSvcMsgManager().addEntry(respValues);
    return respValues;
  }

  /**
   * Outbound response queue and keeper of the current request name, set by setSvcMsgManager or by
   * pooledSync after an activation; almost every handler writes to it.
   */
  private transient PiggybackManager rvManager;
  /**
   * Translates between client ids and server objects; it must be set before any getSourceAs helper
   * runs.
   */
  private transient ObjectMarshallerImpl mMarshaller;

  public void setMarshaller(ObjectMarshallerImpl marshaller) {
    // Also points the marshaller back at this wrapper, so the two are paired only through this
    // method; a null marshaller is stored without that link.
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

  public String getRequestName() {
      // processSvcMsgEntries sets the name before each request runs, so responses built during a
      // handler carry that request's name.
      return getSvcMsgManager().getRequestName();
  }

  public ObjectMarshallerImpl getMarshaller() {
    return mMarshaller;
  } 
  
    /**
     * Returns the request's source as a RuntimeViewRowSetIteratorInfo
     */
    private final RuntimeViewRowSetIteratorInfo getSourceAsRVI(Request thisRequest) {        
       // Handlers test the result for null and then answer a default such as 0, false or an empty
       // array instead of acting.
       return (RuntimeViewRowSetIteratorInfo)getMarshaller().getObject(thisRequest.getSourceId(),
                                                                    RuntimeViewRowSetIteratorInfo.class);    
    }



   
    /**
     * Returns the request's source as a view row set.
     */
    private final ViewRowSetImpl getSourceAsVRS(Request thisRequest) {
       // Used by the row set handlers; the marshaller is asked for a ViewRowSetImpl, so the id
       // must name a row set.
       return (ViewRowSetImpl)getMarshaller().getObject(thisRequest.getSourceId(),
                                                                    ViewRowSetImpl.class); 
    }


    /**
     * Returns the request's source as a view object.
     */
    private final ViewObjectImpl getSourceAsVO(Request thisRequest) {
       // Used by the view object handlers; the expected class passed to the marshaller is
       // ViewObjectImpl.
       return (ViewObjectImpl)getMarshaller().getObject(thisRequest.getSourceId(), 
                                                                     ViewObjectImpl.class); 
    }


  /**
   * Returns the application module that maps to the request's source,
   * or this wrapper's application module when the source is null or -1.
   */
  private final ApplicationModuleImpl getSourceAsAM(Request thisRequest) {
      // A null source id, or an Integer equal to -1, addresses this wrapper's own module; any
      // other id, say 7, is resolved as a marshalled child module.
      final Object sourceId = thisRequest.getSourceId();
      if (sourceId == null || (sourceId instanceof Integer && ((Integer)sourceId).intValue() == -1))
          return mAppModuleImpl;
      return (ApplicationModuleImpl)getMarshaller().getObject(sourceId, 
                                                                     ApplicationModuleImpl.class);
                                                            
  } 


  // -------------------------------------------------------------------

  private Row getRowFromReq(Request req, SvcMsgDataRow dataRow)
  {
    // Resolves the row a request names. A row stored for this exact request by processRowHandle
    // wins. Otherwise the row is looked up now: by the handle in int parameter 0 when no data row
    // is given, or through getRowForSvcMsg for a data row. A stored JboException is rethrown, so
    // the failure surfaces in the handler that needed the row.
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
    // The single-row handlers act only while no earlier request failed and skip silently when the
    // row is unknown; the status is returned unchanged either way.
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
    // Same guard as removeRow, but the row is only taken out of its collection.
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
    // Same guard again; removeAndRetain keeps the removed row for later use by its owner.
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
    // A validation exception reaches processSvcMsgEntries, which queues it through addException;
    // the status seen by the next request stays 0.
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
      // Operation 320 carries a single SvcMsgDataRow in object parameter 0, and processRowHandle
      // may already have bound it to its server row.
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
      // The lock is taken only for a row that resolves and only while the batch has not failed.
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
        // The refresh mode is int parameter 1; int parameter 0 is the row handle that
        // getRowFromReq reads.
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
        // The new state travels as an int and is narrowed to a byte, so only its low eight bits
        // reach the row.
        int newRowState = reqParams.getIntParams()[1];
        row.setNewRowState( (byte)newRowState);
      }
    }
    return retCode;
  }

  // -------------------------------------------------------------------

  private int getQuery( Request req, int retCode)
  {
    // Starts from an empty string so a response is queued in every case, even when the batch
    // failed or the source is unknown.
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
      // The RowMatch arrives already deserialised as object parameter 0.
      vo.setRowMatch((RowMatch)( (RequestParams)req).getObjectParams()[0]);
    }
    
    return retCode;
  }
  
  // -------------------------------------------------------------------
  
  private int getRowMatch( Request req, int retCode)
  {
    // Unlike getQuery, nothing is queued when the batch failed or the source is unknown.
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
      // Object parameter 0 is the sort string handed to the view object.
      vo.setSortBy((java.lang.String)( (RequestParams)req).getObjectParams()[0]);
    }

    return retCode;
  }
  
  // -------------------------------------------------------------------

  private int getSortBy( Request req, int retCode)
  {
    // The current sort string is answered under 4609 only when a view object resolves.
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
      // The boolean chooses between adding the mode to the current one and replacing it; the mode
      // itself is int parameter 0.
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
      // Answered only when a view object resolves; otherwise no response is queued.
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
      // The timeout value is int parameter 0, passed on unchanged.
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
      // Answered under 4611 only for a resolved view object.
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
      // Answers what cancelQuery reports, only when a view object was found.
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
      // Runs on the addressed row set, not on the view object, so one row set of a view object can
      // be re-queried alone.
      vrs.executeQuery();
    }
    
    return retCode;
  }
    
  // -------------------------------------------------------------------
  
  public ApplicationModuleImpl createApplicationModule(String name, String configuration)
  {
    // Creates a nested module under the adaptee and returns it without marshalling; the request
    // handler of the same name marshals the child instead.
    return (ApplicationModuleImpl)mAppModuleImpl.createApplicationModule( name, configuration );
  }

  // -------------------------------------------------------------------
  
  private int setRangeSize( Request req, int retCode)
  {
    RuntimeViewRowSetIteratorInfo rviInfo = getSourceAsRVI(req);
    // Stays -1 in the answer when the source is not a known iterator.
    int rangeStart = -1;
    int size = ((RequestParams)req).getIntParams()[0];
    
    if (rviInfo != null)
    {
      // Sizes of zero or less are mapped to -1 before being applied; for example a requested size
      // of 0 becomes -1.
      if(size <= 0)
        size = -1;
      rviInfo.getRowSetIterator().setRangeSize(size);
      // The answer is the iterator's range start after resizing, read back once the new size is in
      // effect.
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
    // The source id doubles as the routing id written into the row response, -1 when it is not an
    // Integer.
    Object sourceReqID = req.getSourceId();
    if (sourceReqID instanceof Integer)
    {
      requestorRefID = ((Integer)sourceReqID).intValue();
    }

    Key key = (Key)((RequestParams)req).getObjectParams()[0];
    
    if (rviInfo != null && key != null)
    {
      // Only a row found by key is sent, as one row response with batch size 0; nothing is queued
      // otherwise.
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
    // Sends each found row to the client. Rows of the iterator's own view object are routed to the
    // requesting iterator's id; rows of another view object are routed to the default iterator of
    // the key-finder row set, whose reference is queued under 4320 ahead of the row.
    ViewObjectImpl mvo = (ViewObjectImpl)rsi.getRowSet().getViewObject();
    int routingRefID = -1;
    Object sourceReqID = reqID;
    // An id that is not an Integer leaves the routing id at -1.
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
    // The range index in int parameter 0 goes to the iterator along with the key; nothing is
    // answered.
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
    // At most maxNumOfRows matches are requested from the iterator.
    int maxNumOfRows = reqParams.getIntParams()[0];
    
    if (rviInfo != null && key != null)
    {
      RowSetIterator iter = rviInfo.getRowSetIterator();
      // Matching rows are sent through packUpRows, routed by the request's source id.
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
        // The criteria arrive as a nested RequestParams in object parameter 0 and are rebuilt
        // against the iterator's view object; the row set of matches is marshalled and queued.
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
    
    // The boolean parameter chooses direction, true for forward.
    boolean forward = ((RequestParams)req).getBooleanParams()[0];
    if (rviInfo != null)
    {
      RowSetIterator iterator = rviInfo.getRowSetIterator();
      if (forward)
      {
        hasMoreRows = iterator.hasNext();
        // Running out of rows going forward also calls processMaxFetchSizeReached on the iterator
        // info; the backward check has no such side effect.
        if (!hasMoreRows)
          rviInfo.processMaxFetchSizeReached();
      }
      else
      {
        hasMoreRows = iterator.hasPrevious();
      }
    }

    // false is answered when the batch failed or the source is unknown.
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
    
    // true asks about the bottom of the range, false about the top.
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
    // Object parameters 0 and 1 are the two strings passed to createViewObject; the new view
    // object is queued in marshalled form.
    ViewObject vo = am.createViewObject( (String)params[0], (String)params[1]);

    getSvcMsgManager().addEntry( getMarshaller().marshalViewObject( (ViewObjectImpl)vo));

    return retCode;
  }

  // -------------------------------------------------------------------
  
  private int createComponentObject( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    Object params[] = ((RequestParams)req).getObjectParams();
    // The created component is marshalled and queued just like a view object.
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
    
    // int parameter 0 is the row count and int parameter 1 the reference handle or a negative
    // value.
    int numRows = ((RequestParams)req).getIntParams()[0];
    int startIndex = ((RequestParams)req).getIntParams()[1];
    int newStart = 0;
    if (rviInfo != null)
    {
      iterator = rviInfo.getRowSetIterator();
  
      // A non-negative start index is a row handle to scroll to; a negative one scrolls
      // relatively. For example -1 with numRows 5 calls scrollRange(5).
      if (startIndex >= 0)
      {
        // the start index is the handle of the row to scroll to
        Row refRow = rviInfo.getRowFromHandle( new Integer( startIndex));
        
        newStart = iterator.scrollRangeTo( refRow, numRows );
      }
      else
        newStart = iterator.scrollRange( numRows);
    }
    
    // The new range start is answered, 0 when the source is unknown or the batch failed.
    setIntResponse(4122, newStart);
    
    return retCode;
    
  }

  private int createViewObjectFromQueryStmt( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    Object params[] = ((RequestParams)req).getObjectParams();
    // Object parameters 0 and 1 are the two strings handed to createViewObjectFromQueryStmt.
    ViewObject vo = am.createViewObjectFromQueryStmt( (String)params[0], (String)params[1]);

    getSvcMsgManager().addEntry( getMarshaller().marshalViewObject( (ViewObjectImpl)vo));

    return retCode;
  }

  private int createViewObjectFromQueryClauses( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    Object params[] = ((RequestParams)req).getObjectParams();
    // Six strings, object parameters 0 to 5, are passed in order.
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
    // Same pattern: two string parameters, one marshalled view object in the answer.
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

    // The row set is named by int parameter 0 as a marshaller id, not by the request's source; if
    // it does not resolve, nothing is created and no response is queued.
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
    // The command string is object parameter 0; the transaction's int result is answered under
    // 4278.
    setIntResponse(4278, mAppModuleImpl.getTransaction().executeCommand((String)reqParams.getObjectParams()[0]));

    return retCode;
  }

  private int dumpQueryResult( Request req, int retCode)
  {
    RequestParams reqParams = (RequestParams)req;
    String query = (String)reqParams.getObjectParams()[0];
    String connName = (String)reqParams.getObjectParams()[1];
    // Object parameter 2 is a String array passed through with the query and connection name.
    String[] params = (String[])reqParams.getObjectParams()[2];

    setObjectResponse(4279, mAppModuleImpl.getTransaction().dumpQueryResult(query, connName, params));
    return retCode;
  }

// -------------------------------------------------------------------
  
  private int isAttributeUpdateable(Request req, int retCode)
  {
    RequestParams reqParams = (RequestParams)req;
    // The attribute index is int parameter 1; int parameter 0 is the row handle.
    int attrIndex = reqParams.getIntParams()[1];
    // Starts at true, so a row that cannot be found is reported as updateable.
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
      // Counts through the row set; getFetchedRowCount asks the iterator instead.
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
      // Counts only the rows the iterator has fetched so far.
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
    
    // The long estimate is queued and the row set's marshaller id is attached to the same response
    // as an int value.
    setLongResponse( 4151, estCount).setIntValues( new int[]{getRemoteObjectId(set)}  );

    return retCode;

  }
  
  private int findViewLink( Request req, int retCode)
  {
    ApplicationModuleImpl am = getSourceAsAM(req);
    String linkName = (String)((RequestParams)req).getObjectParams()[0];
    
    // Looks the link up by the name in object parameter 0 and queues its marshalled form.
    ViewLink link = am.findViewLink(linkName);

    getSvcMsgManager().addEntry( getMarshaller().marshalViewLink(link));
    
    return retCode;
  }

    private int createViewLink(Request request, int response) {
        ApplicationModuleImpl impl = this.getSourceAsAM(request);
        RequestParams requestParams = (RequestParams)request;
        Object[] args = requestParams.getObjectParams();
        // Object parameters 0 and 1 are marshaller ids of the two view objects, resolved only when
        // non-null; parameters 2 and 3 are passed on as strings.
        ViewObjectImpl viewA = args[0] == null ? null : (ViewObjectImpl)this.getMarshaller().getObject(args[0], ViewObjectImpl.class);
        ViewObjectImpl viewB = args[1] == null ? null : (ViewObjectImpl)this.getMarshaller().getObject(args[1], ViewObjectImpl.class);

        ViewLink vl = impl.createViewLink((String)args[2], (String)args[3], viewA, viewB);
        this.getSvcMsgManager().addEntry(this.getMarshaller().marshalViewLink(vl));

        return response;
    }

    private int createViewLinkFromEntityAssocName(Request request, int response) {
        ApplicationModuleImpl impl = this.getSourceAsAM(request);
        RequestParams requestParams = (RequestParams)request;
        requestParams.getIntParams();
        Object[] args = requestParams.getObjectParams();
        // Same parameter layout as createViewLink; the int parameters are read but not used.
        ViewObjectImpl viewA = args[0] == null ? null : (ViewObjectImpl)this.getMarshaller().getObject(args[0], ViewObjectImpl.class);
        ViewObjectImpl viewB = args[1] == null ? null : (ViewObjectImpl)this.getMarshaller().getObject(args[1], ViewObjectImpl.class);

        ViewLink vl = impl.createViewLinkFromEntityAssocName((String)args[2], (String)args[3], viewA, viewB);
        this.getSvcMsgManager().addEntry(this.getMarshaller().marshalViewLink(vl));

        return response;
    }

    private int createViewLinkBetweenViewObjects(Request request, int response) {
        ApplicationModuleImpl impl = this.getSourceAsAM(request);
        RequestParams requestParams = (RequestParams)request;
        requestParams.getIntParams();
        Object[] args = requestParams.getObjectParams();
        ViewObjectImpl viewA = args[0] == null ? null : (ViewObjectImpl)this.getMarshaller().getObject(args[0], ViewObjectImpl.class);
        ViewObjectImpl viewB = args[1] == null ? null : (ViewObjectImpl)this.getMarshaller().getObject(args[1], ViewObjectImpl.class);
        // Object parameters 4 and 5 hold attribute indexes turned into AttributeDefs of the source
        // and destination view objects; for example {0} and {2} link viewA's first attribute to
        // viewB's third. Parameter 6 is passed on as a string.
        int[] sourceKeyIndices = (int[])args[4];
        int[] destKeyIndices = (int[])args[5];
        AttributeDef[] sourceAttrDefs = new AttributeDef[sourceKeyIndices.length];
        AttributeDef[] destAttrDefs = new AttributeDef[destKeyIndices.length];
        
        for (int i = 0; i < sourceKeyIndices.length; i++) {
            sourceAttrDefs[i] = viewA.getAttributeDef(sourceKeyIndices[i]);
        }
        for (int j = 0; j < destKeyIndices.length; j++) {
            destAttrDefs[j] = viewB.getAttributeDef(destKeyIndices[j]);
        }

        ViewLink vlink = impl.createViewLinkBetweenViewObjects((String)args[2], (String)args[3], viewA, sourceAttrDefs, viewB, destAttrDefs, (String)args[6]);
        this.getSvcMsgManager().addEntry(this.getMarshaller().marshalViewLink(vlink));

        return response;
    }

    private int syncIterator(Request request, int response) {
        // Keeps the failure status and does nothing when an earlier request failed.
        if (response != 0) {
            return response;
        }
        RuntimeViewRowSetIteratorInfo viewIter = this.getSourceAsRVI(request);
        if (viewIter != null) {
            // The iterator info syncs itself from the request, using rows pre-resolved in
            // mRowHandleMap; a false result becomes PROCESS_STATUS_ERROR_FOUND, while an unknown
            // source counts as success.
            if (!viewIter.syncIterator((RequestParams)request, this.mRowHandleMap))
                return 32768;
        }
        return 0;
    }

    /**
     * These working-set callbacks have no work to do in this adapter.
     */
    public void detach() {
        
    }

    public void afterActivation(int releaseLevel) {
        
    }

    public void setBoundToWorkingSet(boolean boundToWorkingSet) {
    }

    public void bindToWorkingSet(WSApplicationModuleImpl impl) {
        // Ignored while no adaptee is bound.
        if (mAppModuleImpl != null)
            mAppModuleImpl.bindToWorkingSet(impl);
    }

    public String getClientProxyInterfaceName() {
        // Delegates to the adaptee, which must be bound.
        return mAppModuleImpl.getClientProxyInterfaceName();
    }

    public ApplicationModule createWorkerApplicationModule(Object workingSetImpl) {
        return mAppModuleImpl.createWorkerApplicationModule(workingSetImpl);
    }

    public AppModuleRequestHandler getAppModuleRequestHandler() {
        return mAppModuleImpl.getAppModuleRequestHandler();
    }

    public void syncWorkingSet(WSApplicationModuleImpl activeWorkingSet) {
        // Queues one response per active object. Each iterator gets its marshalled form plus its
        // working-set id and range size under 4336; each other child module that is still alive
        // gets its marshalled reference and working-set id under 4341. The working set itself is
        // skipped when it appears among its own objects.
        java.util.HashMap activObjs = activeWorkingSet.getActiveObjects();

        PiggybackManager piggybackManager = getSvcMsgManager();

        // nothing to sync once the module is dead or there are no active objects
        if (mAppModuleImpl.isDead() || activObjs == null)
            return;

        // iterate over all objects in the working set for the active working set
        Iterator keys = activObjs.values().iterator();
        while (keys.hasNext()) {
            Object obj = keys.next();
            if (obj instanceof WSRowSetIteratorImpl) {
                WSRowSetIteratorImpl wsIterImpl = (WSRowSetIteratorImpl)obj;
                RowSetIterator rsIterator = wsIterImpl.getRowSetIteratorImpl();
                ResponseValues marshalledIter = this.getMarshaller().marshalRowSetIterator(rsIterator);
                ResponseValues iterVal =
                    (ResponseValues)new SvcMsgResponseValues(4336,
                                                             this.getRequestName());
                // The int values are ordered {working-set id, range size}; for example {12, 10}
                // for working-set iterator 12 with a range of ten rows.
                iterVal.setIntValues(new int[] { wsIterImpl.getId(), (rsIterator).getRangeSize() });
                iterVal.setObjectValues(new Object[] { marshalledIter });
                piggybackManager.addEntry(iterVal);
            } else if (activeWorkingSet != obj && obj instanceof WSApplicationModuleImpl) {
                WSApplicationModuleImpl childWorkingSet = (WSApplicationModuleImpl)obj;
                ApplicationModuleImpl appModImpl =
                    (ApplicationModuleImpl)childWorkingSet.getApplicationModuleImpl();
                // only sync child modules that are still alive
                if (appModImpl != null && !appModImpl.isDead()) {
                    ResponseRef appModRef = this.getMarshaller().marshalApplicationModule(appModImpl);
                    ResponseValues appModVal =
                        (ResponseValues)new SvcMsgResponseValues(4341,
                                                                 this.getRequestName());
                    appModVal.setIntValues(new int[] { childWorkingSet.getId() });
                    appModVal.setObjectValues(new Object[] { appModRef });
                    piggybackManager.addEntry(appModVal);
                }
            }
        }
    }

    public void finishSyncWorkingSet(WSApplicationModuleImpl activeWorkingSet, boolean dirtyOnly) {
        // only finish the marshal - if the current stack is inside of a working set scope
        if (getMarshaller().isInWorkingSet()) {
            // Falls back to the marshaller's current working set when none is given.
            if (activeWorkingSet == null) {
                activeWorkingSet = this.getCurrentWorkingSet();
            }

            if (activeWorkingSet != null) {
                activeWorkingSet.doFinish(dirtyOnly);
            }

            // With dirtyOnly false the transaction's dirty flag is also sent under 4270; commit,
            // rollback and method calls pass false, while message processing passes true.
            if (!dirtyOnly) {
                ResponseValues finishSync = new SvcMsgResponseValues(4270, this
                                                                     .getRequestName());
                finishSync.setBooleanValues(new boolean[] {
                    mAppModuleImpl.getTransaction().isDirty()});
                getSvcMsgManager().addEntry(finishSync);
            }
        }
    }

    public ServiceMessage sendWorkingSetRequests(String string, WSApplicationModuleImpl activeWorkingSet,
                                                 ServiceMessage requestServiceMessage) {
        // The name and working-set arguments are not used; the message goes through sync like any
        // other.
        return this.sync(requestServiceMessage);
    }

    public WSApplicationModuleImpl getCurrentWorkingSet() {
        return getMarshaller().getCurrentWorkingSet();
    }
    
    public boolean hasPendingDataPosts()
    {
        // Always answers false.
        return false;
    }
   
    private int syncWorkingSet(Request request, int response) {
        Object[] objects = ((RequestParams)request).getObjectParams();
        WSApplicationModuleImpl activeWorkingSet = (WSApplicationModuleImpl)objects[0];

        // The client's working set names its module by full name; the root answers for its own
        // name, otherwise the root searches its children.
        String svcAppModuleFullName = activeWorkingSet.getAMFullName();
        ApplicationModule sourceAppModuleRef = null;
        // check if this is the root app mod or not
        ApplicationModule rootAppModule = mAppModuleImpl.getRootApplicationModule();
        if (rootAppModule.getName().equals(svcAppModuleFullName)) {
            sourceAppModuleRef = rootAppModule;
        } else {
            sourceAppModuleRef = rootAppModule.findApplicationModule(svcAppModuleFullName);
        }

        // generate mapping with service side active working set object
        activeWorkingSet.resolve(sourceAppModuleRef);
        // set the current working set inside of the marshaller
        getMarshaller().setCurrentWorkingSet(activeWorkingSet);
        mAppModuleImpl.getRootApplicationModule().syncWorkingSet(activeWorkingSet);

        return response;
    }

    private int setMasterRowSetIterator(Request request, int response) {
        RowSet impl = (RowSet)this.getSourceAsVRS(request);
        RequestParams requestParams = (RequestParams)request;

        if (impl != null) {
            Object[] args = requestParams.getObjectParams();
            // Object parameter 0 must be the marshaller id of a known iterator; its iterator
            // becomes a master of the addressed row set.
            RuntimeViewRowSetIteratorInfo rmasterRSI =
                (RuntimeViewRowSetIteratorInfo)getMarshaller().getObject(args[0], RuntimeViewRowSetIteratorInfo.class);
            RowSetIterator masterRSI = rmasterRSI.getRowSetIterator();

            impl.setMasterRowSetIterator((RowSetIterator)masterRSI);
        }
        return response;
    }

    private int removeMasterRowSetIterator(Request request, int response) {
        RowSet impl = (RowSet)this.getSourceAsVRS(request);
        RequestParams requestParams = (RequestParams)request;

        if (impl != null) {
            Object[] args = requestParams.getObjectParams();
            // Same lookup as setMasterRowSetIterator, removing the master instead.
            RuntimeViewRowSetIteratorInfo rmasterRSI =
                (RuntimeViewRowSetIteratorInfo)getMarshaller().getObject(args[0], RuntimeViewRowSetIteratorInfo.class);
            RowSetIterator masterRSI = rmasterRSI.getRowSetIterator();
            impl.removeMasterRowSetIterator((RowSetIterator)masterRSI);
        }
        return response;
    }

    private int getMasterRowSetIterators(Request request, int response) {
        RowSet impl = (RowSet)this.getSourceAsVRS(request);
        RowSetIterator[] rsiArr = null;

        if (impl != null) {
            rsiArr = impl.getMasterRowSetIterators();
            // An empty master list is treated like an unknown row set; both end as an empty
            // Response array under 4321.
            if (rsiArr.length == 0) {
                rsiArr = null;
            }
        }
        Response[] marshalledRSIArr = null;
        if (rsiArr != null) {
            marshalledRSIArr = new Response[rsiArr.length];
            for (int i = 0; i < marshalledRSIArr.length; i++) {
                marshalledRSIArr[i] = getMarshaller().marshalRowSetIterator(rsiArr[i]);
            }
        }
        if (marshalledRSIArr == null) {
            marshalledRSIArr = new Response[0];
        }
        setArrayResponse(4321, marshalledRSIArr);

        return response;
    }
    
    // Service message processor method
    protected ServiceMessage pooledSync(ServiceMessage pServiceMessage, SessionCookie pSessionCookie) {
        // Checks a module out of the session cookie and binds it as adaptee for this call only;
        // the finally block releases it whatever path is taken. A parked message is replayed
        // first, an activated module gets a fresh marshaller and piggyback manager, and a message
        // arriving after activation with no sync request is parked and answered with a redirect;
        // all other messages go through sync.
        ServiceMessage serviceMessage = pServiceMessage;
        ApplicationModuleImpl appModule = null;
        ServiceMessage returnedServiceMessage = null;
        
        try {         
            if(Diagnostic.isOn())
                Diagnostic.println("REMOTE:Enter pooledSync..");
             appModule = (ApplicationModuleImpl)pSessionCookie.useApplicationModule(true);
            setAdaptee(appModule);
            
            // replay the request held back by an activation redirect
            if(pendingMessage != null)
            {
                // this should be the releaseLevel check request
                Diagnostic.ASSERT(((JboServiceMessage)serviceMessage).getSyncROTReq() != null);
                // The replayed message takes the sync request carried by the reply to the
                // redirect, so readServiceMessage resyncs the marshaller before the parked
                // requests run.
                pendingMessage.setSyncROTReq(((JboServiceMessage)serviceMessage).getSyncROTReq());
                serviceMessage = pendingMessage;
                pendingMessage = null;
            }    
            else if(pSessionCookie.wasActivated())
            {
                if(Diagnostic.isOn())
                    Diagnostic.println("REMOTE:Affinity Loss..");
                // A new marshaller and manager are created and linked to each other and to this
                // wrapper before any request of this message is read.
                ObjectMarshallerImpl marshaller = createObjectMarshaller();
                PiggybackManager pbManager = createPiggybackManager(marshaller);
                marshaller.setSvcMsgManager(pbManager);
                this.setMarshaller(marshaller);
                this.setSvcMsgManager(pbManager);
                if(((JboServiceMessage)serviceMessage).getSyncROTReq() == null)
                {
                    if(Diagnostic.isOn())
                        Diagnostic.println("REMOTE:Sending activation redirect...");
                    
                    // keep the request until the client answers the redirect
                    pendingMessage = (JboServiceMessage)serviceMessage;
                    // Returning here skips sync, so the parked message runs only on the next
                    // pooledSync call.
                    returnedServiceMessage = sendActivationRedirect((JboServiceMessage)serviceMessage);
                    return returnedServiceMessage;
                }
            }
            returnedServiceMessage = this.sync(serviceMessage);
            return returnedServiceMessage;
        }
        finally
        {
            if(appModule != null) releaseAdaptee(pSessionCookie);
            if(Diagnostic.isOn()) Diagnostic.println("REMOTE:Exit pooledSync..");
        }
    }

    public ServiceMessage sync(ServiceMessage pServiceMessage) {
        // The adaptee's doMessage drives processing, so a module must be bound, as it is inside
        // pooledSync.
        return getAdaptee().doMessage(pServiceMessage);
    }

    public ServiceMessage processMessage(ServiceMessage pServiceMessage) {
        try
        {   
            // Reads and runs every request, then finishes the dirty-only working-set sync before
            // the outbound message is built.
            readServiceMessage(pServiceMessage);
            finishSyncWorkingSet(null,true);
            JboServiceMessage jboSvcMsg = ((JboServiceMessage)getSvcMsgManager().getServiceMessage());
            // send releaseLevel request
            SvcMsgRequestParams relLevelReq = new
            SvcMsgRequestParams(216,-1,"syncReleaseLevel");
            // Attaches a syncReleaseLevel request with operation 216, the code setReleaseLevel is
            // dispatched on here, carrying the adaptee's current release level.
            relLevelReq.setIntParams(new int[] {mAppModuleImpl.getReleaseLevel()});
            jboSvcMsg.setSyncROTReq(relLevelReq);
            
            // For a message named doPoolMessage in sync mode 2, the pending pool message built by
            // doPoolMessage is marshalled, finished and returned instead of the manager's own
            // message.
            if("doPoolMessage".equals(pServiceMessage.getName())
                && getMarshaller().getSyncMode() == 2)
            {
                getSvcMsgManager().marshalServiceMessage(mPendingPoolMessage,
                    this);
                getSvcMsgManager().finishServiceMessage(false);
                return mPendingPoolMessage;
            }
            return getSvcMsgManager().marshalServiceMessage(this);
        }
        catch(JboException jbo){
            // The manager cleans up the outbound message before the exception goes back to the
            // caller.
            getSvcMsgManager().cleanUpServiceMessage(jbo);
            throw jbo;
        }finally
        {
           // Cleared on every exit so a pool answer can never be returned for a later message.
           mPendingPoolMessage = null;
        }
    }

    public void finishServiceMessage() {
        getSvcMsgManager().finishServiceMessage(false);
    }

    public void clearServiceMessage() {
        getSvcMsgManager().clearServiceMessage();
    }

    // TransactionStateListener implementation    
    public void txnCreated(DBTransactionImpl txn)
    {    
        // Listeners are registered again on each new transaction; addTransactionListener ignores
        // modules that are not root.
        addTransactionListener();
    }
    
    public void txnRemoved(DBTransactionImpl txn)
    {
        removeTransactionListener();
    }
    
  private int disconnect(Request request, int responseValue) {
         // Listeners come off before disconnecting; each connect and reconnect handler adds them
         // back after connecting.
         removeTransactionListener();
        mAppModuleImpl.getTransaction().disconnect();
        return responseValue;
    }
 
    protected void disconnectWithRetainState(boolean retainState) {
        // Overridable; the request handler below calls it after removing the listeners.
        mAppModuleImpl.getTransaction().disconnect(retainState);
    }
    private int disconnectWithRetainState(Request request, int responseValue) {
        RequestParams requestParams = (RequestParams)request;
        // The retain-state flag is boolean parameter 0.
        boolean retainState = ((boolean[])requestParams.getBooleanParams())[0];
        removeTransactionListener();
        this.disconnectWithRetainState(retainState);
        return responseValue;
    }
  
    protected void reconnectWithoutForce() {
        // Overridable; the request handler re-registers the listeners after it returns.
        mAppModuleImpl.getTransaction().reconnect();
    }
    private int reconnectWithoutForce(Request request, int responseValue) {
        reconnectWithoutForce();
        addTransactionListener();
        return responseValue;
    }
    private int reconnect(Request request, int responseValue) 
    {
        RequestParams requestParams = (RequestParams)request;      
        // Boolean parameter 0 is passed straight to the transaction's reconnect.
        mAppModuleImpl.getTransaction().reconnect(((boolean[])requestParams.getBooleanParams())[0]);
        addTransactionListener();
        return responseValue;
    }
    private int connectUsingURL(Request request, int responseValue) {
        RequestParams requestParams = (RequestParams)request;
        Object[] params = requestParams.getObjectParams();
        // Object parameter 0 is the connect string; listeners are registered only after the
        // connection succeeds.
        String connectString = (String)params[0];
        mAppModuleImpl.getTransaction().connect(connectString);
        addTransactionListener();
        return responseValue;
    }

    private int connectUsingInfo(Request request, int responseValue) {
        RequestParams requestParams = (RequestParams)request;
        Object[] params = requestParams.getObjectParams();
        String driver = (String)params[0];
        // Driver name and Properties arrive as object parameters 0 and 1.
        Properties properties = (Properties)params[1];
        mAppModuleImpl.getTransaction().connect(driver, properties);
        addTransactionListener();
        return responseValue;
    }
    
    private int connectUsingUserPassword(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          String user = (String) rp.getObjectParams()[0];
          String pwd = (String) rp.getObjectParams()[1];
          String jdbcUrl = (String) rp.getObjectParams()[2];
          // Parameters arrive as user, password, URL, while connect takes the URL first.
          mAppModuleImpl.getTransaction().connect(jdbcUrl, user, pwd);
                addTransactionListener();
          return status;
    }

    private int connectToDataSource(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          String user = (String) rp.getObjectParams()[0];
          String pwd = (String) rp.getObjectParams()[1];
          String ds = (String) rp.getObjectParams()[2];
          String schemaName = (String) rp.getObjectParams()[3];
          
          // Object parameters 0 to 3 are user, password, data source and schema, passed in that
          // order.
          mAppModuleImpl.getTransaction().connectToDataSource(user, pwd, ds, schemaName);
          addTransactionListener();
          return status;
    }
  
    private int connectToDSUsingUserPassword(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          String user = (String) rp.getObjectParams()[0];
          String pwd = (String) rp.getObjectParams()[1];
          String ds = (String) rp.getObjectParams()[2];
          String schemaName = (String) rp.getObjectParams()[3];
          String jdbcUrl = (String) rp.getObjectParams()[4];
          String driverClass = (String) rp.getObjectParams()[5];
          
          // Same four values as connectToDataSource, followed by the JDBC URL and driver class in
          // parameters 4 and 5.
          mAppModuleImpl.getTransaction().connectToDataSource(user, pwd, ds, schemaName, jdbcUrl, driverClass);
          addTransactionListener();
          return status;
    }

    private int connectToDSUsingEnvUserPassword(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          boolean isMultiPool = rp.getBooleanParams()[0];
          java.util.Hashtable environment =  (java.util.Hashtable) rp.getObjectParams()[0];
          String user = (String) rp.getObjectParams()[1];
          String pwd = (String) rp.getObjectParams()[2];
          String ds = (String) rp.getObjectParams()[3];
          
          // The environment table is object parameter 0 and the multi-pool flag boolean parameter
          // 0; user, password and data source follow in object parameters 1 to 3.
          mAppModuleImpl.getTransaction().connectToDataSource( environment,  user, pwd, ds, isMultiPool);
          addTransactionListener();
          return status;
    }


  private int connectToDSUsingEnv(Request req, int status)
  {
    RequestParams rp = (RequestParams)req;
    boolean isMultiPool = rp.getBooleanParams()[0];
    Hashtable environment = (Hashtable)rp.getObjectParams()[0];
    String ds = (String)rp.getObjectParams()[1];
    
    // Environment table and data source name come from object parameters 0 and 1.
    mAppModuleImpl.getTransaction().connectToDataSource(environment, ds, isMultiPool);
    addTransactionListener();
    return status;
  }

    
    private int getConnectionMetadata(Request req, int status) {
      // The transaction's metadata object is answered under 4292 without any status check.
      Object metadata = mAppModuleImpl.getTransaction().getConnectionMetadata();
          setObjectResponse(4292, metadata);
    return status;
  }
    
    
    private int isConnected(Request req, int status) {
          boolean isConn = mAppModuleImpl.getTransaction().isConnected();
          setBooleanResponse(4291, isConn);
          return status;
    }

    private int setLockingMode(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int mod = rp.getIntParams()[0];
          // The transaction setters and getters below carry one value each: setters read it from
          // the first int or boolean parameter, getters answer it under their own response code,
          // and none checks the status.
          mAppModuleImpl.getTransaction().setLockingMode(mod);
          return status;
    }
  
   private int getLockingMode(Request req, int status) {
          int mod = mAppModuleImpl.getTransaction().getLockingMode();
          setIntResponse(4293, mod);
          return status;
    }
  

    private int setBundledExceptionMode(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          boolean isMode = rp.getBooleanParams()[0];
          mAppModuleImpl.getTransaction().setBundledExceptionMode(isMode);
          return status;
    }

    private int isBundledExceptionMode(Request req, int status) {
          boolean isExcMode = mAppModuleImpl.getTransaction().isBundledExceptionMode();
          setBooleanResponse(4295, isExcMode);
          return status;
    }
    
    private int setClearCacheOnCommit(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          boolean isClear = rp.getBooleanParams()[0];
          mAppModuleImpl.getTransaction().setClearCacheOnCommit(isClear);
          return status;
    }
  
    private int isClearCacheOnCommit(Request req, int status) {
          boolean isClear = mAppModuleImpl.getTransaction().isClearCacheOnCommit();
          setBooleanResponse(4297, isClear);
          return status;
    }

    private int setClearCacheOnRollback(Request req, int status) {
      RequestParams rp = (RequestParams) req;
      boolean isClear = rp.getBooleanParams()[0];
      mAppModuleImpl.getTransaction().setClearCacheOnRollback(isClear);
      return status;
    }
  
    private int isClearCacheOnRollback(Request req, int status) {
      boolean isClear = mAppModuleImpl.getTransaction().isClearCacheOnRollback();
      setBooleanResponse(4299, isClear);
      return status;
    }
  


    private int setDMLOperationTimeOut(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int timeout = rp.getIntParams()[0];
          mAppModuleImpl.getTransaction().setDMLOperationTimeOut(timeout);
          return status;
    }
  
    private int getDMLOperationTimeOut(Request req, int status) {
          int timeout = mAppModuleImpl.getTransaction().getDMLOperationTimeOut();
          setIntResponse(4315, timeout);
          return status;
    }

    private int cancelDMLOperations(Request req, int status) {
          // Answers whether the transaction reports its DML operations as cancelled.
          boolean canCancel = mAppModuleImpl.getTransaction().cancelDMLOperations();
          setBooleanResponse(4316, canCancel);
          return status;
    }
    


    private int setReleaseLevel(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int level = rp.getIntParams()[0];
          // Sets the level that releaseAdaptee later reads to decide how the module is returned to
          // the pool.
          mAppModuleImpl.setReleaseLevel(level);
          return status;
    }

   private int setLocale(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          Locale loc = (Locale) rp.getObjectParams()[0];
          // The Locale arrives deserialised as object parameter 0.
          mAppModuleImpl.getSession().setLocale(loc);
          return status;
    }


   private int getVersion(Request req, int status) {
          Object ver = mAppModuleImpl.getSession().getVersion();
          setObjectResponse(4240, ver);
          return status;
    }

   private int getLocale(Request req, int status) {
          Locale loc = mAppModuleImpl.getSession().getLocale();
          setObjectResponse(4241, loc);
          return status;
    }
   
   private int setStoreForPassiveState(Request req, int status) {
         RequestParams rp = (RequestParams) req;
         // The store selector is narrowed from int to byte.
         byte rPs = (byte) rp.getIntParams()[0];
         mAppModuleImpl.setStoreForPassiveState(rPs);
         return status;
   }
    
   private int reservePassivationId(Request req, int status) {
          // No status check: an id is reserved even after an earlier failure.
          int id = mAppModuleImpl.reservePassivationId();
          setIntResponse(4257, id);
       return status;
    }
    
   private int reserveSnapshotId(Request req, int status) {
          int id = 0;
          // Unlike reservePassivationId, this checks the status and answers 0 when the batch
          // already failed.
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              int rPs = rp.getIntParams()[0];
              id = mAppModuleImpl.reserveSnapshotId(rPs);
          }
          setIntResponse(4265, id);
          return status;
    }

   private int passivateStateWithId(Request req, int status) {
          int pid = 0;
          // The passivation and activation handlers below share one shape: they act only at status
          // 0, take serialized state as a byte array where needed, and always queue a result,
          // which is 0, null or false when they were skipped.
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              int id = rp.getIntParams()[0];
              byte[] state = (byte[]) rp.getObjectParams()[0];
              pid = mAppModuleImpl.passivateState(id, state);
          }
          setIntResponse(4258, pid);
          return status;
    }

   private int passivateState(Request req, int status) {
          int id = 0;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              byte[] state = (byte[]) rp.getObjectParams()[0];
              id = mAppModuleImpl.passivateState(state);
          }
          setIntResponse(4259, id);
          return status;
    }
  

   private int passivateState2(Request req, int status) {
          int id = 0;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              byte[] state = (byte[]) rp.getObjectParams()[0];
              int aid = rp.getIntParams()[0];
              // The second id is int parameter 0 here, since the state is in object parameter 0.
              id = mAppModuleImpl.passivateState(state, aid);
          }
          setIntResponse(4261, id);
          return status;
    }
   
   private int passivateStateWithId2(Request req, int status) {
          int id = 0;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              int pid = rp.getIntParams()[0];
              byte[] state = (byte[]) rp.getObjectParams()[0];
              // Two ints: the id to reuse first, then the second id.
              int aid = rp.getIntParams()[1];
              id = mAppModuleImpl.passivateState(pid, state, aid);
          }
          setIntResponse(4262, id);
          return status;
    }

    private int passivateStateForUndo(Request req, int status) {
          String id = null;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              String uid = (String) rp.getObjectParams()[0];
              byte[] state = (byte[]) rp.getObjectParams()[1];
              int pid = rp.getIntParams()[0];
              // Object parameters are the undo id and the state; int parameter 0 is passed as the
              // third argument.
              id = mAppModuleImpl.passivateStateForUndo(uid, state, pid);
          }
          setObjectResponse(4267, id);
          return status;
    }
  
  
    private int activateStateWithInfo(Request req, int status) {
          byte[] id = null;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              int sid = rp.getIntParams()[0];
              boolean byVal = rp.getBooleanParams()[0];
              SessionData info = (oracle.jbo.SessionData) rp.getObjectParams()[0];
              // Object parameter 0 is the SessionData and boolean parameter 0 the flag passed as
              // the second argument.
              id = mAppModuleImpl.activateState(sid, byVal, info);
          }
          setObjectResponse(4260, id);
          return status;
     }

    private int activateState2(Request req, int status) {
          byte[] id = null;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              int sid = rp.getIntParams()[0];
              SessionData info = (oracle.jbo.SessionData) rp.getObjectParams()[0];
              int aid = rp.getIntParams()[1];
              // The SessionData is object parameter 0; the two ints are passed first and last.
              id = mAppModuleImpl.activateState(sid, info, aid);
          }
          setObjectResponse(4263, id);
          return status;
     }
    
    private int activateStateForUndo(Request req, int status) {
           byte[] id = null;
           if (status == 0) {
               RequestParams rp = (RequestParams) req;
               String sid = (String) rp.getObjectParams()[0];
               int aid = rp.getIntParams()[0];
               // The undo id is object parameter 0 and the second id int parameter 0.
               id = mAppModuleImpl.activateStateForUndo(sid, aid);
           }
           setObjectResponse(4268, id);
           return status;
      }
    
    private int isValidIdForUndo(Request req, int status) {
           boolean isVal = false;
           if (status == 0) {
               RequestParams rp = (RequestParams) req;
               String vid = (String) rp.getObjectParams()[0];
               // Answers false when skipped, the same as an invalid id.
               isVal = mAppModuleImpl.isValidIdForUndo(vid);
           }
           setBooleanResponse(4269, isVal);
           return status;
      }
    
    private int getMostRecentStackId(Request req, int status) {
            // No status check; the id is answered under 4264.
            int mrid = mAppModuleImpl.getMostRecentStackId();
            setIntResponse(4264, mrid);
            return status;
      }
    
    
    private int prepareSession(Request req, int status){
            RequestParams rp = (RequestParams) req;
            oracle.jbo.SessionData data = (oracle.jbo.SessionData) rp.getObjectParams()[0];
            // The SessionData is object parameter 0.
            mAppModuleImpl.prepareSession(data);
            return status;
    }
  
    // marshal the object registered under the ref id once more
    private int remarshal(ResponseRef request, int status)
    {
        // Dispatched for 4320 entries, which arrive as ResponseRef rather than RequestParams; an
        // id that resolves to nothing is ignored and the status passes through.
        ObjectMarshallerImpl om = getMarshaller();
        int refId = request.getRefId();
        Object data = om.getObject(new Integer(refId),null);
        if (data != null)
        {
            // drop the marshal info so the object is marshalled anew
            om.removeMarshalInfo(data);
            om.marshal(data);
        }
        return status;
    }
    

    private int doPoolMessage(Request req, int status) {
            RequestParams rp = (RequestParams) req;
            
            SvcMsgResponse response;
      // Any exception from the pool context becomes an exception response rather than being
      // thrown, so exactly one answer is produced for the request.
      try
      {
        ApplicationPoolSvcMsgContext ctx = (ApplicationPoolSvcMsgContext) rp.getObjectParams()[0];
        ApplicationPoolSvcMsgContext res = mAppModuleImpl.doPoolMessage(ctx);
        response = new SvcMsgResponseValues(4306,getRequestName());
        ((SvcMsgResponseValues)response).setObjectValues(new Object[] {res});
        
      }
                        catch (Exception e) {
                    response = new SvcMsgResponseException(getRequestName(),e);
                }
                    
            // in sync mode 2 the response is kept as a pending pool message
            if (getMarshaller().getSyncMode() == 2) {
                    // processMessage returns this message in place of the manager's own one when
                    // the inbound message is named doPoolMessage.
                    JboServiceMessage msg = new JboServiceMessage();
                    msg.addResponse(response);
                mPendingPoolMessage = msg;
            }
            else {
                    getSvcMsgManager().addEntry(response);
            }
            return status;
    }
    
    
    
    private int removeState(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int statId = rp.getIntParams()[0];
          // The state id is int parameter 0.
          mAppModuleImpl.removeState(statId);
          return status;
    }

    private int resetState(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          boolean flags = rp.getBooleanParams()[0];
          // resetState is called with boolean parameter 0; resetStateWithFlags calls it with int
          // parameter 0 instead.
          mAppModuleImpl.resetState(flags);
          return status;
    }
    
    private int resetStateWithFlags(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int flags = rp.getIntParams()[0];          
          mAppModuleImpl.resetState(flags);
          return status;
    }
    
    


    
    private int applyChangeSet(Request req, int status) {
          RequestParams rp = (RequestParams) req;     
          // Change-set stamps come from int parameter 0; applying and removing act only at status
          // 0.
          if (status == 0) {
            int stamp = rp.getIntParams()[0];
            mAppModuleImpl.getTransaction().applyChangeSet(stamp);                     
          } 
          return status;        
    }
  
  
    private int removeChangeSet(Request req, int status) {
          RequestParams rp = (RequestParams) req;     
          if (status == 0) {
            int stamp = rp.getIntParams()[0];
            mAppModuleImpl.getTransaction().removeChangeSet(stamp);                     
          }     
          return status;
    }
    
    


    
   private int setStyles(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
          // The type string and ClientDocument come from object parameters 0 and 1; the addressed
          // module stores them.
          String type = (String) rp.getObjectParams()[0];
          ClientDocument doc = (ClientDocument) rp.getObjectParams()[1];
          source.setStyles(type, doc);
          return status;
    }

   private int getStyles(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
          String type = (String) rp.getObjectParams()[0];
          // Answers under 4243 whatever styles the module holds for that type.
          ClientDocument styles = source.getStyles(type);
          setObjectResponse(4243, styles);
          return status;
    }



    private int validate(Request req, int status) {
          // Validates only while no earlier request failed.
          if (status == 0) {
              mAppModuleImpl.getTransaction().validate();
          }
          return status;
    }
   private int postChanges(Request req, int status) {
          // Posts only while no earlier request failed; commit does not depend on this request.
          if (status == 0) {
              mAppModuleImpl.getTransaction().postChanges();
          }
          return status;
    }

   private int transPostRowOp(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int[] ints = rp.getIntParams();
          // Int parameters are the operation then the table id.
          int op = ints[0];
          int tableId = ints[1];
          
          mAppModuleImpl.transPostRowOp(op, tableId);
          return status;
    }
   private int transPostGetAttr(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int[] ints = rp.getIntParams();
          int tableId = ints[0];
          int fieldId = ints[1];
          int index = ints[2];          
          Object[] objs = rp.getObjectParams();
          // Table, field and index come from the ints and the sort string from object parameter 0.
          String sort = (String) objs[0];
          

          Object attrValue = mAppModuleImpl.transPostGetAttr(tableId, fieldId, index, sort);
          setObjectResponse(4305, attrValue);          
          
          return status;
    }
   private int transPostSetAttr(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int[] ints = rp.getIntParams();
          Object[] objs = rp.getObjectParams();
          int tableId = ints[0];
          int fieldId = ints[1];
          int index = ints[2];          
          // Same layout as transPostGetAttr, with the new value in object parameter 1.
          String sort = (String) objs[0];
          Object value = objs[1];
          
          mAppModuleImpl.transPostSetAttr(tableId, fieldId, index, sort, value);
          
          return status;
        }
   private int isTransactionDirty(Request req, int status) {
          boolean isDirty = mAppModuleImpl.getTransaction().isDirty();
          setBooleanResponse(4277, isDirty);
          return status;
    }
   private int commit(Request req, int status) {
          if (status == 0) {
            // After committing, the working-set sync is finished with dirtyOnly false, which also
            // queues the transaction's dirty flag.
            mAppModuleImpl.getTransaction().commit();
            finishSyncWorkingSet(null,false);
          }
          return status;
    }

    private int commitAndSaveChangeSet(Request req, int status) {
          int stamp = -1;
          if (status == 0) {
            stamp = mAppModuleImpl.getTransaction().commitAndSaveChangeSet();
            finishSyncWorkingSet(null,false);
          }
          // Answers the saved stamp under 4272, or -1 when the batch had failed and nothing was
          // committed.
          setIntResponse(4272, stamp);
          return status;
    }


    private int findViewObject(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
          String name = (String) rp.getObjectParams()[0];
          ViewObject viewobj = source.findViewObject(name);
          // Looks the view object up by the name in object parameter 0 on the addressed module.
          getSvcMsgManager().addEntry(getMarshaller().marshalViewObject((ViewObjectImpl)viewobj));
         return status;
    }

   private int findComponentObject(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
          String name = (String) rp.getObjectParams()[0];
          ComponentObject compobj = source.findComponentObject(name);
          getSvcMsgManager().addEntry(getMarshaller().marshalViewObject((ViewObjectImpl)compobj));
         return status;
    }


   private int getProperties(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          Hashtable props = source.getProperties();
          // A null property table is answered as an empty one.
          if (props == null) props = new Hashtable();
          setObjectResponse(4245, props);
          return status;
    }

   private int setProperty(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
          String name = (String) rp.getObjectParams()[0];
          Object value = rp.getObjectParams()[1];
          source.setProperty(name, value);
          return status;
    }

   private int refreshProperty(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
          String name = (String) rp.getObjectParams()[0];
          Object value = source.getProperty(name);
          // Answers the current value of the single property named in object parameter 0, under
          // 4246.
          setObjectResponse(4246, value);
          return status;
    }


    private int getVOProperties(Request req, int status) {
          ViewObjectImpl source = null;
          source = getSourceAsVO(req);
          Hashtable props = null;
          if (source != null) {
                props = source.getProperties();
          }
          // An empty table is answered both for an unknown source and for a view object with no
          // properties.
          if (props == null) props = new Hashtable();
          setObjectResponse(4248, props);
          return status;
      }

   private int setVOProperty(Request req, int status) {
          ViewObjectImpl source = null;
          source = getSourceAsVO(req);
          RequestParams rp = (RequestParams) req;
          if (source != null) {
                String name = (String) rp.getObjectParams()[0];
                Object value = rp.getObjectParams()[1];
                // Name and value come from object parameters 0 and 1.
                source.setProperty(name, value);
          }
          return status;
    }
   private int refreshVOProperty(Request req, int status) {
          ViewObjectImpl source = null;
          source = getSourceAsVO(req);
          RequestParams rp = (RequestParams) req;
          Object value = null;
      if (source != null) {
              String name = (String) rp.getObjectParams()[0];
              value = source.getProperty(name);
      }
          // null is answered when the source is unknown.
          setObjectResponse(4250, value);
          return status;
    }
    
    
    private int getVOAttrProperties(Request req, int status) {
          ViewObjectImpl source = null;
          source = getSourceAsVO(req);
          RequestParams rp = (RequestParams) req;
          Hashtable props = null;
          if (source != null) {
              // The attribute is chosen by int parameter 0.
              int index = rp.getIntParams()[0];
              props = source.getAttributeDef(index).getProperties();
              if (props == null) props = new Hashtable();
          } 
          // An unknown view object answers null, not an empty table; a known one with no attribute
          // properties answers an empty table.
          setObjectResponse(4251, props);
          return status;
      }

    private int fetchAttributeProperties(Request req, int status)        {
            ApplicationModuleImpl source = getSourceAsAM(req);
            RequestParams rp = (RequestParams)req;
            Object[] objects = rp.getObjectParams();
            // Object parameters: view object names, per-view-object attribute names (a null row
            // meaning all), and the caller's locale.
            String[] references = (String[])objects[0];
            String[][] keys = (String[][])objects[1];
            java.util.Locale userLocale = (java.util.Locale)objects[2];
            
            fetchAttributePropertiesForVOs(source,references,keys,userLocale);
                
            return status;    
            
    }

  /**
   * For each name that findViewObject resolves, collects one four-element entry: the marshalled
   * view object, its layout from getVOAttributeDefInfo, the view-object index of each requested
   * attribute, and that attribute's property table. All entries go out together under 4252; a name
   * raising NoObjException is left out, so the result can be shorter than the name array.
   */
  private void fetchAttributePropertiesForVOs(ApplicationModuleImpl amImpl,
                                              String[] voDefNames,
                                              String[][] requestedAttrNames,
                                              Locale locale)
  {
    getSvcMsgManager();

    // setup a context that we will pass to get the localized variants
    DefLocaleContext resLocaleCtx =   new DefLocaleContext(locale);

    ArrayList allVoPropsInfo = new ArrayList(voDefNames.length);
    //
    // Loop across all the ViewObjects we want properties for
    //
    for (int i = 0; i < voDefNames.length; i++)
    {
      ViewObjectImpl voImpl = null;
      try
      {
        voImpl = (ViewObjectImpl)amImpl.findViewObject(voDefNames[i]);
      }
      catch (NoObjException nox)
      {
        // the view object name is not findable; it is skipped
        if (Diagnostic.isOn())
          Diagnostic.println("Ignoring NoObjException in fetchAttributeProperties for ViewObject:" + voDefNames[i]);
      }
      if (voImpl != null)
      {
        // == Marshal the ViewObject definition
        ResponseValues voDefResponse = getMarshaller().marshalViewObject(voImpl);

        Object[] voTypeInfo = getVOAttributeDefInfo(voImpl);

        AttributeDef[] attrDefs;
        // Names come from the matching row of requestedAttrNames when it exists; a missing or null
        // row means every attribute. For example with {{"Id"}, null} the first view object reports
        // only Id and the second all its attributes.
        if (requestedAttrNames != null &&
            i < requestedAttrNames.length &&
            requestedAttrNames[i] != null)
        {
          String[] attrNames = requestedAttrNames[i];
          attrDefs = new AttributeDef[attrNames.length];
          for (int j = 0; j < attrNames.length; j++)
          {
            String attrName = attrNames[j];
            AttributeDef jattr = voImpl.lookupAttributeDef(attrName);
            attrDefs[j] = jattr;
          }
        }
        else
        {
          // no attribute names requested: fetch the properties for all attributes
          attrDefs = voImpl.getAttributeDefs();
        }
        
        int[] attrVOIndices =  new int[attrDefs.length];
        Hashtable[] attrProps =  new Hashtable[attrDefs.length];
        
        for (int j = 0; j < attrDefs.length; j++)
        {
          // A name that lookupAttributeDef cannot resolve keeps index -1 and null properties, so
          // positions still line up with the requested names.
          int voAttrIndex = -1;
          Hashtable jattrProps = null;
          AttributeDefImpl jattr = (AttributeDefImpl)attrDefs[j];
          if (jattr != null)
          {
            voAttrIndex = jattr.getIndex();
            jattrProps = jattr.getProperties();
            // A new table is made when the attribute has none; otherwise the hints below are put
            // into the attribute's own property table.
            if (jattrProps == null)
              jattrProps = new Hashtable(5);
            
            HashMap localeResources = jattr.getHintsFromResource(resLocaleCtx);
            if (localeResources != null)
            {
              // Localized hints sit under the key "__bc4j_res__" in the attribute's property
              // table.
              jattrProps.put("__bc4j_res__", localeResources);              
            }
          }
          attrProps [j] = jattrProps;
          attrVOIndices [j] = voAttrIndex;
        }

        allVoPropsInfo.add(new Object[]{voDefResponse, voTypeInfo, attrVOIndices, attrProps});
      }
    }
    setArrayResponse (4252, allVoPropsInfo.toArray());
  }

  private int fetchAttributePropertiesMap(Request svcReq, int flags)
  {
    ApplicationModuleImpl appModuleImpl = getSourceAsAM(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    Object[] objParams = svcParams.getObjectParams();
    java.util.HashMap deferedAttributes;
    deferedAttributes = (java.util.HashMap)objParams[0];
    Locale locale = (Locale)objParams[1];
    
    // now turn the map back into parallel arrays of VO names and attribute names
    Iterator it = deferedAttributes.keySet().iterator();
    String[] voDefNames = new String[deferedAttributes.size()];
    ArrayList attrNameParams = new ArrayList(deferedAttributes.size());

    int i = 0;
    while (it.hasNext())
    {
      voDefNames[i] = (String)it.next();
      ArrayList al = (ArrayList)deferedAttributes.get(voDefNames[i]);
      if (al == null)
      {
        attrNameParams.add(null);
      }
      else
      {
        String[] attributeNames = (String[])al.toArray(new String[al.size()]);
        attrNameParams.add(attributeNames);
      }
      i++;
    }
    String[][] requestedAttrNames = (String[][])attrNameParams.toArray(new String[attrNameParams.size()][]);
    fetchAttributePropertiesForVOs(appModuleImpl, voDefNames, requestedAttrNames, locale);
    return flags;
  }

  private int applyVOSortCriteria(Request svcReq, int flags)
  {
    ApplicationModuleImpl amImpl = getSourceAsAM(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    Object[] oparams = svcParams.getObjectParams();
    java.util.HashMap vosMap = (java.util.HashMap)oparams[0];
    // Each key is a view object name and each value a SortCriteria array; names whose lookup
    // returns null are skipped.
    for (String voName : (Set<String>)vosMap.keySet())
    {
      SortCriteria[] srtCriteria = (SortCriteria[])vosMap.get(voName);
      ViewObject vo = (ViewObject)amImpl.findViewObject (voName);
      if (vo != null)
        JboEnvUtil.applyVOSortCriteria (vo, srtCriteria);
    }
    return flags;
  }

  private int createAndInitRow(Request svcReq, int flags)
  {
    RuntimeViewRowSetIteratorInfo rsiInfo = null;
    // The iterator is looked up only at status 0, so after a failure no row is created.
    if( flags == 0 )
      rsiInfo = getSourceAsRVI (svcReq);
    RequestParams svcParams = (RequestParams)svcReq;

    Object sid = svcReq.getSourceId();
    
    int rsiId = sid instanceof Integer?((Integer)sid).intValue():-1;
    
    // Attribute names and values arrive as parallel arrays and are paired into NameValuePairs.
    String[] attrnames  = (String[])svcParams.getObjectParams()[0];
    Object[] attridxval  = (Object[])svcParams.getObjectParams()[1];
    if (rsiInfo != null)
    {
      int batchSize = 0;

      ViewRowImpl vrimpl = 
          (ViewRowImpl)rsiInfo.getRowSetIterator().createAndInitRow(new NameValuePairs (attrnames, attridxval));
      // now, marshal the new row into the piggyback queue
      PiggybackManager pbMgr = getSvcMsgManager();
      // The new row goes back as a row response routed to the source id, -1 when that id is not an
      // Integer, with batch size 0.
      ResponseValues svcResp = rsiInfo.sMakeSvcMsgRow (getMarshaller(), 2,
                                                       rsiId, batchSize, vrimpl,
                                                       vrimpl.getHandle(), vrimpl.getNewRowState(), null);

      pbMgr.addEntry(svcResp);
    }
    return flags;
  }

  private int createRow(Request svcReq, int flags)
  {
    RuntimeViewRowSetIteratorInfo rsiInfo = null;
    // Same flow as createAndInitRow, without initial values.
    if( flags == 0 )
      rsiInfo = getSourceAsRVI (svcReq);

    Object sid = svcReq.getSourceId();
    int rsiId = sid instanceof Integer?((Integer)sid).intValue():-1;
    
    if (rsiInfo != null)
    {
      int batchSize = 0;

      ViewRowImpl vrimpl = (ViewRowImpl)rsiInfo.getRowSetIterator().createRow();
      // now, marshal the new row into the piggyback queue
      PiggybackManager pbMgr = getSvcMsgManager();
      ResponseValues svcResp = rsiInfo.sMakeSvcMsgRow (getMarshaller(), 2,
                                                       rsiId, batchSize, vrimpl,
                                                       vrimpl.getHandle(), vrimpl.getNewRowState(), null);

      pbMgr.addEntry(svcResp);
    }

    return flags;
  }

  private int addDynamicAttribute(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    int attrIdx = -1;
    if (voImpl != null)
    {
      String attrName  = (String)svcParams.getObjectParams()[0];
      AttributeDef attrDef = voImpl.addDynamicAttribute(attrName);
      if (attrDef != null)
        attrIdx = attrDef.getIndex();
    }
    // Answers the new attribute's index, or -1 when the view object is unknown or no attribute was
    // added.
    setIntResponse (4188, attrIdx);
    return flags;
  }

  private int getAttrIndicesForEntityAttr(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    // Starts empty so an unknown source is answered with an empty array rather than null.
    int[] attrIndices = new int[0];
    if (voImpl != null)
    {
      Object[] nameArrays  = (Object[])svcParams.getObjectParams();
      String entityDefName = (String)nameArrays[0];
      String entityAttrName = (String)nameArrays[1];
      attrIndices = voImpl.getAttrIndicesForEntityAttr(entityDefName, entityAttrName);
    }
    setObjectResponse (4189, attrIndices);
    return flags;
  }

  // ===================== Where clause properties on ViewObject
  private int getWhereClause(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    // An unknown source is answered with an empty string.
    setObjectResponse (4182, (voImpl != null)?voImpl.getWhereClause():"");
    return flags;
  }

  private int setWhereClause(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = null;
    // The setters in this group look up their target only at status 0, so a failed batch leaves
    // the clause unchanged.
    if( flags == 0 )
      voImpl = getSourceAsVO(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    String wc  = (String)svcParams.getObjectParams()[0];

    if (voImpl != null)
      voImpl.setWhereClause (wc);
    return flags;
  }

  // ===================== Where clause properties on ViewRowSet
  private int getWhereClauseParams(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = getSourceAsVRS(svcReq);
    // An unknown row set is answered with an empty array.
    setArrayResponse (4155,
                      (vrs != null)?vrs.getWhereClauseParams():new Object[0]);
    return flags;
  }

  private int setWhereClauseParam(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = null;
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    if (vrs != null)
      vrs.setWhereClauseParam (svcParams.getIntParams()[0], svcParams.getObjectParams()[0]);
    return flags;
  }

  private int setWhereClauseParams(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = null;
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    if (vrs != null)
      vrs.setWhereClauseParams ((Object[])svcParams.getObjectParams());
    return flags;
  }

  private int defineNamedWhereClauseParam(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = null;
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;

    if (vrs != null)
    {
      Object[] params = (Object[])svcParams.getObjectParams();
      boolean defineNew = svcParams.getBooleanParams()[0];
      // true defines a new named parameter from name, default value and int array in object
      // parameters 0 to 2; false only sets the value of an existing one.
      if (defineNew)
        vrs.defineNamedWhereClauseParam ((String)params[0], params[1], (int[])params[2]);
      else
        vrs.setNamedWhereClauseParam ((String)params[0], params[1]);
    }
    return flags;
  }

  private int getNamedWhereClauseParam(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = getSourceAsVRS(svcReq);
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;

    // Nothing is queued when the row set is unknown.
    if (vrs != null)
      setObjectResponse (4167,
                         vrs.getNamedWhereClauseParam ((String)svcParams.getObjectParams()[0]));
    return flags;
  }

  private int removeNamedWhereClauseParam(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = null;
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;

    if (vrs != null)
    {
      Object[] params = (Object[])svcParams.getObjectParams();
      boolean remove = svcParams.getBooleanParams()[0];

      // true removes the named parameter; false only skips it through skipNamedWhereClauseParam.
      if (remove)
        vrs.removeNamedWhereClauseParam ((String)params[0]);
      else
        vrs.skipNamedWhereClauseParam ((String)params[0]);
    }
    return flags;
  }

  // ===================== Variable Manager Info
  //
  //  Sends the current VariableManager state (serialized variables and their values)
  //  back in the response
  private int refreshVariables(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      // The source is resolved as a VariableManagerOwner; ensureVariableManager supplies a manager
      // when it has none.
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }

    Object[] respValues = null;
    if (vmo != null)
    {
      Variable[] svars = vvm.getVariables();
      Object[] objValues = vvm.getVariableValues(svars);
      // The variables are serialized with (count + 1) * 85 as the second argument, e.g. 340 for
      // three variables, or -1 with no array; their values go unserialized in the second slot.
      byte[] svarRep = SerializationUtils.getBytesFromObject(svars,
                                                             svars != null? (svars.length +1) * 85 : -1 );
      respValues = new Object[2];
      respValues [0] = svarRep;
      respValues [1] = objValues;
    }
    // With no owner, because the status was not 0, a null array is answered.
    setArrayResponse (4480, respValues);
    return flags;
  }


  private int addVariable(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }

    RequestParams svcParams = (RequestParams)svcReq;
    Variable[] svars = null;
    Variable newVariable = null;
    if (vmo != null)
    {
      // omitVariables in boolean parameter 0 suppresses the snapshot of current variables taken
      // before the change.
      boolean omitVariables = svcParams.getBooleanParams()[0];

      Object[] a_params = (Object[])svcParams.getObjectParams();
      String variableName = (String)a_params[1];
      Object objValue = SerializationUtils.getObjectFromBytes((byte[])a_params[0]);
      if (!omitVariables)
        svars = vvm.getVariables();

      // A serialized Variable in object parameter 0 is added as it is; when those bytes give null,
      // a variable is created from the name in parameter 1 and sent back.
      if (objValue != null)
      {
        vvm.addVariable((Variable)objValue);
      }
      else
      {// create and add by name, and send it back in response
        newVariable = vvm.addVariable(variableName);
      }
    }
    // The response always has two slots: the serialized snapshot, taken from a null array when
    // omitted, and the created variable or null.
    Object[] respValues = new Object[2];
    byte[] svarRep = SerializationUtils.getBytesFromObject(svars,
                                                           svars != null? (svars.length +1) * 85 : -1 );
    respValues[0] = svarRep;
    respValues[1] = newVariable;
    setArrayResponse (4483, respValues);
    return flags;
  }

  private int removeVariable(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }

    RequestParams svcParams = (RequestParams)svcReq;
    Variable[] svars = null;
    Variable removedVariable = null;

    if (vmo != null)
    {
      boolean omitVariables = svcParams.getBooleanParams()[0];

      Object[] a_params = (Object[])svcParams.getObjectParams();
      // A null name clears every variable, with the snapshot taken after clearing; a given name
      // removes only that variable, with the snapshot taken before removal and the removed
      // variable returned.
      if (a_params[0] == null)
      {
        vvm.clearVariables();
        if (!omitVariables)
          svars = vvm.getVariables();
      }
      else
      {      
        String variableName = (String)a_params[0];
        if (!omitVariables)
          svars = vvm.getVariables();
        removedVariable = vvm.removeVariable(variableName);
      }
    }
    Object[] respValues = new Object[2];
    byte[] svarRep = SerializationUtils.getBytesFromObject(svars,
                                                           svars != null? (svars.length +1) * 85 : -1 );
    respValues[0] = svarRep;
    respValues[1] = removedVariable;
    setArrayResponse (4484, respValues);
    return flags;
  }

  private int setVariableValue(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }
    RequestParams svcParams = (RequestParams)svcReq;
    if (vmo != null)
    {
      Object[] a_params = (Object[])svcParams.getObjectParams();
      // Name and value come from object parameters 0 and 1.
      vvm.setVariableValue ((String)a_params[0], a_params[1]);
    }
    return flags;
  }

  // Adds the sent variables the manager does not know yet and replaces the others.
  private int variableChanged(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }

    RequestParams svcParams = (RequestParams)svcReq;
    if (vmo != null && vvm != null)
    {
      Object[] a_params = (Object[])svcParams.getObjectParams();
      // The variables arrive as one serialized array in object parameter 0, and a null array
      // changes nothing; each is matched by name, so a sent variable named Deptno replaces the
      // existing Deptno.
      Variable[] vrs = (Variable[])SerializationUtils.getObjectFromBytes((byte[])a_params[0]);
      int length = vrs != null ? vrs.length : 0;
      for (int i = 0; i< length; i++) {
        if (vvm.lookupVariable(vrs[i].getName())== null)
          vvm.addVariable(vrs[i]);
        else
          vvm.replaceVariable(vrs[i]);

      }
    }
    return flags;
  }

  // ===================== Order By Clause properties on ViewObject
  private int getOrderByClause(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    // An unknown source is answered with an empty string.
    setObjectResponse (4185, (voImpl != null)?voImpl.getOrderByClause():"");
    return flags;
  }

  private int setOrderByClause(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = null;
    // Looked up only at status 0, like the where-clause setter.
    if( flags == 0 )
      voImpl = getSourceAsVO(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    String wc  = (String)svcParams.getObjectParams()[0];
    if (voImpl != null)
      voImpl.setOrderByClause (wc);
    return flags;
  }

  private int getViewLinks(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    Response[] respMsgs = null;
    if (voImpl != null)
    {
      ViewLink[] jvls = voImpl.getViewLinks();
      // Each link is marshalled into the 4321 array; no links or an unknown source give an empty
      // array.
      if (jvls.length != 0)
      {
        respMsgs = new Response[jvls.length];
        Response svcResp;
        for (int i = 0; i < jvls.length; i++)
        {
          svcResp = getMarshaller().marshalViewLink (jvls[i]);
          respMsgs[i] = svcResp;
        }
      }
    }
    if (respMsgs == null)
      respMsgs = new Response[0];

    setArrayResponse (4321, respMsgs );
    return flags;
  }

  private int getViewCriteria(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    PiggybackManager svcMgr = getSvcMsgManager();
    // The view object's criteria are converted to a response by ViewCriteriaMarshaller under the
    // current request name.
    svcMgr.addEntry (ViewCriteriaMarshaller.toSvcMsgResp(voImpl.getViewCriteria(),
                                                         getRequestName()));
    return flags;
  }

  private int applyViewCriteria(Request svcReq, int flags)
  {
    if( flags == 0 )
    {
      ViewObjectImpl voImpl = getSourceAsVO(svcReq);
      RequestParams svcParams = (RequestParams)svcReq;
      // The criteria are rebuilt from the request itself rather than from a single parameter, and
      // applied only at status 0.
      if (voImpl != null)
        voImpl.applyViewCriteria (ViewCriteriaMarshaller.fromSvcMsg(voImpl, svcParams));
    }
    return flags;
  }

  private int removeComponent(Request svcReq, int flags)
  {
    RequestParams svcParams = (RequestParams)svcReq;
    // The target is named by marshaller id in object parameter 0 and handled by kind: a component
    // object is removed, a view row set is closed and dropped from the marshaller, and an iterator
    // info closes its iterator; any other object is left alone.
    Object obj = getMarshaller().getObject(svcParams.getObjectParams()[0], Object.class);
    if (obj instanceof ComponentObject)
    {
      ComponentObject co = (ComponentObject)obj;
      if (co != null)
        co.remove();
    }
    else if (obj instanceof ViewRowSetImpl)
    {
      ViewRowSetImpl vrs = (ViewRowSetImpl)obj;
      if (vrs != null)
        vrs.closeRowSet();
      getMarshaller().removeObject(vrs);
    }
    else if (obj instanceof RuntimeViewRowSetIteratorInfo)
    {
      RuntimeViewRowSetIteratorInfo rvi = (RuntimeViewRowSetIteratorInfo)obj;
      if (rvi != null && rvi.getRowSetIterator() != null)
        rvi.getRowSetIterator().closeRowSetIterator();
    }
    return flags;
  }

  private int clearEntityCache(Request svcReq, int flags)
  {
    RequestParams svcParams = (RequestParams)svcReq;
    // Object parameter 0 is passed to the transaction's clearEntityCache.
    mAppModuleImpl.getTransaction().clearEntityCache((String)svcParams.getObjectParams()[0]);
    return flags;
  }

  private int clearVOCaches(Request svcReq, int flags)
  {
    ApplicationModuleImpl amImpl = getSourceAsAM(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    // The name in object parameter 0 and boolean parameter 0 are passed together to clearVOCaches.
    amImpl.clearVOCaches((String)svcParams.getObjectParams()[0], svcParams.getBooleanParams()[0]);
    return flags;
  }

  // -----------------------------------------------------------------------------------------------
  // -- MESSAGE PROCESSING
  // -----------------------------------------------------------------------------------------------

  private int clearVOCache(Request request, int status)
  {
    ViewObjectImpl vo = getSourceAsVO(request);
    // Clears only the addressed view object's cache, with no status check.
    if (vo != null)
      vo.clearCache();
    return status;
  }

  /**
   * Removes the adapted application module and drops the reference to it.
   */
  public void remove()
  {
    // Removes the module itself, not just this wrapper's hold on it, and nulls the field so a
    // second call does nothing.
    if (mAppModuleImpl != null)
    {
      mAppModuleImpl.remove();
      mAppModuleImpl = null;
    }
  }

  private boolean readServiceMessage(ServiceMessage anRRC)
  {
    // Prepares the manager for the message. For a JboServiceMessage it unmarshals the message and,
    // when a sync request is present, hands the id list in that request's object parameter 0 to
    // syncROT before any request runs. A remote message with no queued requests and at most four
    // serialized bytes counts as empty and returns true.
    if (anRRC == null)
      return true;
    getSvcMsgManager().prepareForServiceMessage(this, anRRC);
    if (anRRC instanceof JboServiceMessage)
    {
      JboServiceMessage jsm = (JboServiceMessage) anRRC;
      if (!getSvcMsgManager().isLocal())
      {
        byte[] sr = jsm.getSerRequests();
        if ((sr == null || sr.length <= 4) && jsm.getRequests().size() == 0)
          return true;
      }
      jsm.unmarshal(getObjectMarshaller());
      SvcMsgRequestParams syncReq = jsm.getSyncROTReq();
      if (syncReq != null)
      {
        // the first object parameter holds the ids to sync with the marshaller
        ArrayList brokenIDs = (ArrayList) ((RequestParams) syncReq).getObjectParams()[0];
        ((ObjectMarshallerImpl) this.getObjectMarshaller()).syncROT(brokenIDs, getAdaptee());
      }
    }
    // The message's name is recorded on the manager before its requests run.
    getSvcMsgManager().setSvcMsgName(anRRC.getName());
    boolean ret = processSvcMsgEntries(anRRC.getRequests().toArray());
    return ret;
  }

  private int postRows(Request req, int status)
  {
    // Returns the failure status unchanged and does nothing when an earlier request failed.
    if (status != 0)
      return status;
    RuntimeViewRowSetIteratorInfo si = getSourceAsRVI(req);
    if (si != null)
    {
      // The posted data rows go to the iterator info's processChanges; a false result makes later
      // status-checking handlers in the batch skip.
      if (!si.processChanges((RequestParams) req))
        return 32768;
    }
    return 0;
  }

  protected int processSvcMsgRequest(Request req, int status)
  {
    // Dispatches on the operation code and returns the status for the next request; being
    // protected, it can be overridden to add operations. An unknown code triggers a diagnostic
    // assertion and returns PROCESS_STATUS_ERROR_FOUND.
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
      // Codes 9 to 21 all go to syncIterator, which passes the whole request to the iterator info.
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
      // Answers the adaptee's info directly and forces the status to 0, whatever it was before.
      case 258:
        {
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

      // Listed out of numeric order but dispatched like the rest.
      case 142:
        return transformExceptionParams(req, status);
      
      // Response requests
      case 4320 :
      {
        // Entries with this code must be ResponseRef instances; the cast fails for any other type.
        return remarshal((ResponseRef) req, status);
      }     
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
    // Runs one batch of entries in order, threading the status from handler to handler, and
    // returns true only when the final status is 0. An exception from a handler is queued through
    // addException and neither stops the batch nor changes the status.
    int status = 0;
    getMarshaller().getSyncMode();
    boolean processedRowHandles = false;
    if (dataRowCollection == null || dataRowCollection.length == 0)
      return true;
    // Each batch starts with no pre-resolved rows.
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
            getSvcMsgManager().setRequestName(pgybk.getName());
            // Operation 239 drops the source id from the marshaller without running any handler.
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
              // Operation 214 lists row set ids that must receive all insert events while this
              // batch runs; an id that does not resolve aborts the batch with a JboException.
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
                // Happens once per batch, at the first post (operation 8), and covers only the
                // entries after it; entries before the post resolve their rows on demand through
                // getRowFromReq.
                for (int j = i+1; j < dataRowCollection.length; j++)
                {
                  Object pgyNext = dataRowCollection[j];
                  processRowHandle((Request)pgyNext);
                }
                processedRowHandles = true;
              }
              try
              {
                // If the handler throws, the assignment never completes, so status keeps the value
                // it had before this request.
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
            // Entries that are not Requests are only reported through a diagnostic assertion and
            // skipped.
            Diagnostic.ASSERT(false, "Unknown piggyback entry " + pgy.toString() +
              ", type=" + pgy.getClass().getName());
          }
        }
      }
    }
    finally
    {
      // Insert-event flags are switched off again even when processing throws, so they never
      // outlast the batch.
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
      // Cleared so rows resolved for this batch are never reused by the next.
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
    // A custom class named by the property must extend ObjectMarshallerImpl and have an accessible
    // no-argument constructor; an unknown class or wrong superclass raises
    // CustomClassNotFoundException, and any instantiation failure is wrapped in a JboException.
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
        throw new CustomClassNotFoundException(custom, e);
      }
      // Verify that clazz descends from our own generic marshaller class.
      if (!ObjectMarshallerImpl.class.isAssignableFrom(clazz))
      {
        // error: custom marshaller does not descend from generic class
        throw new CustomClassNotFoundException(CSMessageBundle.class, "26023",
                                               new Object[] {custom, ObjectMarshallerImpl.class.getName()});
      }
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
    // The marshaller must be an ObjectMarshallerImpl; any other ObjectMarshaller fails the cast.
    return ((ObjectMarshallerImpl)marshaller).createPiggybackManager();
  }
  /**
   * Sets the implementation of the application module for this adapter.
   * @param adaptee The implementation object.
   */
  public void setAdaptee(ApplicationModuleImpl adaptee) {
    // Listeners leave the old module before the switch, so its container events stop reaching this
    // wrapper. A null adaptee only clears the field; the roles adapt set on the old module stay as
    // they were.
    if (mAppModuleImpl != null) {
      mAppModuleImpl.removeContainerListener(containerObjListener);
      removeTransactionListener();
    }
    if (adaptee != null) {
      adaptee.addContainerListener(containerObjListener);
      adapt(adaptee);
      addTransactionListener();
    } else
      mAppModuleImpl = null;
  }

  protected void releaseAdaptee(SessionCookie cookie) {
    // The level is read before the adaptee is unbound, because setAdaptee(null) clears the field.
    int rl = getAdaptee().getReleaseLevel();
    setAdaptee(null);    
    // With bit value 2 set the module is released with 0, otherwise with 3; for example level 6
    // gives 0 and level 1 gives 3.
    if ((rl & 2) > 0)
      cookie.releaseApplicationModule(0); 
    else
      cookie.releaseApplicationModule(3); 
  }
  
    

  public ApplicationModuleImpl getAdaptee() {
    return mAppModuleImpl;
  }

  private int createDetailRowSet(Request request, int opCode) {
    RuntimeViewRowSetIteratorInfo rvi = getSourceAsRVI(request);
    // The two object parameters are passed to createDetailRowSet as strings; the result, null for
    // an unknown source, is marshalled and queued.
    Object[] params = ((RequestParams)request).getObjectParams();
    RowSet rs = null;
    if (rvi != null)
      rs =
          rvi.getRowSetIterator().createDetailRowSet((String)params[0], (String)params[1]);
    getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
    return opCode;
  }

  private int getDetailRowSets(Request request, int opCode) {
    RuntimeViewRowSetIteratorInfo rvi = getSourceAsRVI(request);
    RowSet rs = null;
    Response[] rowsets = null;
    if (rvi != null) {
      // Each detail row set is marshalled into the 4321 array; none, or an unknown source, gives
      // an empty array.
      RowSet[] drsarr = rvi.getRowSetIterator().getDetailRowSets();
      if (drsarr.length != 0) {
        rowsets = new Response[drsarr.length];
        for (int i = 0; i < drsarr.length; i++) {
          rs = drsarr[i];
          rowsets[i] = getMarshaller().marshalRowSet(rs);
        }
      }
    }
    if (rowsets == null)
      rowsets = new Response[0];
    setArrayResponse(4321, rowsets);
    return opCode;
  }


  /**
   * Processes the entries of an inbound piggyback.
   * @param piggyback The inbound message to process
   * @return the result of processing the entries, or true if there are none
   */
  public boolean processPiggyback(byte[] piggyback) {
    // A piggyback of four bytes or fewer counts as empty and returns true, the same threshold
    // readServiceMessage uses for serialized requests.
    if (piggyback != null && piggyback.length > 4) {
      return processSvcMsgEntries(new PiggybackInput(piggyback)
      .getPiggybackEntries());
    } else
      return true;
  }
 // processPiggyback()

  public boolean processServiceMessage(ServiceMessage request) {
    // Unlike processMessage, no release-level request is attached and the processing result is
    // returned; the marshalled outbound message stays with the piggyback manager.
    boolean rowSetsOpen = readServiceMessage(request);
    finishSyncWorkingSet(null, true);
    getSvcMsgManager().marshalServiceMessage(this);
    return rowSetsOpen;
  }

  protected ServiceMessage getOutboundServiceMessage() {
    // Builds the outbound message from whatever the manager has queued so far.
    return getSvcMsgManager().marshalServiceMessage(this);
  }

  public byte[] getPiggyback() {
    return getSvcMsgManager().getPiggyback(true, this);
  }

  private int isExecuted(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    boolean isExecuted = false;
    // false is answered for an unknown row set.
    if (rowSet != null)
      isExecuted = rowSet.isExecuted();
    setBooleanResponse(4150, isExecuted);
    return opCode;
  }

  private int setForwardOnly(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    RequestParams params = (RequestParams)request;
    if (rowSet != null)
      rowSet.setForwardOnly(params.getBooleanParams()[0]);
    return opCode;
  }

  private int getAccessMode(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    RequestParams params = (RequestParams)request;
    byte accessMode = 0;
    if (rowSet != null) 
      accessMode = rowSet.getAccessMode();
    setIntResponse(4163, accessMode);
    return opCode;
  }

  private int setAccessMode(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    RequestParams params = (RequestParams)request;
    if (rowSet != null) 
      rowSet.setAccessMode((byte)params.getIntParams()[0]);
    return opCode;
  }

  private int setAssociationConsistent(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    RequestParams params = (RequestParams)request;
    if (rowSet != null)
      rowSet.setAssociationConsistent(params.getBooleanParams()[0]);
    return opCode;
  }

  private int isFetchComplete(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    boolean isFetchComplete = false;
    // false is answered for an unknown row set.
    if (rowSet != null)
      isFetchComplete = rowSet.isFetchComplete();
    setBooleanResponse(4152,
                       isFetchComplete);
    return opCode;
  }

  private int findViewLinkAccessor(Request request, int opCode) {
    ViewObjectImpl vo = getSourceAsVO(request);
    RequestParams params = (RequestParams)request;
    ObjectMarshallerImpl marshaller = getMarshaller();
    // Answers the index of the accessor attribute through which the view object reaches the given
    // link, or -1 when the view object, the link or the accessor is not found.
    ViewLinkImpl vli =
      (ViewLinkImpl)marshaller.getObject(params.getObjectParams()[0],
                                         ViewLinkImpl.class);
    int index = -1;
    if (vo != null && vli != null) {
      AttributeDefImpl ad = (AttributeDefImpl)vo.findViewLinkAccessor(vli);
      if (ad != null)
        index = ad.getIndex();
    }
    setIntResponse(4196, index);
    return opCode;
  }
  
  private int invokeDomainMethod(Request request, int opCode) {        
    RequestParams params = (RequestParams)request;
    int[] intParams = params.getIntParams();
    Object[] objectParams = params.getObjectParams();
    // Calls a public method on a LOB by reflection. findLob takes the iterator's marshaller id
    // from object parameter 0, the row handle from int parameter 0 and the dot-separated index
    // path from object parameter 1. The answer under 4254 holds the return value and, when boolean
    // parameter 0 asks for it, the LOB's marshalled state.
    Object rowKey = objectParams[0];
    int attrIndex = intParams[0]; 
    String path = (String)objectParams[1];
    boolean shouldMarshalState = params.getBooleanParams()[0];
    String methodName = (String)objectParams[2];
    String[] argClassName = (String[])objectParams[3];
    Object[] args = (Object[])objectParams[4];
    LobInterface lili = findLob(rowKey, attrIndex, path);
    Object result = null;
    try {
      // names without a package are primitive types
      Class[] classParams = new Class[argClassName.length];
      for (int i = 0; i < argClassName.length; i++) {
        String clsName = argClassName[i];
        // Names without a dot are tried as primitive names first; "int" maps to int.class, while
        // an unknown dotless name falls through to Class.forName.
        if (clsName.indexOf('.') == -1) {
             if (clsName.equals("int")) {
                classParams[i] = int.class;
             }  
           else if (clsName.equals("boolean")) {
                classParams[i] = boolean.class;
             } 
           else if (clsName.equals("byte")) {
                classParams[i] = byte.class;
             } 
           else if (clsName.equals("double")) {
                classParams[i] = double.class;
             } 
           else if (clsName.equals("long")) {
                classParams[i] = long.class;
             } 
           else if (clsName.equals("short")) {
                classParams[i] = short.class;
             } 
           else if (clsName.equals("float")) {
                classParams[i] = float.class;
             } 
          else if (clsName.equals("char")) {
                classParams[i] = char.class;
             } 
          else {
           classParams[i] = Class.forName(argClassName[i]);       
          }
        } else {
           classParams[i] = Class.forName(argClassName[i]);       
        }
      }
                // arguments sent as RequestParams refer to other lobs
                for (int i = 0; i < args.length; i++) {                 
                     if (args[i] instanceof RequestParams) {        
              RequestParams newparams = (RequestParams) args[i];
              // Such an argument names its LOB the same way as the target: iterator id, row handle
              // and index path.
              LobInterface li = findLob(newparams.getObjectParams()[0], newparams.getIntParams()[0], (String)newparams.getObjectParams()[1]);
              args[i] = li;
           }
                }
      // getMethod finds only public methods, so the method must be public on the LOB's runtime
      // class, with exactly these parameter types.
      Method m = lili.getClass().getMethod(methodName, classParams);
      try {
        result = m.invoke(lili, args);
      } catch (InvocationTargetException e) {
             Throwable cause = e.getCause();
             // an oracle.ord.im.ExpectedSQLException is ignored
             if(cause == null || !cause.getClass().getName().equals("oracle.ord.im.ExpectedSQLException"))
                    throw e;
      }

      // When the ignored exception occurs, result stays null and is still sent.
      Object[] resultArray = new Object[] { 
        result,
        shouldMarshalState ? SvcMsgDataRow.marshalValue(lili, getMarshaller()) :
        null
      };      
  
      setArrayResponse(4254, resultArray);
    } catch (JboException e) {
      // A JboException passes through unchanged; anything else, such as a missing class or method,
      // is wrapped.
      throw  e;
    } catch (Exception e) {
      throw new JboException(e);
    }
   
    return  opCode;
  }

  private int readLob(Request request, int opCode) {   
    Object id = ((Request)request).getSourceId();
    RequestParams params = (RequestParams)request;
    int[] intParams = params.getIntParams(); 
    int attrIndex = intParams[0]; 
    // int parameters are the row handle, offset and length; boolean parameter 0 picks the
    // character stream.
    int offset = intParams[1]; 
    int length = intParams[2]; 
    boolean isCharacterStream = params.getBooleanParams()[0]; 
    String path = (String)params.getObjectParams()[0]; 
    Object result = null;
    if(!isCharacterStream)     {  
      byte[] resultBytes = null;
      byte[] byteArray = new byte[length];
      int totalNumBytesRead = 0;
      int numBytesRead;
      // keep reading while a short read leaves part of the requested length
      while (true) {
        try {
          numBytesRead = ((LobStreamInterface)findLob(id, attrIndex, path)).getInputStream().read(byteArray, offset, length);
        } catch (IOException e) {
          throw new JboException(e);
        }
        // With offset 0, a 100-byte request served as 60 then 40 bytes first keeps 60, lowers
        // length to 40, then grows the result to 100 and stops; a full first read returns the
        // buffer itself, and a read of 0 or less ends the loop with what was gathered.
        if (numBytesRead > 0) {
          if (numBytesRead < length || resultBytes != null) {
            if (resultBytes == null) {
              resultBytes = new byte[numBytesRead];
            } else {
              byte[] tempbytearray = resultBytes;
              resultBytes = new byte[totalNumBytesRead + numBytesRead];
              System.arraycopy(tempbytearray, 0, resultBytes, 0, totalNumBytesRead);
            }
            System.arraycopy(byteArray, 0, resultBytes, totalNumBytesRead, numBytesRead);
            totalNumBytesRead += numBytesRead;
            length = length - numBytesRead;
            if (length == 0) {
              break;
            }
          } else {
            resultBytes = byteArray;
            break;
          }
        } else {
          break;
        }
      }
      result = resultBytes;     
    }    else {     
      // The character path reads once; a short read is trimmed, so 30 chars read of 50 requested
      // give a 30-char array, and nothing read leaves null.
      char[] resultChars = null;
      char[] charArray = new char[length];
      int numCharsRead;
      int totalNumCharsRead = 0;

      try {
        numCharsRead = ((LobStreamInterface)findLob(id, attrIndex, path)).getCharacterStream().read(charArray, offset, length);
      } catch (IOException e) {
        throw new JboException(e);
      }

      if (numCharsRead > 0) {
        if (numCharsRead < charArray.length) {
           resultChars = new char[numCharsRead];
           System.arraycopy(charArray, 0, resultChars, 0, numCharsRead);
        }   
        else {
           resultChars = charArray;
        }
      }
      result = resultChars;     
    }
    setObjectResponse(4137, result);

    return opCode;
  }

 private int writeLob( Request request, int opCode ) {   
    Object id = request.getSourceId(); 
    RequestParams params = (RequestParams) request;
    Object[] objectParams = ( Object[] ) params.getObjectParams();
    int attrIndex = params.getIntParams( )[ 0 ];
    boolean isCharacterStream = params.getBooleanParams( )[0]; 
    // An empty array is the signal to close the matching output stream; any other array is written
    // in full to the LOB's byte or character output stream.
    String path = ( String ) objectParams[ 0 ];
    byte[] bytes;
    char cbytes[];

    try {      
      if(!isCharacterStream)     { 
        bytes = ( byte[] ) objectParams[ 1 ];
        if (bytes.length != 0)
          ( (LobStreamInterface)findLob(id,attrIndex,path)).getOutputStream().write(bytes,0,bytes.length);
        else 
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeOutputStream();                           
      } 
      else {      
        cbytes = ( char[]) objectParams[ 1 ];
        if (cbytes.length != 0)
          ( (LobStreamInterface)findLob(id,attrIndex,path)).getCharacterOutputStream().write(cbytes,0,cbytes.length); 
        else     
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeCharacterOutputStream();                           
      }     
    } catch( IOException e ) { 
      throw new JboException( e ); 
    }
    return opCode;
  }
 private int closeLob( Request request, int opCode ) { 
    Object id = request.getSourceId(); 
    RequestParams params = (RequestParams) request;
    int attrIndex = params.getIntParams()[ 0 ];
    // Boolean 0 chooses input (true) or output (false) and boolean 1 chooses character (true) or
    // byte (false), naming one of four streams to close.
    boolean isByteArray = params.getBooleanParams()[ 0 ];
    boolean isCharacterStream = params.getBooleanParams()[1]; 
    String path = (String) params.getObjectParams()[0];

    if(!isCharacterStream)    {       
        if(isByteArray)
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeInputStream();
        else 
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeOutputStream();                           
    } 
    else {              
        if(isByteArray)
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeCharacterStream();
        else
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeCharacterOutputStream();                           
    }     
    return opCode;
  }

  /**
   * Finds a lob in a row; attrNames is a dot-separated path of attribute
   * indexes leading to the lob attribute.
   */
  LobInterface findLob(Object id, int attrIndex ,String attrNames) { 
    // attrIndex is used as the row handle. Each leading path segment steps into a nested
    // AttributeList and the last segment picks the LOB: for "2.5" the row's attribute 2 is taken
    // as a list and its attribute 5 returned. A null nested value, or an unknown iterator, gives
    // null.
    ObjectMarshallerImpl marshaller =  getMarshaller();
    RuntimeViewRowSetIteratorInfo rvi =
      (RuntimeViewRowSetIteratorInfo)marshaller.getObject(id,
                                                          RuntimeViewRowSetIteratorInfo.class);
    LobInterface li = null;
    if (rvi != null) {      
      AttributeList al = rvi.getRowFromHandle(new Integer(attrIndex));
      int i = 0;
      do {  
        i = attrNames.indexOf('.');
        if(i > 0 ) {
          String current = attrNames.substring(0,i);
          attrNames = attrNames.substring(i+1);
          al = (AttributeList)al.getAttribute(new Integer(current).intValue());
          if( al == null) {
             break;
          }
        }
        else {                    
            li = (LobInterface)al.getAttribute(new Integer(attrNames).intValue());
            break;
        }
      } while(true);
    }
    return li;
  }
  
  private int getDomainValue(Request request, int opCode) {     
        // Builds a domain value by calling createInstanceWithAM on the class named in object
        // parameter 0, with the sent arguments plus the adaptee as a final ApplicationModule
        // argument; for two type names the signature has three parameters. The Class object is
        // passed as receiver, so the factory must be static.
        Object[] objectParams = ((RequestParams)request).getObjectParams();         
        String className = (String)objectParams[0];         
        String[] argClassName = (String[])objectParams[1];        
        Object[] args =  (Object[])objectParams[2];
        Object result = null;
        Class[] classParams = new Class[argClassName.length + 1];
    try { 
      for (int i = 0; i < argClassName.length; i++) 
        classParams[i] = JBOClass.forName(argClassName[i]);
      classParams[argClassName.length] = ApplicationModule.class;
      Object[] newArgs = new Object[args.length + 1];
      System.arraycopy(args, 0, newArgs, 0, args.length);
      newArgs[args.length] = mAppModuleImpl;
      java.lang.Class clsObject = JBOClass.forName(className);
      java.lang.reflect.Method m = clsObject.getMethod("createInstanceWithAM", classParams);
      result = m.invoke(clsObject, newArgs);
    }  catch(Exception e) {
        // Exceptions thrown by the factory are unwrapped from InvocationTargetException so a
        // JboException reaches the caller as itself.
        Throwable t = e;
        if(t instanceof java.lang.reflect.InvocationTargetException)
             t = ((java.lang.reflect.InvocationTargetException)e).getTargetException();                    
        if(t instanceof JboException)
             throw (JboException)t;
        else
            throw new JboException(t);
    }     
        setObjectResponse(4253, result);     
        return opCode;   
  }

  /**
   * Exceptions reported to this handler are ignored, whatever the cleanup flag.
   */
  public void handleException(Exception e, boolean cleanup) {
    //Do Nothing
  }

  public void handleWarning(JboWarning e) {
    // Warnings are queued as exception responses under the current request name, with the rest of
    // the answer.
    SvcMsgResponseException cmd = new SvcMsgResponseException(getRequestName(), e);
    getSvcMsgManager().addEntry(cmd);
  }

  public void finishedProcessingPiggyback(Exception[] releaseExceptions) {
  }

  private int findRSIForEntity(Request request, int opCode) { 
    ApplicationModuleImpl am = getSourceAsAM(request);
    RequestParams params = (RequestParams)request;
    Object[] objectParams = params.getObjectParams();
    // Each object parameter is the marshaller id of an iterator; the resolved iterators and int
    // parameter 0 go to findRSIForEntity and its result is marshalled and queued.
    RowSetIterator[] rsis = new RowSetIterator[objectParams.length];
    for (int i = 0; i < objectParams.length; i++) {
      rsis[i] =
          (RowSetIterator)getMarshaller().getObject(objectParams[i], RowSetIterator.class);
    }
    ResponseValues response =
      getMarshaller().marshalRowSetIterator(am.findRSIForEntity(rsis,
                                                                  params.getIntParams()[0]));
    getSvcMsgManager().addEntry(response);
    return opCode;
  }
 
  private int findByEntity(Request request, int opCode) { 
    RuntimeViewRowSetIteratorInfo rsi = getSourceAsRVI(request);
    Object sourceId = request.getSourceId(); 
    RequestParams params = (RequestParams) request;
    // int parameters 0 and 1 are the row limit and range size; rows found are sent through
    // packUpRows, routed by the source id.
    int rowLimit = params.getIntParams()[ 0 ]; 
    int rangeSize = params.getIntParams()[ 1 ];
    
    if (rsi != null) {
      RowSetIterator rowsetIterator = rsi.getRowSetIterator();
      Row[] rows = rowsetIterator.findByEntity(rowLimit, rangeSize);      
      if( rows != null && rowsetIterator != null)  			      	  
        packUpRows(rowsetIterator,sourceId,rows);             
    }
    
    return opCode;
  }
 

  private int readRowSetXML(Request request, int opCode)
  {  
    RowSet rowset = getSourceAsVRS(request);
    if (rowset != null) {
      RequestParams params = (RequestParams) request;      
      // The XML travels as a string and is parsed into an Element first; int parameter 0 is passed
      // as the second argument to readXML.
      rowset.readXML(JboXMLUtil.convertStringToElement((String) params.getObjectParams()[0]), params.getIntParams()[0]);
    }
    return opCode;
  }
    
  private int writeRowSetXMLWithMap(Request request, int opCode)
  {    
    RowSet rowset = getSourceAsVRS(request);
    Node node = null;
    if (rowset != null) {
      RequestParams params = (RequestParams) request;
      HashMap refMap = (HashMap) params.getObjectParams()[0];
      long options = params.getLongParams()[0];
      // The map in object parameter 0 and long parameter 0 are passed to writeXML; an unknown row
      // set leaves node null, which is still streamed and sent.
      node = rowset.writeXML(options, refMap);
    }
    setObjectResponse(4162, JboXMLUtil.streamXMLNodeToString(node));
    return opCode;    
  }
   
  
  private int writeRowSetXML(Request request, int opCode)
  {    
    RowSet rowset = getSourceAsVRS(request);
    Node node = null;
    if (rowset != null) {
      RequestParams params = (RequestParams) request;
      // int parameter 0 and long parameter 0 go to writeXML; the node comes back as a string under
      // 4161.
      int nestLevel = params.getIntParams()[0];
      long options = params.getLongParams()[0];
      node = rowset.writeXML(nestLevel, options); 
    }
    setObjectResponse(4161, JboXMLUtil.streamXMLNodeToString(node));
    return opCode;    
  }
      
  private int readRowXML(Request request, int opCode)
  {    
    RequestParams params = (RequestParams) request;
    // Unlike the row set variant, the level is int parameter 1, because int parameter 0 is the row
    // handle read by getRowFromReq.
    int level = params.getIntParams()[1];
    Element xmlDoc = JboXMLUtil.convertStringToElement((String) params.getObjectParams()[0]);
    Row row = getRowFromReq(request, null);   
    if(row != null)
      row.readXML(xmlDoc, level);
    return opCode;
  }
  
  private int findAndReadRowXML(Request request, int opCode)
  {       
    ViewObjectImpl vo = getSourceAsVO(request);   
    if (vo != null) {      
      RequestParams params = (RequestParams) request;
      // The view object reads the row from XML itself; int parameter 0 is passed as the level.
      int level = params.getIntParams()[0];      
      String xmlDocStr = (String) params.getObjectParams()[0];       
      vo.readRowXML(JboXMLUtil.convertStringToElement(xmlDocStr), level);
    }
    return opCode;
  }

  private int writeRowXMLWithMap(Request message, int respId)
  {
    Node node = null;

    RequestParams params  = (RequestParams)message;
    long rowKey           = params.getLongParams()[0];
    HashMap attrDefMap = (HashMap)params.getObjectParams()[0];
    // The row comes through getRowFromReq, so a row pre-resolved before a post is used when
    // present.
    Row row = getRowFromReq(message, null);
    if (row != null)
    {
      node = row.writeXML( rowKey, attrDefMap );
    }
    setObjectResponse( 4141, JboXMLUtil.streamXMLNodeToString( node ) );
    return respId;
  }

  private int writeRowXML(Request message, int respId)
  {
    Node node = null;

    RequestParams params  = (RequestParams)message;
    // attributeCount is int parameter 1; int parameter 0 is the row handle.
    int attributeCount    = params.getIntParams()[1];
    long rowKey           = params.getLongParams()[0];

    Row row = getRowFromReq(message, null);
    if (row != null)
    {
      node = row.writeXML( attributeCount, rowKey );
    }
    setObjectResponse( 4140, JboXMLUtil.streamXMLNodeToString( node ) );
    return respId;
  }

  /**
   * Implements getMaxFetchSize. Answers -1 if the source is not a view object.
   */
  private int getMaxFetchSize(Request message, int respId)
  {
    ViewObjectImpl vo = getSourceAsVO(message);
    // Answered under 4192.
    setIntResponse(4192, vo != null ? vo.getMaxFetchSize() : -1);
    return respId;
  }

  /**
   * Implements setMaxFetchSize.
   */
  private int setMaxFetchSize(Request message, int respId)
  {
    ViewObjectImpl vo = getSourceAsVO(message);
    RequestParams request = (RequestParams)message;
    if(vo != null)
      vo.setMaxFetchSize(request.getIntParams()[0]);
    return respId;
  }

  /**
   * Implements getIterMode. Answers 0 if the source is not a row set iterator.
   */
  private int getIterMode(Request message, int respId)
  {
    RuntimeViewRowSetIteratorInfo rsinfo = getSourceAsRVI(message);
    int retval = 0;
    if (rsinfo != null)
      retval = rsinfo.getRowSetIterator().getIterMode();

    setIntResponse(4126, retval);
    return respId;
  }

  /**
   * Implements setIterMode.
   */
  private int setIterMode(Request message, int respId)
  {
    RuntimeViewRowSetIteratorInfo rsinfo = getSourceAsRVI(message);
    int mode = ((RequestParams)message).getIntParams()[0];
    // int parameter 0 is applied only to a resolved iterator.
    if (rsinfo != null)
      rsinfo.getRowSetIterator().setIterMode(mode);

    return respId;
  }

  /**
   * Implements isRowValidation. Answers 0 when row validation is on, 1 when
   * it is off, and 0 if the source is not a row set iterator.
   */
  private int isRowValidation(Request message, int respId)
  {
    RuntimeViewRowSetIteratorInfo rsinfo = getSourceAsRVI(message);
    int retval = 0;
    if (rsinfo != null)
      retval = rsinfo.getRowSetIterator().isRowValidation() ? 0 : 1;
    setIntResponse(4142, retval);
    return respId;
  }

  /**
   * Implements isRowDead. A row that cannot be found is reported as dead.
   */
  private int isRowDead(Request message, int respId)
  {
    // Only RowNotFoundException counts as dead here; any other exception from the lookup,
    // including one stored during pre-resolution, propagates.
    boolean isdead = true;
    Row irow = null;
    try
    {
      irow = getRowFromReq(message, null);
    }
    catch (RowNotFoundException jarne)
    {
      irow = null;
      // row not found, treat it as dead
    }
    if (irow != null)
      isdead = irow.isDead();
    setBooleanResponse(4143, isdead);
    return respId;
  }

  /**
   * Implements setRowValidation.
   */
  private int setRowValidation(Request message, int respId)
  {
    RuntimeViewRowSetIteratorInfo rsinfo = getSourceAsRVI(message);
    boolean immValidFlag = ((RequestParams)message).getBooleanParams()[0];
    if (rsinfo != null)
      rsinfo.getRowSetIterator().setRowValidation(immValidFlag);
    return respId;
  }


  private int getQueryOptimizerHint( Request _reqMessage , int existingStatus)
  {
    ViewObjectImpl vo = getSourceAsVO(_reqMessage);
    // An unknown source is answered with an empty string.
    setObjectResponse( 4194, vo != null ? vo.getQueryOptimizerHint() : "" );
    return existingStatus;
  }
  private int setQueryOptimizerHint( Request _reqMessage , int existingStatus)
  {
    ViewObjectImpl vo = getSourceAsVO(_reqMessage);
    RequestParams request = (RequestParams)_reqMessage;
    String qoh = (String)request.getObjectParams()[0];
    // Object parameter 0 is applied only to a resolved view object.
    if(vo != null)
      vo.setQueryOptimizerHint( qoh );
    return existingStatus;
  }
  /**
   * Implements findObject by delegating to the adapted application module.
   */
  public Object findObject(String objectDefName)
  {
    // Delegates to the adaptee, which must be bound.
    return mAppModuleImpl.findObject( objectDefName);
  }

  /**
   * Implements findApplicationModule. Searches the adapted application module
   * when no application module is given.
   */
  public ResponseValues findApplicationModule(ApplicationModuleImpl appModule, String name)
  {
    ApplicationModule newAppModule = null;
    if (appModule == null)  appModule = mAppModuleImpl;
    newAppModule = appModule.findApplicationModule(name);
    // The result of the search is marshalled and returned even when it is null.
    return getMarshaller().marshalApplicationModule((ApplicationModuleImpl)newAppModule);
  }

  /**
   * Implements findViewObjectWithParameters.
   */
  private int findViewObjectWithParameters(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    RequestParams request = (RequestParams)message;

    // Object parameters are the view object name and a VariableManager; false is passed as the
    // third argument to the lookup.
    String voName = (String)request.getObjectParams()[0];
    VariableManager vcm = (VariableManager)request.getObjectParams()[1];
    boolean isExecuteQuery = request.getBooleanParams()[0];

    ViewObjectImpl vo = (ViewObjectImpl)appModule.findViewObjectWithParameters(voName, vcm, false);
    getSvcMsgManager().addEntry(getMarshaller().marshalViewObject(vo));

    // When boolean parameter 0 asks for it, the default row set and its default iterator are
    // marshalled and queued after the view object, and the query runs only if the view object is
    // not yet executed.
    if (isExecuteQuery)
    {
      ViewRowSetImpl rs = vo.getDefaultRowSet();
      getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
      getSvcMsgManager().addEntry(getMarshaller().marshalRowSetIterator(rs.getDefaultRowSetIterator()));
    }
    if ((vo != null) && (isExecuteQuery) && (!vo.isExecuted()))
      vo.executeQuery();
    return respId;
  }

  /**
   * Implements findViewObjectUsingEntity.
   */
  private int findViewObjectUsingEntity(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    Object[] paramArray = ((RequestParams)message).getObjectParams();
    // Candidate view objects are marshaller ids in object parameter 0; the result is answered
    // under 4235 together with the attribute name array used in the search.
    Object[] wsObjToLike = (Object[])paramArray[0];
    String entDefName = (String)paramArray[1];
    String[] attrNameArray = (String[])paramArray[2];

    ViewObjectImpl[] voArray = new ViewObjectImpl[wsObjToLike.length];
    for(int i = 0; i < wsObjToLike.length; i++)
      voArray[i] = (ViewObjectImpl)getMarshaller().getObject(wsObjToLike[i], ViewObjectImpl.class);

    ViewObject vo = appModule.findViewObjectUsingEntity(voArray, entDefName, attrNameArray);
    Object[] respParam = new Object[2];
    respParam[0] = getMarshaller().marshalViewObject( (ViewObjectImpl)vo);
    respParam[1] = attrNameArray;

    setArrayResponse(4235, respParam);
    return respId;
  }

  /**
   * Implements transformExceptionParams. The view objects are looked up by
   * name or unmarshalled, depending on the first boolean parameter.
   */
  private int transformExceptionParams(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    RequestParams params  = (RequestParams)message;
    boolean useViewObjectNames = params.getBooleanParams()[0];
    Object[] exObjects = params.getObjectParams();
    // Object parameter 0 is an array of names or ids; parameters 1 and 2 are strings and 3 an
    // Object array, all passed on, and the result array is answered under 4238.
    ViewObjectImpl[] voArray = new ViewObjectImpl[((Object[])exObjects[0]).length];

    if (useViewObjectNames)
    {
      for(int i = 0; i < voArray.length; i++)
        voArray[i] =
    (ViewObjectImpl)appModule.findViewObject( (String)((Object[])exObjects[0])[i]);
    }
    else
    {
      for(int i = 0; i < voArray.length; i++)
        voArray[i] =
    (ViewObjectImpl)getMarshaller().getObject(((Object[])exObjects[0])[i], ViewObjectImpl.class);
    }
    Object[] exceptionParam =
      appModule.transformExceptionParams(voArray, (String)exObjects[1],
               (String)exObjects[2],
               (Object[])exObjects[3]);
    setArrayResponse(4238, exceptionParam);
    return respId;
  }

  public ResponseValues createLocalApplicationModule(ApplicationModuleImpl appParent, String appDefName, String configName)
  {
    // The child is created under appParent, the addressed module, rather than under the adaptee.
    ApplicationModuleImpl child = (ApplicationModuleImpl)appParent.createApplicationModule(appDefName, configName);
    return getMarshaller().marshalApplicationModule(child);
  }

  /**
   * Invokes the named method on the subject by reflection, after
   * unmarshalling the arguments.
   */
  public Object dispatchMethod(Object subject, String methodName, String[] argumentTypeNames,
                Object[] argObjArray)
  throws JboException
  {
    // Argument types are resolved by name with JBOClass, the public method is found on the
    // subject's runtime class, and arguments are unmarshalled before the call. A JboException from
    // the method is rethrown as it is; every other failure becomes a JboException.
    Object retVal = null;
    try
    {
      Class[] argumentTypes = getClassesFromNames(argumentTypeNames);
      Class subjectType = subject.getClass();
      Method meth = subjectType.getMethod(methodName, argumentTypes);
      // As many arguments as type names are passed; a null type-name array means a call with no
      // arguments.
      retVal = meth.invoke(subject, unMarshalArgs(argObjArray, argumentTypeNames == null ? 0 : argumentTypeNames.length));
    }
    catch (JboException jbe)
    {
      throw jbe;
    }
    catch (InvocationTargetException ite)
    {
      Throwable  excp = ite.getTargetException();
      if (excp instanceof JboException)
      {
        throw (JboException)excp;
      }
      else
      {
        throw new JboException(excp);
      }
    }
    catch (Exception e)
    {
      if(e instanceof JboException)
        throw (JboException)e;
      throw new JboException(e);
    }
    return retVal;
  }

  private Object[] unMarshalArgs(Object argMA[], int argArrayLen)
  {
    // Always returns argArrayLen slots; null entries, or a null argument array, leave nulls.
    // argArrayLen must not exceed argMA's length.
    Object[] retVal = new Object[argArrayLen];
    if(argMA == null)
      return retVal;
    for(int i = 0; i < argArrayLen; i++)
    {
      if (argMA[i] != null)
      {
        retVal[i] = getMarshaller().unMarshal(argMA[i]);
      }
    }
    return retVal;
  }

  private Class[] getClassesFromNames( String[] typeNames )
  throws ClassNotFoundException
  {
    // A null name array gives null, which getMethod accepts as an empty parameter list.
    Class[] retArray = null;
    if (typeNames != null)
    {
      retArray = new Class[typeNames.length];
      for(int i = 0; i < typeNames.length; i++)
      {
        retArray[i] = JBOClass.forName(typeNames[i]);
      }
    }
    return retArray;
  }


  void addTransactionListener()
  {
    // Only a root module's transaction is listened to; a NotConnectedException is ignored, and the
    // next connect handler registers again.
    if ((mAppModuleImpl != null) && (mAppModuleImpl.isRoot()))
    {
      try
      {
        mAppModuleImpl.getTransaction().addTransactionStateListener(this);
        mAppModuleImpl.getTransaction().addViewClearCacheListener(this);
      }
      catch (NotConnectedException jnce){}
    }
  }

  void removeTransactionListener()
  {
    // Also skipped when the root module has no transaction.
    if ((mAppModuleImpl != null) && (mAppModuleImpl.isRoot()) && (mAppModuleImpl.getTransaction() != null))
    {
      try
      {
        mAppModuleImpl.getTransaction().removeTransactionStateListener(this);
        mAppModuleImpl.getTransaction().removeViewClearCacheListener(this);
      }
      catch (NotConnectedException jnce)
      {
      }
    }
  }
  
  public void doneCommit(TransactionStateEvent transactionStateEvent)
  {
    // When the commit clears caches, every iterator info the manager tracks is flagged to refresh;
    // the 4312 event carrying the clear flag is sent either way.
    Iterator rsIters = getSvcMsgManager().getIterators().iterator();
    boolean doCacheClear = transactionStateEvent.isClearCache();
    if (doCacheClear)
      while(rsIters.hasNext())
        ((RuntimeViewRowSetIteratorInfo)rsIters.next()).setRefreshCache(true);
    SvcMsgResponseEvent resp =
      new SvcMsgResponseEvent(4312,
            getRequestName(), -1,-1);
    resp.setBooleanValues(new boolean[]{doCacheClear});
    getSvcMsgManager().addEntry(resp);
  }

  public void doneRollback(TransactionStateEvent transactionStateEvent)
  {
    // Same as doneCommit, with event 4313.
    boolean doCacheClear = transactionStateEvent.isClearCache();
    Iterator rsIter = getSvcMsgManager().getIterators().iterator();
    if (doCacheClear)
      while(rsIter.hasNext())
      ((RuntimeViewRowSetIteratorInfo)rsIter.next()).setRefreshCache(true);
    SvcMsgResponseEvent resp =
  new SvcMsgResponseEvent(4313,
              getRequestName(), -1,-1);
    resp.setBooleanValues(new boolean[]{doCacheClear});
    getSvcMsgManager().addEntry(resp);
  }

  public void cacheCleared(ViewClearCacheEvent viewClearCacheEvent)
  {
    // Cleared view objects are sent by marshaller id, keeping only ids of 0 or more; for ids 3, -1
    // and 8 the 4314 event carries {3, 8}, and when none remain it carries null.
    ViewObject[] viewObjects = viewClearCacheEvent.getViewObjects();
    int[] voIds = null;
    if(viewObjects != null && viewObjects.length > 0)
    {
      ArrayList idList = new ArrayList();
      for(int i = 0; i < viewObjects.length; i++)
      {
        int refid = getMarshaller().objectId(viewObjects[i]);
        if(refid >= 0)
          idList.add(new Integer(refid));
      }
      if(idList.size() > 0)
      {
        voIds  = new int[idList.size()];
        for(int i = 0; i < voIds.length; i++)
        {
          voIds[i] = ((Integer)idList.get(i)).intValue();
        }
      }
    }
   SvcMsgResponseEvent resp =
      new SvcMsgResponseEvent(4314,
            getRequestName(), -1,-1);
    resp.setObjectValues(new Object[]{voIds});
    getSvcMsgManager().addEntry(resp);
  }


  /**
   * Adds the marshalled return value of a method call to the service message
   * and finishes the working set synchronization.
   * @param name method name
   * @param ret method return value
   */
  protected void addMethodReturnValueToMessage(String name, Object ret)
  {
    // A marshalled value that is not Serializable is answered with a NotSerializableException
    // naming ret's class; the answer is attached by method name to the current outbound message.
    Object wrapper = getMarshaller().marshal( ret );
    JboServiceMessage msg = (JboServiceMessage)getSvcMsgManager().getServiceMessage();
    if(wrapper != null && !(wrapper instanceof Serializable))
    {
      // a value that cannot be serialized is answered with a NotSerializableException
      msg.addMethodResponse(name, new NotSerializableException(ret.getClass().getName()));
    }
    else
      msg.addMethodResponse( name, (Serializable)wrapper );


    finishSyncWorkingSet(null, false);
}

  /**
   * Executes a method call on the target of the request, or on the adaptee
   * when the request has no target.
   */
  private int executeMethod(SvcMethodRequest message, int respId)
  throws JboException
  {
    // Skipped when an earlier request failed; on success it returns 0.
    if (respId != 0)
      return respId;
    message.unMarshal(getMarshaller());
    Object target = message.getTarget();
    Object subject;
    // A request without a target calls the method on the adaptee itself.
    if (target == null)
      subject = getAdaptee();
    else
      subject = getMarshaller().unMarshal(target);
    Object retVal = dispatchMethod(subject, message.getMethodName(), message.getMethodArgTypeNames(),
                                   message.getMethodArgs());
    addMethodReturnValueToMessage(message.getMethodName(), getMarshaller().marshal(retVal));
    // An iterator returned inside a working set has its tracked info refreshed when already
    // executed.
    if (getMarshaller().isInWorkingSet() && retVal instanceof RowSetIterator)
    {
      RuntimeViewRowSetIteratorInfo rsinfo = getSvcMsgManager().getIteratorInfo((RowSetIterator)retVal);
      if (rsinfo != null)
        rsinfo.refreshIfExecuted();
    }
    return 0;
  }

  /**
   * Implements getUserRoles.
   */
  private int getUserRoles(Request message, int respId)
  {
    // Answered under 4266, with no parameters and no status check.
    setArrayResponse(4266, mAppModuleImpl.getSession().getUserRoles());
    return respId;
  }

  /**
   * Implements createApplicationModule.
   */
  private int createApplicationModule(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    // Object parameters 0 and 1 are the definition and configuration names; the child is created
    // under the addressed module.
    Object[] params = ((RequestParams)message).getObjectParams();
    getSvcMsgManager().addEntry(createLocalApplicationModule(appModule, (String)params[0], (String)params[1]));
    return respId;
  }

  /**
   * Implements findApplicationModule.
   */
  private int findApplicationModule(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    // Object parameter 0 is the name searched for under the addressed module.
    Object[] params = ((RequestParams)message).getObjectParams();
    getSvcMsgManager().addEntry(findApplicationModule(appModule, (String)params[0]));
    return respId;
  }

  /**
   * Get Application module names from response
   * @param respValues response of a create or find application module request
   * @return the two names of a create response, null for a find response
   */
  protected String[] getAppModuleNamesFromResponse(ResponseValues respValues)
  {
    SvcMsgResponseValues response = (SvcMsgResponseValues)respValues;
    // Only two codes are valid: 4328, whose object values 1 and 2 hold the names written by
    // getApplicationModuleInfo, and 4322, which gives null; any other code raises
    // IllegalArgumentException.
    if(response.getOperation() == 4328)
    {
      return new String[]{(String)response.getObjectValues()[1], (String)response.getObjectValues()[2]};
    }
    else if(response.getOperation() == 4322)
    {
      return null;
    }
    throw new IllegalArgumentException("Unexpected resp id " + response.getOperation());
  }

  private void adapt(ApplicationModuleImpl appModuleImpl)
  {
    // Registers this wrapper on the module in three roles; the module must not be null.
    mAppModuleImpl = appModuleImpl;
    mAppModuleImpl.setWorkingSetMarshaller(this);
    mAppModuleImpl.setExceptionHandler(this);
    mAppModuleImpl.setRemoteAdapter(this);
  }

  public Object invokeMethod(Object subject, String methodName, String[] argumentTypeNames, Object[] argObjArray)
  {
    // Delegates to the adaptee, which must be bound.
    return mAppModuleImpl.invokeMethod(subject, methodName, argumentTypeNames, argObjArray);
  }

  public void syncMarshaller(ServiceMessage svcMsg)
{
}

  private JboServiceMessage sendActivationRedirect(JboServiceMessage svcMsg)
  {
    // The reply carries no requests, only an out-of-band 4271 response, and keeps the original
    // message's name and sync mode.
    JboServiceMessage retSvcMsg = new JboServiceMessage(svcMsg.getName(), svcMsg.getSyncMode());
    // Send back  activation redirect response
    retSvcMsg.setOutOfBandResponse(new SvcMsgResponseValues(4271, null));
    return retSvcMsg;
  }

  /**
   * Listens on the adaptee for removed components; additions are ignored.
   */
  class ContainerObjectAdapter implements ContainerObjectListener
{

    public void componentAdded(ContainerObjectEvent evt) {}

    public void componentRemoved(ContainerObjectEvent evt)
    {
      // report a removed view object or application module in the piggyback response
      // and remove the component from the marshaller
      ComponentObject objToRemove = evt.getComponentObject();
      // A view object is reported under 4177 and a module under 4222, each with its marshaller id;
      // other component objects send nothing but are still dropped from the marshaller below.
      if(objToRemove instanceof ViewObject)
        getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4177, getRequestName(), getMarshaller().objectId(objToRemove),0));
      else if( objToRemove instanceof ApplicationModule)
        getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4222, getRequestName(), getMarshaller().objectId(objToRemove),0));
      else if(objToRemove instanceof ComponentObject)
      {
        // NOT IMPL
      }
      getMarshaller().removeObject(objToRemove);
    }
  }

}
