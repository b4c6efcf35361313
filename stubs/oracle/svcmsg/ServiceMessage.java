// Stand-in for the service-message library's oracle.svcmsg.ServiceMessage: a named message holding a list of requests.
package oracle.svcmsg;

import java.util.List;

public interface ServiceMessage
{
  Object getName();

  List getRequests();
}
