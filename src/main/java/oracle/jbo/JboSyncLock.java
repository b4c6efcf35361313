package oracle.jbo;

/**
 * The object that an application module and its components synchronize on.
 */
public class JboSyncLock
{
}
