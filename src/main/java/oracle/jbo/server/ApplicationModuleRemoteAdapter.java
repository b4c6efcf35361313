package oracle.jbo.server;

import oracle.svcmsg.ServiceMessage;

/**
 * What serves an application module to remote clients: it processes the service messages sent
 * to the module and hears of the module's transactions being made and dropped.
 */
public interface ApplicationModuleRemoteAdapter
{
    ServiceMessage processMessage(ServiceMessage msg);

    /**
     * Called with a transaction made for the module. txnRemoved is called with one dropped.
     */
    void txnCreated(DBTransactionImpl txn);

    void txnRemoved(DBTransactionImpl txn);
}
