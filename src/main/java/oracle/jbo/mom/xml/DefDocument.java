package oracle.jbo.mom.xml;

/**
 * A parsed definition file.
 */
public interface DefDocument
{
  /**
   * Returns the root element of the definition (for example the AppModule or
   * ViewObject element).
   */
  DefElement getRootDefElement();
}
