package oracle.jbo.client.remote;

import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.common.ampool.SessionCookie;

/**
 * Serves a client session's requests with an application module from the pool: the module is the
 * one that the session's cookie checks out.
 */
public class PooledRequestHandler {
    private final Object mAMInfo;
    private final SessionCookie mCookie;
    private Hashtable mEnv;
    private ApplicationModule mAppModule;

    /**
     * Protected, so handlers are made through createInstance or by subclasses.
     */
    protected PooledRequestHandler(Object amInfo, SessionCookie cookie) {
        mAMInfo = amInfo;
        mCookie = cookie;
    }

    /**
     * @param amInfo what the server side tells about the module served.
     * @param cookie the session's hold on its pooled module.
     */
    public static PooledRequestHandler createInstance(Object amInfo, SessionCookie cookie) {
        return new PooledRequestHandler(amInfo, cookie);
    }

    /**
     * @param env the environment of the session.
     */
    public void init(Hashtable env) {
        mEnv = env;
    }

    /**
     * @return the session's module, checked out through its cookie on first use.
     */
    public ApplicationModule getApplicationModule() {
        // The module is checked out lazily, so a handler that is never asked for it holds no
        // pooled module.
        if (mAppModule == null) {
            // The module is kept, so later calls return it without going through the cookie again.
            mAppModule = mCookie.useApplicationModule(true);
        }
        return mAppModule;
    }
}
