package oracle.jbo.mom.xml;

import oracle.mds.core.MetadataObject;
import oracle.mds.melement.MElement;

/**
 * Implementation of DefDocument based on MDS MElements.  It contains references to a root
 * MElementDefElement.
 */
public class DefDocumentImplMDS implements DefDocument
{
  private MElementDefElement  mRootDefElement;  // the root of the XML tree

  /**
   * Initializes the object references
   */
  private void initFields()
  {
    mRootDefElement = null;
  }

  /**
   * Builds an XML definition tree from a MetadataObject.
   * @param metadataObject MetadataObject containg MElement to query for XML tree
   */
  public DefDocumentImplMDS(MetadataObject metadataObject) 
  {
    // initFields runs first so the field starts null; the assignment below then replaces it. A
    // metadataObject of null fails here with a NullPointerException.
    initFields();
    MElement topele = metadataObject.getMElement();
    // The root wrapper is built once and kept, so every call to getRootDefElement returns the same
    // instance.
    mRootDefElement = new MElementDefElement(topele);
  }

  //
  // DEFDOCUMENT INTERFACE METHODS
  //

  /**
   * Returns the root the XML element tree
   */
  public DefElement getRootDefElement() 
  {
    return mRootDefElement;
  }
}
