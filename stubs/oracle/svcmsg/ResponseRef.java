// Stand-in for the service-message library's oracle.svcmsg.ResponseRef: a response entry that refers to an object by its id.
package oracle.svcmsg;

public interface ResponseRef extends ResponseValues
{
  int getRefId();
}
