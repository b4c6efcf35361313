package oracle.jbo.common;

import oracle.svcmsg.Request;

/**
 * A request to call a method of a server object.
 */
public interface SvcMethodRequest extends Request
{
    /**
     * Resolves the references among the target and the arguments through the marshaller.
     */
    void unMarshal(ObjectMarshaller marshaller);

    /**
     * @return the reference of the object to call, or null for the application module
     */
    Object getTarget();

    String getMethodName();

    String[] getMethodArgTypeNames();

    /**
     * Until unMarshal has run, the arguments may still hold references rather than server objects.
     */
    Object[] getMethodArgs();
}
