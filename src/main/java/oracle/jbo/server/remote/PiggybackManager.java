package oracle.jbo.server.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.WeakHashMap;

import oracle.jbo.JboException;
import oracle.jbo.RowSetIterator;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.PiggybackInput;
import oracle.jbo.server.ComponentObjectImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.jbo.server.ViewRowSetIteratorImpl;
import oracle.svcmsg.ServiceMessage;

/**
 * Collects what goes back to a client with the answer to its service message: the responses to
 * its requests and the events of the iterators it uses (rows fetched, changed, inserted and
 * deleted, navigation, range refreshes), each an entry tagged with the name of the request being
 * processed. The entries go into the outbound service message, or into a piggyback: a 4-byte
 * big-endian entry count, then the entries written with Java serialization.
 * <p>
 * The manager keeps, for each view row set iterator the client uses, the
 * {@link RuntimeViewRowSetIteratorInfo} that listens to the iterator's events and adds their
 * entries here.
 */
public class PiggybackManager {

  private final ObjectMarshallerImpl mMarshaller;

  /** The entries collected since the message started or they were last handed over. */
  private final ArrayList mEntries = new ArrayList();

  /** ViewRowSetIteratorImpl -> RuntimeViewRowSetIteratorInfo. */
  private final IdentityHashMap mIterators = new IdentityHashMap();

  /** ComponentObjectImpl -> RuntimeComponentObjectInfo; a removed component is let go. */
  private final WeakHashMap mComponents = new WeakHashMap();

  /** The service message being processed. */
  private ServiceMessage mInMessage;

  /** The answer being built. */
  private JboServiceMessage mOutMessage;

  /**
   * Kept as given; it is turned into a string only when a name is asked for.
   */
  private Object mSvcMsgName;
  private String mRequestName;
  /**
   * Cleared by refreshDataModel once used, and on cleanup, so a refresh is done only once.
   */
  private boolean mDataModelRefresh;

  public PiggybackManager(ObjectMarshallerImpl marshaller) {
    mMarshaller = marshaller;
  }

  /**
   * @return the marshaller that gives the client's ids to the objects of the entries.
   */
  public ObjectMarshallerImpl getMarshaller() {
    return mMarshaller;
  }

  //
  // Names
  //

  /**
   * @return the name of the request being processed; before the first request, the name of the
   *         service message.
   */
  public String getRequestName() {
    if (mRequestName != null) {
      return mRequestName;
    }
    return (mSvcMsgName == null) ? null : mSvcMsgName.toString();
  }

  public void setRequestName(Object name) {
    mRequestName = (name == null) ? null : name.toString();
  }

  /**
   * Sets the name of the service message whose requests are processed next.
   */
  public void setSvcMsgName(Object name) {
    mSvcMsgName = name;
    // A new message drops the request name, so getRequestName falls back to the message name.
    mRequestName = null;
  }

  //
  // Entries
  //

  /**
   * Adds an entry (a response, an event, a data row or an exception) to the answer.
   */
  public void addEntry(Object entry) {
    // Null entries are ignored.
    if (entry != null) {
      mEntries.add(entry);
    }
  }

  /**
   * Sets whether the client is to refresh its data model: when the answer is made, every iterator
   * whose row set was executed sends its range again.
   */
  public void setDataModelRefresh(boolean refresh) {
    mDataModelRefresh = refresh;
  }

  //
  // Iterators and components
  //

  /**
   * @param rsi a view row set iterator, or a view row set or view object (for its default
   *            iterator).
   * @return the iterator's info, made (and listening to the iterator) the first time; null for
   *         another kind of iterator.
   */
  public RuntimeViewRowSetIteratorInfo addRowSetIterator(RowSetIterator rsi) {
    ViewRowSetIteratorImpl impl = getViewIterator(rsi);
    if (impl == null) {
      return null;
    }
    // Iterators are looked up by identity. Each tracked iterator gets exactly one info, so its
    // listener is added only once.
    RuntimeViewRowSetIteratorInfo info = (RuntimeViewRowSetIteratorInfo)mIterators.get(impl);
    if (info == null) {
      info = mMarshaller.createRowSetListener(this, impl);
      mIterators.put(impl, info);
    }
    return info;
  }

