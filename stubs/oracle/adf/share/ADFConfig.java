// Stand-in for the framework's application configuration object returned by ADFContext.getADFConfig(): it carries the id that keys per-configuration caches.
package oracle.adf.share;

public class ADFConfig
{
  private final String mId;

  ADFConfig(String id)
  {
    mId = id;
  }

  public Object getId()
  {
    return mId;
  }
}
