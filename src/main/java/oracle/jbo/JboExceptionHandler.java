package oracle.jbo;

/**
 * Receives the warnings that an application module reports (its exception handler).
 */
public interface JboExceptionHandler
{
    /**
     * Receives each warning that is reported; the warning itself is not thrown.
     */
    void handleWarning(JboWarning warning);
}
