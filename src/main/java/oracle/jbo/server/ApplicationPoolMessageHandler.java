package oracle.jbo.server;

import oracle.jbo.ApplicationPoolSvcMsgContext;

/**
 * Handles a message of the application pool to an application module (doPoolMessage): it is
 * given the message's context, the module's remote adapter and whether the module is bound to a
 * working set, answers the pool, then is reset for the next message.
 */
class ApplicationPoolMessageHandler
{
    private ApplicationModuleImpl mAppModule;
    private ApplicationPoolSvcMsgContext mContext;
    private ApplicationModuleRemoteAdapter mRemoteAdapter;
    private boolean mBoundToWorkingSet;

    ApplicationPoolMessageHandler(ApplicationModuleImpl am)
    {
        mAppModule = am;
    }

    /**
     * Called before doPoolMessage for each message. reset clears these, so one handler serves
     * message after message.
     */
    void init(ApplicationPoolSvcMsgContext ctx, ApplicationModuleRemoteAdapter adapter, boolean boundToWorkingSet)
    {
        mContext = ctx;
        mRemoteAdapter = adapter;
        mBoundToWorkingSet = boundToWorkingSet;
    }

    /**
     * The answer to the pool: the context of the message, which says no more than whether the
     * module is bound to a working set.
     */
    ApplicationPoolSvcMsgContext doPoolMessage()
    {
        // This is the context given to the last init, or null after reset or before any init.
        return mContext;
    }

    void reset()
    {
        mContext = null;
        mRemoteAdapter = null;
        mBoundToWorkingSet = false;
    }
}
