package oracle.jbo.server.remote;

import java.util.Hashtable;
import java.util.Locale;
import oracle.jbo.ApplicationPoolSvcMsgContext;
import oracle.jbo.ComponentObject;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.SessionData;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewObject;
import oracle.jbo.common.ClientDocument;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.SvcMsgResponse;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ApplicationModuleRemoteAdapter;
import oracle.jbo.server.ViewObjectImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.ResponseRef;

/**
 * Serves remote requests for one application module. Each private handler reads its arguments by
 * position from the RequestParams arrays and delegates to mAppModuleImpl or to its transaction or
 * session. Results go back through a set*Response call or the service-message manager, and every
 * handler returns the status it was given, unchanged.
 */
public abstract class AbstractRemoteApplicationModuleImpl implements ApplicationModuleRemoteAdapter,ViewClearCacheListener, 
                                                                     WSApplicationModuleMarshaller, TransactionStateListener, 
                                                                     JboExceptionHandler {
    
    /**
     * Transient, so Java serialization of this adapter carries neither the module nor a pending
     * pool message.
     */
    private transient ApplicationModuleImpl mAppModuleImpl;
    private transient JboServiceMessage mPendingPoolMessage;
    
    private int connectUsingUserPassword(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          String user = (String) rp.getObjectParams()[0];
          String pwd = (String) rp.getObjectParams()[1];
          String jdbcUrl = (String) rp.getObjectParams()[2];
          mAppModuleImpl.getTransaction().connect(user, pwd, jdbcUrl);
                // The listener is registered only after connect returns. A connect that throws
                // leaves no listener, and the same order holds in the other connect handlers.
                addTransactionListener();
          return status;
    }

    /**
     * Object slots 0 to 3 hold user, password, data source and schema name. A shorter array fails
     * with ArrayIndexOutOfBoundsException before connecting.
     */
    private int connectToDataSource(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          String user = (String) rp.getObjectParams()[0];
          String pwd = (String) rp.getObjectParams()[1];
          String ds = (String) rp.getObjectParams()[2];
          String schemaName = (String) rp.getObjectParams()[3];
          
          mAppModuleImpl.getTransaction().connectToDataSource(user, pwd, ds, schemaName);
          addTransactionListener();
          return status;
    }
  
    /**
     * Six object parameters are read in fixed order: user, password, data source, schema name,
     * JDBC URL and driver class.
     */
    private int connectToDSUsingUserPassword(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          String user = (String) rp.getObjectParams()[0];
          String pwd = (String) rp.getObjectParams()[1];
          String ds = (String) rp.getObjectParams()[2];
          String schemaName = (String) rp.getObjectParams()[3];
          String jdbcUrl = (String) rp.getObjectParams()[4];
          String driverClass = (String) rp.getObjectParams()[5];
          
          mAppModuleImpl.getTransaction().connectToDataSource(user, pwd, ds, schemaName, jdbcUrl, driverClass);
          addTransactionListener();
          return status;
    }

    private int connectToDSUsingEnvUserPassword(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          // Boolean and object parameters travel in separate arrays, so the multi-pool flag is
          // boolean slot 0 while the environment is object slot 0.
          boolean isMultiPool = rp.getBooleanParams()[0];
          java.util.Hashtable environment =  (java.util.Hashtable) rp.getObjectParams()[0];
          String user = (String) rp.getObjectParams()[1];
          String pwd = (String) rp.getObjectParams()[2];
          String ds = (String) rp.getObjectParams()[3];
          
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
    
    mAppModuleImpl.getTransaction().connectToDataSource(environment, ds, isMultiPool);
    addTransactionListener();
    return status;
  }

    
    private int getConnectionMetadata(Request req, int status) {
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
          boolean canCancel = mAppModuleImpl.getTransaction().cancelDMLOperations();
          setBooleanResponse(4316, canCancel);
          return status;
    }
    


    private int setReleaseLevel(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int level = rp.getIntParams()[0];
          mAppModuleImpl.setReleaseLevel(level);
          return status;
    }

   private int setLocale(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          Locale loc = (Locale) rp.getObjectParams()[0];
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
         // The int parameter is narrowed to a byte, so only its low eight bits survive. For
         // example, 300 arrives as 44 and 200 as -56.
         byte rPs = (byte) rp.getIntParams()[0];
         mAppModuleImpl.setStoreForPassiveState(rPs);
         return status;
   }
    
   private int reservePassivationId(Request req, int status) {
          int id = mAppModuleImpl.reservePassivationId();
          setIntResponse(4257, id);
       return status;
    }
    
   /**
    * When status is nonzero no snapshot is reserved, but a reply of 0 is still written, so the
    * client always gets a value. The passivate, activate and undo handlers below follow the same
    * rule and reply with 0, null or false.
    */
   private int reserveSnapshotId(Request req, int status) {
          int id = 0;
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
              id = mAppModuleImpl.passivateState(state, aid);
          }
          setIntResponse(4261, id);
          return status;
    }
   
   /**
    * Integer slot 0 is the passivation id and slot 1 the aid, while the state bytes are object
    * slot 0.
    */
   private int passivateStateWithId2(Request req, int status) {
          int id = 0;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              int pid = rp.getIntParams()[0];
              byte[] state = (byte[]) rp.getObjectParams()[0];
              int aid = rp.getIntParams()[1];
              id = mAppModuleImpl.passivateState(pid, state, aid);
          }
          setIntResponse(4262, id);
          return status;
    }

    /**
     * Object slot 0 is the undo id and slot 1 the state bytes, while integer slot 0 carries the
     * passivation id.
     */
    private int passivateStateForUndo(Request req, int status) {
          String id = null;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              String uid = (String) rp.getObjectParams()[0];
              byte[] state = (byte[]) rp.getObjectParams()[1];
              int pid = rp.getIntParams()[0];
              id = mAppModuleImpl.passivateStateForUndo(uid, state, pid);
          }
          setObjectResponse(4267, id);
          return status;
    }
  
  
    /**
     * The snapshot id comes from integer slot 0, the by-value flag from boolean slot 0 and the
     * session data from object slot 0.
     */
    private int activateStateWithInfo(Request req, int status) {
          byte[] id = null;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              int sid = rp.getIntParams()[0];
              boolean byVal = rp.getBooleanParams()[0];
              SessionData info = (oracle.jbo.SessionData) rp.getObjectParams()[0];
              id = mAppModuleImpl.activateState(sid, byVal, info);
          }
          setObjectResponse(4260, id);
          return status;
     }

    /**
     * Integer slot 0 is the snapshot id and slot 1 the aid, with the session data in object slot
     * 0.
     */
    private int activateState2(Request req, int status) {
          byte[] id = null;
          if (status == 0) {
              RequestParams rp = (RequestParams) req;
              int sid = rp.getIntParams()[0];
              SessionData info = (oracle.jbo.SessionData) rp.getObjectParams()[0];
              int aid = rp.getIntParams()[1];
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
               isVal = mAppModuleImpl.isValidIdForUndo(vid);
           }
           setBooleanResponse(4269, isVal);
           return status;
      }
    
    private int getMostRecentStackId(Request req, int status) {
            int mrid = mAppModuleImpl.getMostRecentStackId();
            setIntResponse(4264, mrid);
            return status;
      }
    
    
    private int prepareSession(Request req, int status){
            RequestParams rp = (RequestParams) req;
            oracle.jbo.SessionData data = (oracle.jbo.SessionData) rp.getObjectParams()[0];
            mAppModuleImpl.prepareSession(data);
            return status;
    }
  
    // marshal the object registered under the ref id once more
    private int remarshal(ResponseRef request, int status)
    {
        ObjectMarshallerImpl om = getMarshaller();
        int refId = request.getRefId();
        Object data = om.getObject(new Integer(refId),null);
        // If nothing is registered under the ref id, nothing is marshalled and the request has no
        // effect.
        if (data != null)
        {
            // drop the marshal info so the object is marshalled anew
            om.removeMarshalInfo(data);
            om.marshal(data);
        }
        return status;
    }
    

    /**
     * Any exception from the pool call becomes an exception response instead of propagating, so a
     * reply is always produced for this request whether the call succeeds or fails.
     */
    private int doPoolMessage(Request req, int status) {
            RequestParams rp = (RequestParams) req;
            
            SvcMsgResponse response;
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
                    JboServiceMessage msg = new JboServiceMessage();
                    msg.addResponse(response);
                // This assignment replaces any earlier pending message, so only the most recent
                // pool response is held.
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
          mAppModuleImpl.removeState(statId);
          return status;
    }

    private int resetState(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          boolean flags = rp.getBooleanParams()[0];
          mAppModuleImpl.resetState(flags);
          return status;
    }
    
    /**
     * Takes the flags as an int from integer slot 0, so it selects the int overload of resetState
     * rather than the boolean one used by the handler above.
     */
    private int resetStateWithFlags(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int flags = rp.getIntParams()[0];          
          mAppModuleImpl.resetState(flags);
          return status;
    }
    
    


    
    private int applyChangeSet(Request req, int status) {
          RequestParams rp = (RequestParams) req;     
          // The stamp is read only when status is 0, so a request with nonzero status is ignored
          // without touching its integer slots.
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
    
    


    
   /**
    * Acts on the module that getSourceAsAM resolves from the request rather than on mAppModuleImpl
    * directly. The same holds for the other handlers that call getSourceAsAM or getSourceAsVO.
    */
   private int setStyles(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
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
          ClientDocument styles = source.getStyles(type);
          setObjectResponse(4243, styles);
          return status;
    }



    /**
     * Validation is skipped entirely when status is nonzero, and no reply is written either way.
     * postChanges follows the same rule.
     */
    private int validate(Request req, int status) {
          if (status == 0) {
              mAppModuleImpl.getTransaction().validate();
          }
          return status;
    }
   private int postChanges(Request req, int status) {
          if (status == 0) {
              mAppModuleImpl.getTransaction().postChanges();
          }
          return status;
    }

   private int transPostRowOp(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int[] ints = rp.getIntParams();
          int op = ints[0];
          int tableId = ints[1];
          
          mAppModuleImpl.transPostRowOp(op, tableId);
          return status;
    }
   /**
    * Integer slots hold table id, field id and index in that order, and object slot 0 is the sort
    * string.
    */
   private int transPostGetAttr(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int[] ints = rp.getIntParams();
          int tableId = ints[0];
          int fieldId = ints[1];
          int index = ints[2];          
          Object[] objs = rp.getObjectParams();
          String sort = (String) objs[0];
          

          Object attrValue = mAppModuleImpl.transPostGetAttr(tableId, fieldId, index, sort);
          setObjectResponse(4305, attrValue);          
          
          return status;
    }
   /**
    * Same slot layout as transPostGetAttr, with the value to store in object slot 1.
    */
   private int transPostSetAttr(Request req, int status) {
          RequestParams rp = (RequestParams) req;
          int[] ints = rp.getIntParams();
          Object[] objs = rp.getObjectParams();
          int tableId = ints[0];
          int fieldId = ints[1];
          int index = ints[2];          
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
            mAppModuleImpl.getTransaction().commit();
            // Runs only after commit returns normally. If commit throws, the working set is not
            // finished.
            finishSyncWorkingSet(null,false);
          }
          return status;
    }

    private int commitAndSaveChangeSet(Request req, int status) {
          int stamp = -1;
          if (status == 0) {
            mAppModuleImpl.getTransaction().commitAndSaveChangeSet();
            // Reached only when commitAndSaveChangeSet returns without throwing.
            finishSyncWorkingSet(null,false);
          }
          setIntResponse(4272, stamp);
          return status;
    }


    private int findViewObject(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
          String name = (String) rp.getObjectParams()[0];
          ViewObject viewobj = source.findViewObject(name);
          getSvcMsgManager().addEntry(getMarshaller().marshalViewObject((ViewObjectImpl)viewobj));
         return status;
    }

   private int findComponentObject(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          RequestParams rp = (RequestParams) req;
          String name = (String) rp.getObjectParams()[0];
          ComponentObject compobj = source.findComponentObject(name);
          // The found component is cast to ViewObjectImpl, so it must be a view object. Any other
          // component type raises ClassCastException before anything is queued.
          getSvcMsgManager().addEntry(getMarshaller().marshalViewObject((ViewObjectImpl)compobj));
         return status;
    }


   private int getProperties(Request req, int status) {
          ApplicationModuleImpl source = null;
          source = getSourceAsAM(req);
          Hashtable props = source.getProperties();
          // A null property table is sent as an empty Hashtable, so this reply is never null.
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
          setObjectResponse(4246, value);
          return status;
    }


    /**
     * The reply is never null. Both an unresolved view object and a null property table yield an
     * empty Hashtable.
     */
    private int getVOProperties(Request req, int status) {
          ViewObjectImpl source = null;
          source = getSourceAsVO(req);
          Hashtable props = null;
          if (source != null) {
                props = source.getProperties();
          }
          if (props == null) props = new Hashtable();
          setObjectResponse(4248, props);
          return status;
      }

   /**
    * Does nothing when the request resolves no view object.
    */
   private int setVOProperty(Request req, int status) {
          ViewObjectImpl source = null;
          source = getSourceAsVO(req);
          RequestParams rp = (RequestParams) req;
          if (source != null) {
                String name = (String) rp.getObjectParams()[0];
                Object value = rp.getObjectParams()[1];
                source.setProperty(name, value);
          }
          return status;
    }
   /**
    * Sends null both when no view object is resolved and when the named property is null.
    */
   private int refreshVOProperty(Request req, int status) {
          ViewObjectImpl source = null;
          source = getSourceAsVO(req);
          RequestParams rp = (RequestParams) req;
          Object value = null;
      if (source != null) {
              String name = (String) rp.getObjectParams()[0];
              value = source.getProperty(name);
      }
          setObjectResponse(4250, value);
          return status;
    }
    
    
    /**
     * Unlike getVOProperties, the reply is null when no view object is resolved. An empty
     * Hashtable replaces null only when the attribute definition has no properties.
     */
    private int getVOAttrProperties(Request req, int status) {
          ViewObjectImpl source = null;
          source = getSourceAsVO(req);
          RequestParams rp = (RequestParams) req;
          Hashtable props = null;
          if (source != null) {
              int index = rp.getIntParams()[0];
              props = source.getAttributeDef(index).getProperties();
              if (props == null) props = new Hashtable();
          } 
          setObjectResponse(4251, props);
          return status;
      }

    /**
     * No response is set here; any reply comes from fetchAttributePropertiesForVOs. Object slot 0
     * holds the references, slot 1 the key arrays and slot 2 the locale.
     */
    private int fetchAttributeProperties(Request req, int status)        {
            ApplicationModuleImpl source = getSourceAsAM(req);
            RequestParams rp = (RequestParams)req;
            Object[] objects = rp.getObjectParams();
            String[] references = (String[])objects[0];
            String[][] keys = (String[][])objects[1];
            java.util.Locale userLocale = (java.util.Locale)objects[2];
            
            fetchAttributePropertiesForVOs(source,references,keys,userLocale);
                
            return status;    
            
    }
    

    


}
