package oracle.jbo.common.colo;

import java.util.Hashtable;

import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.server.remote.AbstractRemoteApplicationModuleImpl;

/**
 * The client side of an application module that runs in the same JVM as its client: the client's
 * requests go straight to the server side module, with no transport between them.
 */
public class ColoApplicationModuleImpl implements AppModuleRequestHandler {
    private final AbstractRemoteApplicationModuleImpl mServerAM;
    /**
     * This is null until init is called.
     */
    private Hashtable mEnv;

    protected ColoApplicationModuleImpl(AbstractRemoteApplicationModuleImpl serverAM) {
        mServerAM = serverAM;
    }

    /**
     * @param serverAM the server side of the module, in this JVM.
     * @return the client side of the module; {@link #init} readies it.
     */
    public static ColoApplicationModuleImpl createClientApplicationModule(AbstractRemoteApplicationModuleImpl serverAM) {
        // Each call makes a new client side, even for the same server module.
        return new ColoApplicationModuleImpl(serverAM);
    }

    /**
     * @param env the environment of the client's session.
     */
    public void init(Hashtable env) {
        // The environment is kept as given, not copied.
        mEnv = env;
    }

    /**
     * @return the request handler through which the client reaches the server side module.
     */
    public AppModuleRequestHandler getApplicationModule() {
        // This returns the object itself, because in one JVM there is no transport to wrap.
        return this;
    }
}
