package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.common.RepConversion;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes the state of a root application module into an XML document and restores the module
 * from one.  The document's root element holds
 * <ul>
 * <li>CLIENT: the client's data, as hex text (when there is any);</li>
 * <li>TXN: the changed entities of the transaction, each an EO element (see
 *     Serializer.passivateEntity); left out when only the connection state is written;</li>
 * <li>what the module writes itself: its connection state (CONN), and unless only that is asked
 *     for, its view objects, view links, row sets, nested modules and snapshot stack.</li>
 * </ul>
 * Flags (as ApplicationModuleImpl passes them): 1 = with the snapshot stack, 4 = the connection
 * state only, 8 = on activation, keep the view objects as they are instead of resetting them
 * from their definitions.
 */
public class DOMSerializer
{
  /**
   * The module writes its own children, such as CONN, under this root element through
   * doPassivateAMState.
   */
  static final String ROOT_TAG = "AM";
  static final String CLIENT_TAG = "CLIENT";
  static final String TXN_TAG = "TXN";

  /** The root application module whose state is written and restored. */
  final ApplicationModuleImpl mAM;

  public DOMSerializer(ApplicationModuleImpl am)
  {
    mAM = am;
  }

  /**
   * The state of the module as a new document.
   *
   * @param clientData kept with the state and given back on activation; may be null
   */
  public XMLDocument passivateRootAMToDOM(byte[] clientData, int flags)
  {
    XMLDocument doc = new XMLDocument();
    passivateInto(doc, clientData, flags, true);
    return doc;
  }

  /**
   * Writes the state into an empty document.
   *
   * @param withTxn whether the transaction's entities are written too (unless flag 4 asks for
   *                the connection state only)
   */
  void passivateInto(XMLDocument doc, byte[] clientData, int flags, boolean withTxn)
  {
    XMLElement root = (XMLElement)doc.createElement(ROOT_TAG);
    doc.appendChild(root);

    // With no client data there is no CLIENT element, and activation then returns null.
    if (clientData != null)
    {
      XMLElement cd = (XMLElement)doc.createElement(CLIENT_TAG);
      cd.appendChild(doc.createTextNode(RepConversion.bArray2String(clientData)));
      root.appendChild(cd);
    }

    // Flag 4 writes the connection state only, so no TXN element is made.
    if (withTxn && (flags & 4) == 0)
    {
      DBTransactionImpl txn = getTxn();
      if (txn != null)
      {
        XMLElement txnNode = (XMLElement)doc.createElement(TXN_TAG);
        passivateTransaction(txn, doc, txnNode);
        // An empty TXN element is left out. Activation then finds no TXN element, so it only rolls
        // back.
        if (txnNode.getChildNodes().getLength() > 0)
        {
          root.appendChild(txnNode);
        }
      }
    }

    mAM.doPassivateAMState(doc, root, flags);
  }

  /**
   * Restores the module from a document that passivateRootAMToDOM wrote.  Unless only the
   * connection state is restored, the changes that the transaction has now are rolled back first,
   * and the changes of the entities in the document are then applied again, as changes not yet
   * posted.
   *
   * @return the client's data kept with the state, or null
   */
  public byte[] activateRootAMFromDOM(XMLDocument doc, int flags)
  {
    XMLElement root = (XMLElement)doc.getDocumentElement();

    if ((flags & 4) == 0)
    {
      NodeList nl = root.getChildrenByTagName(TXN_TAG);
      XMLElement txnNode = (nl.getLength() > 0) ? (XMLElement)nl.item(0) : null;
      DBTransactionImpl txn = getTxn();
      if (txn != null)
      {
        // This runs even when the document has no TXN element, so the transaction's current
        // changes are still rolled back.
        activateTransaction(txn, txnNode);
      }
      else if (txnNode != null)
      {
        // Entities were written but there is no connected transaction to apply them to. Without
        // entities, a module that is not connected goes on without error.
        throw new oracle.jbo.NotConnectedException();
      }
    }

    mAM.doActivateAMState(root, flags);

    NodeList nl = root.getChildrenByTagName(CLIENT_TAG);
    if (nl.getLength() > 0)
    {
      Node text = nl.item(0).getFirstChild();
      // A CLIENT element without a text node is read as empty text instead of failing on null.
      return RepConversion.convertHexStringToByte(text != null ? text.getNodeValue() : "");
    }
    return null;
  }

  /**
   * The connected transaction of the module, or null while it is not connected.
   */
  DBTransactionImpl getTxn()
  {
    DBTransaction txn = mAM.getDBTransaction();
    // A module that has not connected yet holds a NullDBTransactionImpl, so null is returned here.
    return (txn instanceof DBTransactionImpl) ? (DBTransactionImpl)txn : null;
  }

  /**
   * Writes the entities that take part in the transaction (new, changed or removed, posted or
   * not), in the order they joined it; each writes the entities it contains inside itself.
   */
  static void passivateTransaction(DBTransactionImpl txn, XMLDocument doc, XMLElement parent)
  {
    ArrayList listeners = txn.getTransactionListenersList();
    // The loop walks a copy of the list, so listeners added or removed while writing are not
    // visited.
    Object[] arr = listeners.toArray();
    for (int i = 0; i < arr.length; i++)
    {
      // Only entities are written; other transaction listeners are skipped.
      if (arr[i] instanceof EntityImpl)
      {
        Serializer.passivateEntity(doc, parent, (EntityImpl)arr[i], 0x10000000L);
      }
    }
  }

  /**
   * Rolls back what the transaction has changed and applies the entities written by
   * passivateTransaction (txnNode; null when there were none) to it.
   */
  static void activateTransaction(DBTransactionImpl txn, XMLElement txnNode)
  {
    // The rollback is done only when there are changes, so a clean transaction is left as it is.
    if (txn.isDirty())
    {
      txn.rollback();
    }
    if (txnNode == null)
    {
      return;
    }
    NodeList nl = txnNode.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
    {
      // Text nodes, such as whitespace between the EO elements, are skipped.
      if (nl.item(i) instanceof XMLElement)
      {
        Serializer.activateEntity((XMLElement)nl.item(i), txn, null, true);
      }
    }

    // The entities (and those they contain) keep the handles they had when passivated; the
    // handles the transaction gives out from now on must not meet them.
    int maxHandle = -1;
    // getElementsByTagName searches all descendants, so the handles of contained entities count
    // too.
    nl = txnNode.getElementsByTagName(Serializer.EO_TAG);
    for (int i = 0; i < nl.getLength(); i++)
    {
      String hdl = ((XMLElement)nl.item(i)).getAttribute("Hdl");
      // An EO element without Hdl gives an empty string and is not counted. A value that is not a
      // whole number makes parseInt throw.
      if (hdl.length() > 0)
      {
        maxHandle = Math.max(maxHandle, Integer.parseInt(hdl));
      }
    }
    if (maxHandle >= 0)
    {
      Integer next;
      // Handles are drawn and thrown away until one is at least maxHandle. For example, with Hdl
      // values 3 and 12, drawing goes on until a handle of 12 or more comes back. getNewHandle
      // must return an Integer here.
      do
      {
        next = (Integer)txn.getNewHandle();
      }
      while (next.intValue() < maxHandle);
    }
  }
}
