package oracle.jbo.common;

import oracle.svcmsg.Response;

/**
 * A response entry of a service message made by the framework.
 */
public interface SvcMsgResponse extends Response
{
}
