// Stand-in for the service-message library's oracle.svcmsg.ResponseValues: a response entry with typed value arrays.
package oracle.svcmsg;

import java.io.Serializable;

public interface ResponseValues extends Response, Serializable
{
  /** Operation code of the response. */
  int getOperation();

  ResponseValues setIntValues(int[] values);

  ResponseValues setLongValues(long[] values);

  ResponseValues setBooleanValues(boolean[] values);

  ResponseValues setObjectValues(Object[] values);

  Object[] getObjectValues();
}
