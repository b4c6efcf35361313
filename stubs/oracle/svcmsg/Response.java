// Stand-in for the service-message library's oracle.svcmsg.Response: marker of a response entry in a service message.
package oracle.svcmsg;

public interface Response
{
}
