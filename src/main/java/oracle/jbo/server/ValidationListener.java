package oracle.jbo.server;

/**
 * An object that the transaction (or a containing entity) validates before posting.
 */
public interface ValidationListener
{
  void validate();

  /**
   * Whether the listener is currently valid.
   */
  boolean isValid();
}
