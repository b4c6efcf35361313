package oracle.jbo.server;

import java.util.ArrayList;

/**
 * One entity event queued on an entity during a transaction. Raising it collects its payload:
 * the old and new values of the attributes that the event definition of the entity names.
 */
public class EventInvocation
{
  private final String mEventName;
  private final EntityImpl mEntity;
  private final byte mType;
  private ArrayList mPayload;

  /**
   * @param type the post state that queued the event (Entity.STATUS_NEW, STATUS_MODIFIED or
   *        STATUS_DELETED), or 2 for an event queued on a parent entity.
   */
  public EventInvocation(String eventName, EntityImpl entity, byte type)
  {
    mEventName = eventName;
    mEntity = entity;
    mType = type;
  }

  public void raiseEvent()
  {
    String[] attrs = mEntity.getEntityDef().getEventAttributeNames(mEventName);
    // With no attribute names the payload is an empty list, not null, so getDebugStr then ends
    // with ": []".
    ArrayList payload = new ArrayList(attrs != null ? attrs.length : 0);
    for (int i = 0; attrs != null && i < attrs.length; i++)
    {
      // Values are read at raise time, so a second raise replaces the payload with the values
      // current then.
      payload.add(mEntity.getEventAttrVals(attrs[i]));
    }
    mPayload = payload;
  }

  /**
   * A one line description for the diagnostic output, e.g.
   * "Event DeptChanged (update) on Dept [10]: [Dname[SALES -> MARKETING]]".
   */
  public String getDebugStr()
  {
    String kind;
    switch (mType)
    {
      case Entity.STATUS_NEW:
        kind = "create";
        break;
      case Entity.STATUS_DELETED:
        kind = "delete";
        break;
      case Entity.STATUS_MODIFIED:
        kind = "update";
        break;
      default:
        // Any other type, such as an event queued on a parent entity, prints as "parent".
        kind = "parent";
        break;
    }
    StringBuffer buf = new StringBuffer("Event ").append(mEventName).append(" (").append(kind)
                         .append(") on ").append(mEntity.getEntityDef().getName()).append(' ')
                         .append(mEntity.getKey());
    // Before raiseEvent there is no payload, and the line stops after the key.
    if (mPayload != null)
    {
      buf.append(": ").append(mPayload);
    }
    return buf.toString();
  }
}
