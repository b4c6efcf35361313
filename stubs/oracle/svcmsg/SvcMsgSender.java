// Stand-in for the service-message library's oracle.svcmsg.SvcMsgSender: the side that sends a service message and gets the answering one.
package oracle.svcmsg;

public interface SvcMsgSender
{
  ServiceMessage sendServiceMessage(ServiceMessage message);
}