  /**
   * Stops tracking the iterator: its info no longer listens to it.
   */
  public void removeRowSetIterator(RowSetIterator rsi) {
    ViewRowSetIteratorImpl impl = getViewIterator(rsi);
    if (impl == null) {
      return;
    }
    // Only a tracked iterator has an info to close.
    RuntimeViewRowSetIteratorInfo info = (RuntimeViewRowSetIteratorInfo)mIterators.remove(impl);
    if (info != null) {
      info.close();
    }
  }

  /**
   * @return the iterator's info, or null when the iterator is not tracked.
   */
  public RuntimeViewRowSetIteratorInfo getIteratorInfo(RowSetIterator rsi) {
    ViewRowSetIteratorImpl impl = getViewIterator(rsi);
    return (impl == null) ? null : (RuntimeViewRowSetIteratorInfo)mIterators.get(impl);
  }

  /**
   * @return the infos (RuntimeViewRowSetIteratorInfo) of the tracked iterators.
   */
  public Collection getIterators() {
    // A copy, so the caller may add or remove iterators while going through it.
    return new ArrayList(mIterators.values());
  }

  private static ViewRowSetIteratorImpl getViewIterator(RowSetIterator rsi) {
    if (rsi instanceof ViewRowSetIteratorImpl || rsi instanceof ViewRowSetImpl ||
        rsi instanceof ViewObjectImpl) {
      // A view row set or view object stands for its default iterator.
      return ViewObjectImpl.getImplObject(rsi);
    }
    return null;
  }

  /**
   * @return the component's info, made the first time.
   */
  public RuntimeComponentObjectInfo addComponentObject(ComponentObjectImpl co) {
    // Unlike iterators, components are looked up by equals, and their info goes away once the
    // component is no longer strongly reachable.
    RuntimeComponentObjectInfo info = (RuntimeComponentObjectInfo)mComponents.get(co);
    if (info == null) {
      info = new RuntimeComponentObjectInfo();
      mComponents.put(co, info);
    }
    return info;
  }

  //
  // Service messages
  //

  /**
   * Starts a service message: the marshaller is readied for it, the entries and names of the
   * message before are dropped, and an answer of the same name and sync mode is begun.
   */
  public void prepareForServiceMessage(AbstractRemoteApplicationModuleImpl am, ServiceMessage msg) {
    mMarshaller.prepareForServiceMessage(am, msg);
    mInMessage = msg;
    // Entries left from an earlier message are not sent with this one.
    mEntries.clear();
    mSvcMsgName = msg.getName();
    mRequestName = null;
    // A JboServiceMessage carries its own sync mode; any other message takes the marshaller's.
    int syncMode = (msg instanceof JboServiceMessage) ? ((JboServiceMessage)msg).getSyncMode()
                                                      : mMarshaller.getSyncMode();
    mOutMessage = new JboServiceMessage(msg.getName(), syncMode);
  }

  /**
   * @return true when the service message being processed was made in this JVM: its requests were
   *         never serialized.
   */
  public boolean isLocal() {
    // A message that is not a JboServiceMessage always counts as local.
    return !(mInMessage instanceof JboServiceMessage) ||
           ((JboServiceMessage)mInMessage).getSerRequests() == null;
  }

  /**
   * @return the answer being built (a JboServiceMessage), begun here when no message was started.
   */
  public ServiceMessage getServiceMessage() {
    if (mOutMessage == null) {
      mOutMessage = new JboServiceMessage(mSvcMsgName, mMarshaller.getSyncMode());
    }
    return mOutMessage;
  }

  /**
   * Moves the entries collected into the answer.
   *
   * @param am the module answering; an answer that was not begun takes its marshaller's sync mode.
   * @return the answer.
   */
  public ServiceMessage marshalServiceMessage(AbstractRemoteApplicationModuleImpl am) {
    if (mOutMessage == null) {
      mOutMessage = new JboServiceMessage(mSvcMsgName, am.getMarshaller().getSyncMode());
    }
    return marshalServiceMessage(mOutMessage, am);
  }

