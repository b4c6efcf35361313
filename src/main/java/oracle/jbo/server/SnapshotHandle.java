package oracle.jbo.server;

/**
 * An entry of an application module's snapshot stack: the snapshot's id, its kind and the
 * snapshot itself, which is the passivated state as bytes, or (for a persistent snapshot) the
 * Integer id of the state in the passivation store.
 */
public class SnapshotHandle
{
  /**
   * The last id handed out; 0 before the first call, so the first id is 1.
   */
  private static int mLastId = 0;

  /** The id that callers use for the snapshot. */
  int mSnapshotId;

  /** The state as bytes, or the Integer id of the persistent state. */
  Object mSnapshot;

  /** Bit 1: the state is in the passivation store; bit 2: the snapshot was taken for undo. */
  byte mType;

  /** The name of an undo snapshot. */
  String mSnapshotName;

  SnapshotHandle(int snapshotId, Object snapshot)
  {
    mSnapshotId = snapshotId;
    mSnapshot = snapshot;
  }

  /**
   * A new snapshot id, unique in this JVM and above zero.
   *
   * @param seed the index of the top of the stack the snapshot goes on (-1 for an empty stack);
   *             ids do not depend on it, they only grow
   */
  static synchronized int generateId(int seed)
  {
    // Synchronized because the counter is shared by all stacks in the JVM. After Integer.MAX_VALUE
    // the count restarts at 1, so an id is never 0 or negative.
    mLastId = (mLastId == Integer.MAX_VALUE) ? 1 : mLastId + 1;
    return mLastId;
  }
}
