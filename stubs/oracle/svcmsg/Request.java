// Stand-in for the service-message library's oracle.svcmsg.Request: one request carried by a service message.
package oracle.svcmsg;

public interface Request
{
  /** Name of the request. */
  Object getName();

  /** Operation code of the request. */
  int getOperation();

  /** Id of the object that the request addresses. */
  Object getSourceId();
}
