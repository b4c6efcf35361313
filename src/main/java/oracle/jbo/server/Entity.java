package oracle.jbo.server;

import java.util.List;

import oracle.jbo.Row;
import oracle.jbo.StructureDef;

/**
 * An entity row as the transaction and the caches see it: a row with a post state (the
 * STATUS_ values of Row) that takes part in posting and validation, that listens to the
 * transaction, and that manages the rows it contains (which post and validate with it).
 */
public interface Entity extends TransactionPostListener, TransactionListener, ValidationListener,
                                TransactionManager, ValidationManager, Row
{
  /**
   * Returns the state of the row with respect to the last post to the database.
   */
  byte getPostState();

  /**
   * Refreshes the row from the database according to the refresh mode flags.
   */
  void refresh(int refreshMode);

  /**
   * The definition of the attributes of the row.
   */
  StructureDef getStructureDef();

  /**
   * Sets several attributes, by name, at once.
   */
  void setAttributeValues(List attrNames, List attrValues);
}
