package oracle.jbo;

/**
 * The context of a message of the application pool to an application module.
 */
public interface ApplicationPoolSvcMsgContext
{
    /** Whether the message is for an application module bound to a working set. */
    boolean getBoundToWorkingSet();
}
