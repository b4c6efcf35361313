// Stand-in for the service-message library's oracle.svcmsg.RequestParams: a request with typed parameter arrays.
package oracle.svcmsg;

public interface RequestParams extends Request
{
  int[] getIntParams();

  long[] getLongParams();

  boolean[] getBooleanParams();

  Object[] getObjectParams();
}
