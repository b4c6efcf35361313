package oracle.jbo.server.remote;

/**
 * What the piggyback manager keeps of a component that it tracks for a client: the id the client
 * knows the component by.
 */
public class RuntimeComponentObjectInfo {

  /**
   * -1 stands until marshalling sets the id; nothing else here checks or changes it.
   */
  private int mCompId = -1;

  RuntimeComponentObjectInfo() {
  }

  /**
   * @return the id the client knows the component by, or -1 before it is marshalled.
   */
  public int getCompId() {
    return mCompId;
  }

  public void setCompId(int id) {
    mCompId = id;
  }

}
