package oracle.jbo.common.ws;

import java.io.Serializable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.ObjectMarshaller;

import oracle.svcmsg.ServiceMessage;

/**
 * The side of an application module that serves working sets: it binds a working set, sends the
 * state of the working set's active objects and finishes each round, and it marshals objects and
 * responses for the client.
 */
public interface WSApplicationModuleMarshaller {
    /**
     * Takes only the bound state, not a working set; bindToWorkingSet is the call that names the
     * working set, and null there unbinds.
     */
    void setBoundToWorkingSet(boolean bound);

    /**
     * Detaches the module from its working set.
     */
    void detach();

    /**
     * Called once the module's state has been activated.
     */
    void afterActivation(int activationMode);

    /**
     * Binds the module to a working set, or unbinds it with null.
     */
    void bindToWorkingSet(WSApplicationModuleImpl wsAM);

    /**
     * @return the working set being synchronized, or null.
     */
    WSApplicationModuleImpl getCurrentWorkingSet();

    /**
     * Tells whether data posts are still pending for this module.
     */
    boolean hasPendingDataPosts();

    /**
     * @return a worker module for the session that the given cookie stands for.
     */
    ApplicationModule createWorkerApplicationModule(Object sessionCookie);

    /**
     * Returns the handler of application module requests for this module.
     */
    AppModuleRequestHandler getAppModuleRequestHandler();

    /**
     * Sends the state of the working set's active objects.
     */
    void syncWorkingSet(WSApplicationModuleImpl wsAM);

    /**
     * Ends a round of synchronization.
     * @param dirtyOnly only the changed objects are finished; the round goes on.
     */
    void finishSyncWorkingSet(WSApplicationModuleImpl wsAM, boolean dirtyOnly);

    /**
     * Sends the requests of a working set and returns the answer.
     */
    ServiceMessage sendWorkingSetRequests(String reqName, WSApplicationModuleImpl wsAM, ServiceMessage msg);

    /**
     * @return the name of the request being answered.
     */
    String getResponseName();

    /**
     * @return the id under which the client knows the object.
     */
    int getRemoteObjectId(Object obj);

    /**
     * @return the object in the form sent to the client.
     */
    Object marshal(Object obj);

    /**
     * Marshals the object and adds it to the responses, for the client to activate it.
     * @return the marshalled object.
     */
    Object marshalForActivate(Object obj);

    /**
     * Adds a value to the responses sent to the client.
     */
    void addResponse(Serializable resp);

    /**
     * Sets whether the client is to refresh its data model.
     */
    void setDataModelRefresh(boolean refresh);

    /**
     * Returns the marshaller of objects for this module.
     */
    ObjectMarshaller getObjectMarshaller();
}
