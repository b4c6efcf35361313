package oracle.jbo.server;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboSerializationException;
import oracle.jbo.Key;
import oracle.jbo.NameValuePairs;
import oracle.jbo.NotConnectedException;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A passivation store: keeps the passivated states of a root application module (see
 * ByteSerializer for their form) under ids, and the change sets of committed entities.  The
 * subclasses keep them in a database table (DBSerializer), in files (FileSerializer) or in
 * memory (MemSerializer).
 * <p>
 * The static methods write an entity into an EO element and apply one to a transaction, and
 * restore a view object that was made at run time.
 */
public abstract class Serializer extends ByteSerializer
{
  /**
   * The element that passivateEntity writes for each entity and activateEntity reads.
   */
  static final String EO_TAG = "EO";
  /** Attribute of EO: the full name of the entity's definition. */
  static final String DEF_ATTR = "Def";
  /** Attribute of EO: the original primary key of an entity that is not new. */
  static final String PK_ATTR = "OrigKey";
  /** Root element of a change set. */
  static final String CHANGESET_TAG = "CS";

  /** The connected transaction of the module (null while it is not connected). */
  DBTransactionImpl txn;

  protected Serializer(ApplicationModuleImpl am)
  {
    super(am);
    // May be null when the module is not connected; getConnectedTxn looks again later.
    txn = getTxn();
  }

  //
  // The store
  //

  /** A new id under which a state can be stored. */
  public abstract int reservePassivationId();

  /** Keeps the bytes under the id, replacing what was kept there. */
  abstract void store(int id, byte[] data);

  /** The bytes kept under the id, or null when there are none. */
  abstract byte[] load(int id);

  /** Forgets what is kept under the id. */
  abstract void remove(int id);

  /**
   * The transaction, looked up again while it is null; throws NotConnectedException when the
   * module still has none.
   */
  DBTransactionImpl getConnectedTxn()
  {
    if (txn == null)
    {
      txn = getTxn();
      if (txn == null)
      {
        throw new NotConnectedException();
      }
    }
    return txn;
  }

  //
  // States of the root application module
  //

  /**
   * Passivates the module with its snapshot stack under a new id.
   *
   * @return the id
   */
  public int passivateRootAM(byte[] clientData)
  {
    return passivateRootAM(reservePassivationId(), clientData);
  }

  /**
   * Passivates the module with its snapshot stack under the given id.
   *
   * @return the id
   */
  public int passivateRootAM(int id, byte[] clientData)
  {
    // A state already kept under the id is replaced.
    store(id, passivateRootAMToBytes(clientData, 1));
    return id;
  }

  /**
   * Restores the module from the state kept under the id.
   *
   * @param remove whether the state is forgotten afterwards
   * @return the client's data kept with the state, or null
   */
  public byte[] activateRootAM(int id, boolean remove, int flags)
  {
    byte[] data = load(id);
    if (data == null)
    {
      // Error 25075 with the id when no state is kept; nothing of the module has changed at that
      // point.
      throw new JboSerializationException(CSMessageBundle.class, "25075",
                                          new Object[] { String.valueOf(id) });
    }
    byte[] clientData = activateRootAMFromBytes(data, flags);
    // The state is removed only after activation succeeded, so a failed activation leaves it for
    // another try.
    if (remove)
    {
      remove(id);
    }
    return clientData;
  }

  public void removeRootAM(int id)
  {
    remove(id);
  }

  /**
   * Writes the state of the module's components (not the transaction's entities) into the
   * given empty document.
   */
  public void passivate(XMLDocument out, byte[] clientData)
  {
    passivateInto(out, clientData, 0, false);
  }

  /**
   * Restores the module's components from a document that passivate wrote.
   */
  public void activate(XMLDocument in)
  {
    mAM.doActivateAMState((XMLElement)in.getDocumentElement(), 0);
  }

  //
  // Change sets
  //

  /**
   * Keeps the changes of the entities of the transaction (called once they are committed, before
   * the entities forget them) as a change set.
   *
   * @return the id of the change set
   */
  public int snapCommittedEOs()
  {
    XMLDocument doc = new XMLDocument();
    XMLElement root = (XMLElement)doc.createElement(CHANGESET_TAG);
    doc.appendChild(root);
    // Throws before an id is reserved when there is no transaction, so nothing is stored.
    passivateTransaction(getConnectedTxn(), doc, root);
    int id = reservePassivationId();
    store(id, toBytes(doc));
    return id;
  }

