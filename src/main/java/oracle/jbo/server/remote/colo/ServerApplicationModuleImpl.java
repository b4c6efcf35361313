package oracle.jbo.server.remote.colo;

import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.remote.AbstractRemoteApplicationModuleImpl;
import oracle.jbo.server.remote.ObjectMarshallerImpl;
import oracle.jbo.server.remote.PiggybackManager;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

/**
 * The server side of an application module whose client runs in the same JVM: it serves the
 * client's service messages to the module, with its own object marshaller and piggyback manager.
 */
public class ServerApplicationModuleImpl extends AbstractRemoteApplicationModuleImpl {

  /**
   * @param parent the server side of the module's parent, or null for a root module. Each server
   *               side keeps its own marshaller (the ids they give are unique across marshallers)
   *               and piggyback manager, so nothing is taken from the parent's.
   * @param am     the module served.
   */
  public ServerApplicationModuleImpl(ServerApplicationModuleImpl parent, ApplicationModuleImpl am) {
    ObjectMarshallerImpl marshaller = createObjectMarshaller();
    PiggybackManager pbManager = createPiggybackManager(marshaller);
    // Marshaller and piggyback manager refer to each other. The manager is made from the
    // marshaller, so the marshaller can be given the manager only after both exist. Each is then
    // registered on this object before the module is set.
    marshaller.setSvcMsgManager(pbManager);
    setMarshaller(marshaller);
    setSvcMsgManager(pbManager);
    setAdaptee(am);
  }

  /**
   * Serves a service message of the client through the module.
   *
   * @return the answer.
   */
  public ServiceMessage sendServiceMessage(ServiceMessage svcMsg) {
    return sync(svcMsg);
  }

  /**
   * @return what the client is told of the module served: its parent, names and client proxy.
   */
  public ResponseValues riGetApplicationModuleInfo() {
    return getApplicationModuleInfo();
  }

}
