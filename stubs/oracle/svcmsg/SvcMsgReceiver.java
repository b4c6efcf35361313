// Stand-in for the service-message library's oracle.svcmsg.SvcMsgReceiver: marker of the side that receives service messages.
package oracle.svcmsg;

public interface SvcMsgReceiver
{
}