  /**
   * Applies a change set to the transaction: its entities' changes become changes of the
   * transaction, not yet posted.
   */
  public void replayCommittedEOs(int id)
  {
    byte[] data = load(id);
    if (data == null)
    {
      throw new JboSerializationException(CSMessageBundle.class, "25075",
                                          new Object[] { String.valueOf(id) });
    }
    // A missing change set is reported before the connection is needed.
    DBTransactionImpl t = getConnectedTxn();
    NodeList nl = toDocument(data).getDocumentElement().getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      // Only element children are entities; text nodes such as whitespace are skipped.
      if (nl.item(i) instanceof XMLElement)
      {
        // Applied as changes, each as an entity of the transaction (no parent).
        activateEntity((XMLElement)nl.item(i), t, null, true);
      }
    }
  }

  public void removeCommittedEOs(int id)
  {
    remove(id);
  }

  //
  // Entities
  //

  /**
   * Writes an entity that takes part in the transaction (with the entities it contains) as an
   * EO element under parent: the full name of its definition, its original primary key unless
   * it is new, and what EntityImpl writes of it (its state, handle and attributes).  Entities
   * that are dead or not yet in the transaction are not written.
   *
   * @param options the options of EntityImpl's XML writing; 0x10000000 writes only the
   *                attributes changed in the transaction
   */
  static void passivateEntity(XMLDocument doc, XMLElement parent, EntityImpl entity, long options)
  {
    byte state = entity.getEntityState();
    // Dead entities, and those not yet in the transaction, leave no element.
    if (state == Entity.STATUS_DEAD || state == Entity.STATUS_INITIALIZED)
    {
      return;
    }
    XMLElement node = (XMLElement)doc.createElement(EO_TAG);
    node.setAttribute(DEF_ATTR, entity.getEntityDef().getFullName());
    // A new entity has no row yet, so no key is written; activateEntity creates it again from its
    // values.
    if (state != Entity.STATUS_NEW)
    {
      Key key = entity.getOrigAltKey(0);
      // Without an original key the attribute is left out.
      if (key != null)
      {
        node.setAttribute(PK_ATTR, key.toStringFormat(false));
      }
    }
    entity.appendXMLElementNodes(doc, node, 0, options, entity.getAttributeDefImpls());
    parent.appendChild(node);
  }

  /**
   * Applies an EO element that passivateEntity wrote to the transaction: a new entity is
   * created again with its values; any other is found by its original key (read from the
   * table when it is not in the cache or is there unchanged) and takes the written changes, or
   * is removed.
   *
   * @param parent the containing entity, already activated (a contained entity finds it
   *               through its foreign key); null for an entity of the transaction
   * @param changeState whether the values are applied as changes (otherwise as fetched values)
   */
  static void activateEntity(XMLElement node, DBTransactionImpl txn, EntityImpl parent,
                             boolean changeState)
  {
    EntityDefImpl def = EntityDefImpl.findDefObject(node.getAttribute(DEF_ATTR));
    // The entity's state, as EntityImpl wrote it under PS; an initialized entity is made again
    // like a new one.
    byte state = Byte.parseByte(node.getAttribute("PS"));
    EntityImpl entity;
    if (state == Entity.STATUS_NEW || state == Entity.STATUS_INITIALIZED)
    {
      entity = def.createInstance(txn, readValues(def, node));
    }
    else
    {
      Key key = new Key(node.getAttribute(PK_ATTR), def.getPrimaryKeys());
      entity = def.findByPrimaryKey(txn, key);
      if (entity == null)
      {
        // Not in the cache: a blank instance is activated for the key.
        entity = def.createBlankInstance2(txn).activateMissingEntity(key);
      }
      else
      {
        // Found in the cache: refreshed before the written changes are applied to it.
        entity.refresh(1);
      }
    }
    entity.readXML(node, changeState ? 1 : 0);
  }

  /**
   * The written values of a new entity's plain attributes, so that it is created with them
   * (its container found through them).
   */
  private static NameValuePairs readValues(EntityDefImpl def, XMLElement node)
  {
    NameValuePairs values = new NameValuePairs(null, null);
    AttributeDefImpl[] attrs = def.getAttributeDefImpls();
    for (int i = 0; i < attrs.length; i++)
    {
      if (attrs[i].mKind == 2 || attrs[i].mKind == 6)
      {
        continue;
      }
      NodeList nl = node.getChildrenByTagName(attrs[i].getName());
      // Only the first element with the attribute's name is read; an attribute without one stays
      // unset.
      if (nl.getLength() > 0)
      {
        values.setAttribute(attrs[i].getName(), attrs[i].getXMLContentValue((Element)nl.item(0), true));
      }
    }
    return values;
  }

  //
  // View objects made at run time
  //

  /**
   * Finds or makes again a view object that was made at run time, from the query that
   * ViewObjectImpl.passivateDynamicInfo wrote: a full statement (Se), or an entity name and
   * clauses (EO, Se, Fr, Wh, Or; "%null%" for a clause that was not given).
   *
   * @param vo the module's view object of that name, or null
   * @param retIndex its first element is set to the index of the first node after the query
   */
  static ViewObjectImpl activateDynamicVO(ApplicationModuleImpl am, ViewObjectImpl vo, String name,
                                          NodeList nl, int[] retIndex)
  {
    // A full statement is a single Se node; otherwise the query spans five nodes: EO, Se, Fr, Wh,
    // Or.
    if ("Se".equals(nl.item(0).getNodeName()))
    {
      retIndex[0] = 1;
      if (vo == null)
      {
        vo = (ViewObjectImpl)am.createViewObjectFromQueryStmt(name, text(nl.item(0)));
      }
    }
    else
    {
      // Five nodes are passed over even when vo already exists, so the caller's index still lands
      // after the query.
      retIndex[0] = 5;
      if (vo == null)
      {
        String eoName = text(nl.item(0));
        // An empty entity name passes null; only the last two clauses go through clause, so only
        // they turn "%null%" into null.
        vo = (ViewObjectImpl)am.createViewObjectFromQueryClauses(name,
                                                                 eoName.length() > 0 ? eoName : null,
                                                                 text(nl.item(1)),
                                                                 text(nl.item(2)),
                                                                 clause(text(nl.item(3))),
                                                                 clause(text(nl.item(4))));
      }
    }
    return vo;
  }

  /**
   * The text of the first child only; "" when there is no child or it has no value.
   */
  private static String text(Node node)
  {
    Node child = node.getFirstChild();
    String value = (child != null) ? child.getNodeValue() : null;
    return (value != null) ? value : "";
  }

  private static String clause(String text)
  {
    return "%null%".equals(text) ? null : text;
  }
}
