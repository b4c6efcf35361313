package oracle.jbo.common.ampool;

import oracle.jbo.ApplicationModule;

/**
 * A client session's hold on the pooled application module that serves it.
 */
public interface SessionCookie {
    /**
     * Checks out the session's application module for a request.
     * @param lock whether the module is held for this session until it is released.
     * @return the module, activated with the session's state if it served another session meanwhile.
     */
    ApplicationModule useApplicationModule(boolean lock);

    /**
     * @return whether the last checkout had to activate the session's state into the module.
     */
    boolean wasActivated();

    /**
     * Checks the module back in.
     * @param releaseFlags how the module is released; the caller picks it from the module's
     *                     release level.
     */
    void releaseApplicationModule(int releaseFlags);
}