  /**
   * Moves the entries collected into the given message, after them the answer's own responses
   * (method results) when the message is another one.
   *
   * @param am the module answering.
   * @return the message.
   */
  public ServiceMessage marshalServiceMessage(JboServiceMessage msg, AbstractRemoteApplicationModuleImpl am) {
    // The refresh runs first so that the range entries it adds are moved too. Handles come before
    // the entries so the client knows the objects before the entries refer to them by id.
    refreshDataModel();
    addHandles(msg.getResponses());
    msg.getResponses().addAll(mEntries);
    // Cleared after moving so that a second call does not send the same entries again.
    mEntries.clear();
    // The answer's own responses follow the entries and are then cleared, so they go out only
    // once. Its sync request is used only when msg has none.
    if (mOutMessage != null && mOutMessage != msg) {
      msg.getResponses().addAll(mOutMessage.getResponses());
      mOutMessage.getResponses().clear();
      if (msg.getSyncROTReq() == null) {
        msg.setSyncROTReq(mOutMessage.getSyncROTReq());
      }
    }
    return msg;
  }

  /**
   * @param finish true when the entries are handed over: they are dropped, and the message of the
   *               module's marshaller ends.
   * @param am     the module answering.
   * @return the entries collected, in the piggyback form.
   */
  public byte[] getPiggyback(boolean finish, AbstractRemoteApplicationModuleImpl am) {
    refreshDataModel();
    ArrayList entries = new ArrayList();
    // Same order as marshalServiceMessage: refresh, handles, then entries.
    addHandles(entries);
    entries.addAll(mEntries);
    byte[] bytes = PiggybackInput.writeEntries(entries);
    // Without finish the entries stay and are sent again with the next piggyback.
    if (finish) {
      mEntries.clear();
      am.getMarshaller().finishedPiggybacking();
    }
    return bytes;
  }

  /**
   * Adds the full handles of the objects the marshaller described in this message, which the
   * entries refer to by id only, ahead of the entries; each handle is added once.
   */
  private void addHandles(List responses) {
    ArrayList handles = mMarshaller.getMarshalledInThisMsgLst();
    for (int i = 0; i < handles.size(); i++) {
      // Matched by equals, with a linear search, so each handle is added once.
      if (!responses.contains(handles.get(i))) {
        responses.add(handles.get(i));
      }
    }
  }

  /**
   * Ends the message: the entries not handed over and the request name are dropped, and the
   * marshaller forgets what it sent in it.
   *
   * @param keepServiceMessage whether the answer stays the one {@link #getServiceMessage} gives;
   *                           otherwise the next one is begun afresh.
   */
  public void finishServiceMessage(boolean keepServiceMessage) {
    mEntries.clear();
    mRequestName = null;
    mMarshaller.finishedPiggybacking();
    if (!keepServiceMessage) {
      // The next getServiceMessage or marshalServiceMessage begins a new answer.
      mOutMessage = null;
    }
  }

  /**
   * Drops the answer begun for a message whose processing failed with the exception, which the
   * caller passes on.
   */
  public void cleanUpServiceMessage(JboException ex) {
    if (Diagnostic.isOn()) {
      Diagnostic.println("PiggybackManager: dropping " + mEntries.size() + " entries after " + ex);
    }
    finishServiceMessage(false);
    // Cleared after finishing so a pending refresh is not carried into the next message.
    mDataModelRefresh = false;
  }

  /**
   * Forgets the message: entries, names, and the messages in and out.
   */
  public void clearServiceMessage() {
    finishServiceMessage(false);
    mInMessage = null;
    mSvcMsgName = null;
    mDataModelRefresh = false;
  }

  /**
   * When the client is to refresh its data model, every tracked iterator whose row set was
   * executed adds its range again.
   */
  private void refreshDataModel() {
    if (!mDataModelRefresh) {
      return;
    }
    // Cleared before the loop, so the refresh runs once even if refreshing adds entries or calls
    // back in here.
    mDataModelRefresh = false;
    // A copy, so the loop does not depend on the tracked iterators staying unchanged while they
    // refresh.
    ArrayList infos = new ArrayList(mIterators.values());
    for (int i = 0; i < infos.size(); i++) {
      RuntimeViewRowSetIteratorInfo info = (RuntimeViewRowSetIteratorInfo)infos.get(i);
      info.setRefreshCache(true);
      info.refreshIfExecuted();
    }
  }

}
