package oracle.jbo.server.remote;

import com.sun.java.util.collections.HashMap;
import java.util.Iterator;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewLink;
import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.ws.WSApplicationModuleImpl;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.common.ws.WSRowSetIteratorImpl;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ApplicationModuleRemoteAdapter;
import oracle.jbo.server.DBTransactionImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.Response;
import oracle.svcmsg.ResponseRef;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

public abstract class AbstractRemoteApplicationModuleImpl implements ApplicationModuleRemoteAdapter,ViewClearCacheListener, 
        WSApplicationModuleMarshaller,
        TransactionStateListener,JboExceptionHandler 

        
{
    private transient HashMap mRowHandleMap;
    private transient JboServiceMessage mPendingPoolMessage;
    // request held back while an activation redirect is pending
    private transient JboServiceMessage pendingMessage;
    private transient ApplicationModuleImpl mAppModuleImpl;

    private int createViewLink(Request request, int response) {
        ApplicationModuleImpl impl = this.getSourceAsAM(request);
        RequestParams requestParams = (RequestParams)request;
        Object[] args = requestParams.getObjectParams();
        ViewObjectImpl viewA = args[0] == null ? null : (ViewObjectImpl)this.getMarshaller().getObject(args[0], ViewObjectImpl.class);
        ViewObjectImpl viewB = args[1] == null ? null : (ViewObjectImpl)this.getMarshaller().getObject(args[1], ViewObjectImpl.class);

        // args[2] and args[3] are the two String arguments; either view may be null when its
        // marshalled reference was null.
        ViewLink vl = impl.createViewLink((String)args[2], (String)args[3], viewA, viewB);
        this.getSvcMsgManager().addEntry(this.getMarshaller().marshalViewLink(vl));

        return response;
    }

    private int createViewLinkFromEntityAssocName(Request request, int response) {
        ApplicationModuleImpl impl = this.getSourceAsAM(request);
        RequestParams requestParams = (RequestParams)request;
        requestParams.getIntParams();
        Object[] args = requestParams.getObjectParams();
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
        int[] sourceKeyIndices = (int[])args[4];
        int[] destKeyIndices = (int[])args[5];
        // Index arrays select attribute definitions by position on each view. The result arrays
        // have the same length as the index arrays, so an empty array gives no key attributes.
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
        // A nonzero incoming status is passed through, so earlier failures are not overwritten. If
        // there is no iterator source, the result is 0.
        if (response != 0) {
            return response;
        }
        RuntimeViewRowSetIteratorInfo viewIter = this.getSourceAsRVI(request);
        if (viewIter != null) {
            if (!viewIter.syncIterator((RequestParams)request, this.mRowHandleMap))
                return 32768;
        }
        return 0;
    }

    public void detach() {
        
    }

    public void afterActivation(int releaseLevel) {
        
    }

    public void setBoundToWorkingSet(boolean boundToWorkingSet) {
    }

    public void bindToWorkingSet(WSApplicationModuleImpl impl) {
        // With no module bound, this call does nothing; the other delegating methods assume a
        // module is present.
        if (mAppModuleImpl != null)
            mAppModuleImpl.bindToWorkingSet(impl);
    }

    public String getClientProxyInterfaceName() {
        return mAppModuleImpl.getClientProxyInterfaceName();
    }

    public ApplicationModule createWorkerApplicationModule(Object workingSetImpl) {
        return mAppModuleImpl.createWorkerApplicationModule(workingSetImpl);
    }

    public AppModuleRequestHandler getAppModuleRequestHandler() {
        return mAppModuleImpl.getAppModuleRequestHandler();
    }

    public void syncWorkingSet(WSApplicationModuleImpl activeWorkingSet) {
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
                // Each active iterator is reported with its id and current range size. For
                // example, iterator 7 with range size 10 gives int values {7, 10}.
                ResponseValues iterVal =
                    (ResponseValues)new SvcMsgResponseValues(4336,
                                                             this.getRequestName());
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
            if (activeWorkingSet == null) {
                activeWorkingSet = this.getCurrentWorkingSet();
            }

            if (activeWorkingSet != null) {
                activeWorkingSet.doFinish(dirtyOnly);
            }

            if (!dirtyOnly) {
                ResponseValues finishSync = new SvcMsgResponseValues(4270, this
                                                                     .getRequestName());
                // The client is told whether the transaction has pending changes.
                finishSync.setBooleanValues(new boolean[] {
                    mAppModuleImpl.getTransaction().isDirty()});
                getSvcMsgManager().addEntry(finishSync);
            }
        }
    }

    public ServiceMessage sendWorkingSetRequests(String string, WSApplicationModuleImpl activeWorkingSet,
                                                 ServiceMessage requestServiceMessage) {
        // The name and working-set arguments are ignored; the request message goes straight to
        // sync.
        return this.sync(requestServiceMessage);
    }

    public WSApplicationModuleImpl getCurrentWorkingSet() {
        return getMarshaller().getCurrentWorkingSet();
    }
    
    public boolean hasPendingDataPosts()
    {
        return false;
    }
   
    private int syncWorkingSet(Request request, int response) {
        Object[] objects = ((RequestParams)request).getObjectParams();
        WSApplicationModuleImpl activeWorkingSet = (WSApplicationModuleImpl)objects[0];

        String svcAppModuleFullName = activeWorkingSet.getAMFullName();
        ApplicationModule sourceAppModuleRef = null;
        // check if this is the root app mod or not
        ApplicationModule rootAppModule = mAppModuleImpl.getRootApplicationModule();
        // The root module is matched by name first; any other name is looked up under the root.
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

        // When the request has no row set source, nothing changes and the status is passed
        // through.
        if (impl != null) {
            Object[] args = requestParams.getObjectParams();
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
            // An empty master list and a missing row set are treated alike, and both send an empty
            // array. The response array is never null.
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
        ServiceMessage serviceMessage = pServiceMessage;
        ApplicationModuleImpl appModule = null;
        ServiceMessage returnedServiceMessage = null;
        
        try {         
            if(Diagnostic.isOn())
                Diagnostic.println("REMOTE:Enter pooledSync..");
             appModule = (ApplicationModuleImpl)pSessionCookie.useApplicationModule(true);
            // sync goes through getAdaptee, so the adaptee must be set before any request is
            // handled below.
            setAdaptee(appModule);
            
            // replay the request held back by an activation redirect
            if(pendingMessage != null)
            {
                // this should be the releaseLevel check request
                Diagnostic.ASSERT(((JboServiceMessage)serviceMessage).getSyncROTReq() != null);
                pendingMessage.setSyncROTReq(((JboServiceMessage)serviceMessage).getSyncROTReq());
                serviceMessage = pendingMessage;
                pendingMessage = null;
            }    
            else if(pSessionCookie.wasActivated())
            {
                if(Diagnostic.isOn())
                    Diagnostic.println("REMOTE:Affinity Loss..");
                // After activation, a new marshaller and piggyback manager replace the old pair.
                // They are linked to each other before being installed, so entries added while
                // marshalling reach the same manager.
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
                    // The return happens inside the try, so the finally block still releases the
                    // module that was taken for this call.
                    returnedServiceMessage = sendActivationRedirect((JboServiceMessage)serviceMessage);
                    return returnedServiceMessage;
                }
            }
            returnedServiceMessage = this.sync(serviceMessage);
            return returnedServiceMessage;
        }
        finally
        {
            // The check covers the case where useApplicationModule throws before a module is
            // assigned; nothing is released then.
            if(appModule != null) releaseAdaptee(pSessionCookie);
            if(Diagnostic.isOn()) Diagnostic.println("REMOTE:Exit pooledSync..");
        }
    }

    public ServiceMessage sync(ServiceMessage pServiceMessage) {
        return getAdaptee().doMessage(pServiceMessage);
    }

    public ServiceMessage processMessage(ServiceMessage pServiceMessage) {
        try
        {   
            readServiceMessage(pServiceMessage);
            // This finishes only dirty objects; the full finish, which also reports the
            // transaction's dirty flag, happens only when dirtyOnly is false.
            finishSyncWorkingSet(null,true);
            JboServiceMessage jboSvcMsg = ((JboServiceMessage)getSvcMsgManager().getServiceMessage());
            // send releaseLevel request
            SvcMsgRequestParams relLevelReq = new
            SvcMsgRequestParams(216,-1,"syncReleaseLevel");
            // The client receives the module's current release level with every processed message.
            relLevelReq.setIntParams(new int[] {mAppModuleImpl.getReleaseLevel()});
            jboSvcMsg.setSyncROTReq(relLevelReq);
            
            // Only a doPoolMessage call in sync mode 2 is marshalled into the stored pool message;
            // every other call builds a fresh response message.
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
            // Partly built response state is cleaned up before the exception is rethrown to the
            // caller.
            getSvcMsgManager().cleanUpServiceMessage(jbo);
            throw jbo;
        }finally
        {
           // The stored pool message is cleared on every exit, including the exception path, so a
           // later call never reuses it.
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
        addTransactionListener();
    }
    
    public void txnRemoved(DBTransactionImpl txn)
    {
        removeTransactionListener();
    }
    
  private int disconnect(Request request, int responseValue) {
         // The transaction listener is removed before disconnecting, and it is added back only
         // after a reconnect or connect succeeds. A reconnect that throws leaves the listener
         // removed.
         removeTransactionListener();
        mAppModuleImpl.getTransaction().disconnect();
        return responseValue;
    }
 
    protected void disconnectWithRetainState(boolean retainState) {
        mAppModuleImpl.getTransaction().disconnect(retainState);
    }
    private int disconnectWithRetainState(Request request, int responseValue) {
        RequestParams requestParams = (RequestParams)request;
        // retainState is the first boolean parameter of the request.
        boolean retainState = ((boolean[])requestParams.getBooleanParams())[0];
        removeTransactionListener();
        this.disconnectWithRetainState(retainState);
        return responseValue;
    }
  
    protected void reconnectWithoutForce() {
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
        // The force flag is the first boolean parameter of the request.
        mAppModuleImpl.getTransaction().reconnect(((boolean[])requestParams.getBooleanParams())[0]);
        addTransactionListener();
        return responseValue;
    }
    private int connectUsingURL(Request request, int responseValue) {
        RequestParams requestParams = (RequestParams)request;
        Object[] params = requestParams.getObjectParams();
        String connectString = (String)params[0];
        mAppModuleImpl.getTransaction().connect(connectString);
        addTransactionListener();
        return responseValue;
    }

    private int connectUsingInfo(Request request, int responseValue) {
        RequestParams requestParams = (RequestParams)request;
        Object[] params = requestParams.getObjectParams();
        // params[0] is the driver string and params[1] is the connection properties.
        String driver = (String)params[0];
        Properties properties = (Properties)params[1];
        mAppModuleImpl.getTransaction().connect(driver, properties);
        addTransactionListener();
        return responseValue;
    }

}
