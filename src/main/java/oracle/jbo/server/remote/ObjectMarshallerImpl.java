/*
 * Gives server-side business components integer ids and builds the response entries that describe
 * them to a remote client. It also turns incoming request parameters back into those components.
 * The components are application modules, view objects, row sets, iterators, rows, view links,
 * view definitions and component objects. Two maps link ids and objects, and a third caches one
 * ResponseRef per object. marshal sends each object by type to a marshalXxx method. Each of those
 * methods either returns a clone of the cached ref, or registers an id, marshals the objects it
 * points to, and records a full handle in the per-message list before filling in its values.
 * prepareForServiceMessage must run before each message. syncROT rebuilds the maps from the
 * client's running-object table only while the id map is empty.
 */
package oracle.jbo.server.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oracle.jbo.ApplicationModule;
import oracle.jbo.ComponentObject;
import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.Variable;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.AttributeDefValue;
import oracle.jbo.common.DataCollector;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.Marshallable;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.ROTEntry;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.SvcMsgResponseEvent;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.SvcMsgResponseFullRef;
import oracle.jbo.common.SvcMsgResponseRef;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.ViewCriteriaMarshaller;
import oracle.jbo.common.ws.WSApplicationModuleImpl;
import oracle.jbo.common.ws.WSObject;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ComponentObjectImpl;
import oracle.jbo.server.ViewDefImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.jbo.server.ViewRowSetIteratorImpl;
import oracle.svcmsg.Response;
import oracle.svcmsg.ResponseRef;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

/**
 * One instance keeps its id maps across messages until resetMarshaller or a sync replaces them;
 * only the per-message handle list is cleared for each message.
 */
public class ObjectMarshallerImpl implements ObjectMarshaller {

  /**
   * Static, so every instance in the JVM draws from this one counter. addObject uses it when no id
   * is given, and syncROT raises it above every id the client already holds.
   */
  private static int mObjIdCtr = 0;

  /**
   * Called only from the constructor. resetMarshaller later replaces just the three maps and keeps
   * the per-message list and the listener.
   */
  private void init() {
    mIdToObject = new HashMap(10);
    mObjectToId = new HashMap(10);
    mMarshalInfo = new HashMap(10);
    mMarshalledInThisMsgLst = new ArrayList(4);
    mAMWrapper = null;
    mSyncMode = 0;
    mRowSetMgmtListener = new ObjectMarshallerRowSetMgmtListener();
    mSyncROTOccurred = false;
  }

  /**
   * isCustomMarshalled tests these with isAssignableFrom, so any implementation or subtype of
   * either interface counts.
   */
  private static Class[] sCustomMarshalledTypes =
  new Class[] { RowSetIterator.class, Row.class };

  public ObjectMarshallerImpl() {
    init();
    // The root module's ref always carries Integer.MAX_VALUE. This matches addObject, which
    // returns that id for the root, and getObject, which maps it back to the root module;
    // checkMarshalInfo hands out clones of this one instance.
    mRootAMMarshalInfo =
        new SvcMsgResponseRef(4320, "marshal",
                              Integer.MAX_VALUE);
  }

  /**
   * The constructor does not call this factory; the manager that every method here uses is the one
   * passed to setSvcMsgManager.
   */
  protected PiggybackManager createPiggybackManager() {
    return (new PiggybackManager(this));
  }

  void setAMWrapper(AbstractRemoteApplicationModuleImpl amWrapper) {
    mAMWrapper = amWrapper;
  }

  AbstractRemoteApplicationModuleImpl getAMWrapper() {
    return mAMWrapper;
  }

  public void setSvcMsgManager(PiggybackManager piggybacManager) {
    mPiggybackManager = piggybacManager;
  }

  public PiggybackManager getSvcMsgManager() {
    return mPiggybackManager;
  }

  /**
   * Queues an exception entry under the current request name, tied to the client-side object id so
   * the entry can be matched to the object that failed.
   */
  public void addException(Exception e, int remoteObjId) {
    SvcMsgResponseException exEntry =
      new SvcMsgResponseException(this.getSvcMsgManager().getRequestName(), 
                                  e, remoteObjId, false);
    this.getSvcMsgManager().addEntry(exEntry);
  }

  /**
   * Ensures every name slot in the object arrays below holds a String rather than null.
   */
  String marshalString(String str) {
    if (str == null)
      return new String("");
    return str;
  }

  /**
   * Follows the pattern every marshal method uses: null input gives a 4322 ref with id -1, a
   * cached object gives a clone of its ref, and only an unseen object is fully described.
   */
  protected ResponseValues marshalViewLink(ViewLink vl) {

    if (vl == null) {
        return (new SvcMsgResponseRef(4322, 
                                      getSvcMsgManager().getRequestName(), 
                                      -1));
    }

    ResponseRef respRef = (ResponseRef) checkMarshalInfo(vl, -1);
    if (respRef != null)
      return respRef;

    // addObject also stores the marshal info, so if marshalling the source or destination comes
    // back to this link, it finds the link already known and does not recurse forever.
    int id = addObject(vl);

    // get handle for source and destination
    ResponseRef srcHdl =
      (ResponseRef)marshalViewObject((ViewObjectImpl)vl.getSource());
    ResponseRef destHdl =
      (ResponseRef)marshalViewObject((ViewObjectImpl)vl.getDestination());

    // marshal view link
    ResponseValues vlHdl =
      new SvcMsgResponseFullRef(4326, 
                                getSvcMsgManager().getRequestName());

    vlHdl.setIntValues(new int[]{ id});

    // The handle goes into the per-message list before its object values are set. The list holds
    // this same handle, so values assigned afterwards still reach the message. The caller gets a
    // clone of the short cached ref, not the full handle.
    ResponseRef retVal = (ResponseRef) addMarshalledInThisMsg(vl, vlHdl);
    vlHdl.setObjectValues(new Object[] { srcHdl, destHdl,
                                         marshalString(vl.getName()),
                                         marshalString(vl.getFullName()),
                                         marshalString(vl.getDefName()),
                                         marshalString(vl.getDefFullName())
    });
    return retVal;
  }

  /**
   * Passing -1 lets addObject draw a fresh id from the shared counter; view definitions are never
   * restored under a client id.
   */
  protected ResponseValues marshalViewDef(ViewDefImpl viewDef) {

    if (viewDef == null) {
        return (new SvcMsgResponseRef(4322, 
                                      getSvcMsgManager().getRequestName(), 
                                      -1));
    }

    ResponseRef respRef = (ResponseRef) checkMarshalInfo(viewDef, -1);
    if (respRef != null)
      return respRef;

    int id = addObject(-1, viewDef);
    ResponseValues viewDefHdl =
      new SvcMsgResponseFullRef(4333,
                                getSvcMsgManager().getRequestName());
    viewDefHdl.setIntValues(new int[]{ id});

    ResponseRef retVal = (ResponseRef) addMarshalledInThisMsg(viewDef,
                                                              viewDefHdl);

    AttributeDefValue[] attrDefInfo =
       ApplicationModuleImpl.getAttributeDefs(viewDef);
    // The first slot is always null for a view definition, and attrDefInfo comes from the static
    // helper above.
    viewDefHdl.setObjectValues(new Object[] { null,
                                              marshalString(viewDef.getName()),
                                              marshalString(viewDef.getFullName()),
                                              attrDefInfo
    });
    return retVal;

  }

  protected ResponseValues marshalViewObject(ViewObjectImpl vo) {
    return marshalViewObjectInternal(vo, true, -1);
  }

  /**
   * inclChild decides whether the default row set goes along. objId is non-negative only when
   * syncROT restores an object under the id the client already uses.
   */
  private ResponseValues marshalViewObjectInternal(ViewObjectImpl vo,
                                                   boolean inclChild,
                                                   int objId) {

    if (vo == null) {
        return (new SvcMsgResponseRef(4322, 
                                      getSvcMsgManager().getRequestName(), 
                                      -1));
    }

    ResponseRef respRef = null;
    respRef = (ResponseRef) checkMarshalInfo(vo, objId);
    if (respRef != null)
      return respRef;

    int id = addObject(objId, vo);

    // get handle for the owning app module
    ResponseRef amHdl = null;
    ApplicationModuleImpl voOwner =
      (ApplicationModuleImpl)vo.getApplicationModule();
    // The owning module is marshalled only when it is not the module this wrapper adapts; for the
    // adapted module the first object slot stays null.
    if (voOwner != getAMWrapper().getAdaptee()) {
      amHdl = (ResponseRef) marshalApplicationModuleInternal(voOwner, -1);
    }

    // marshal view object
    ResponseValues voHdl =
      new SvcMsgResponseFullRef(4325, 
                                this.getSvcMsgManager().getRequestName());
    voHdl.setIntValues(new int[]{id});

    ResponseRef retVal = (ResponseRef) addMarshalledInThisMsg(vo, voHdl);

    // send default row set of view object
    if (inclChild && (vo.hasDefaultRowSet() || isInWorkingSet())) {
      marshalRowSetInternal(vo.getDefaultRowSet(), false, true, -1);
    }

    voHdl.setLongValues(new long[]{vo.getSignature()});
    voHdl.setBooleanValues(new boolean[]{vo.isReadOnly(), 
                                         vo.isInternal(),
                                         vo.isNameGenerated()});

    Object attrDefInfo = null;
    Object viewCriteria = null;
    Variable[] vars = null;
    Object[] varVals = null;
    // The object values are set in the finally block, so even if reading attribute definitions,
    // criteria or variables throws, the handle already in the per-message list gets its values
    // before the exception propagates.
    try {
      if (isInWorkingSet()) {
        attrDefInfo = AbstractRemoteApplicationModuleImpl.getVOAttributeDefInfo(vo);
        viewCriteria = ViewCriteriaMarshaller.toSvcMsgResp(vo.getViewCriteria(), null);
        if (vo.hasVariables()) {
          vars = vo.ensureVariableManager().getVariables();
          varVals = vo.ensureVariableManager().getVariableValuesRaw(vars, false);
        }
      }
    } finally {

      // In working-set mode an attribute-def lookup that produced nothing is sent as a two-element
      // array of nulls; outside working-set mode the slot stays null.
      if ((isInWorkingSet() && attrDefInfo == null)) {
        attrDefInfo = new Object[]{ null, null};
      }

      // Marshal view object data
      String msgName = null;

      if (vo.getMessageBundleClass() != null) {
        msgName = vo.getMessageBundleClass().getName();
      }

      // The slot positions in this array are fixed, so inserting or reordering an entry shifts
      // every later slot for whatever reads it.
      voHdl.setObjectValues(new Object[] { amHdl,
                                           marshalString(vo.getName()),
                                           marshalString(vo.getFullName()),
                                           marshalString(vo.getDefName()),
                                           marshalString(vo.getDefFullName()),
                                           vo.getSubstitutedDefNames(),
                                           marshalString(msgName),
                                           marshalString(vo.getProxyClassName()),        
                                           marshalString(vo.getRowProxyClassName()),
                                           vo.getProxyInterfaceName(),
                                           attrDefInfo,
                                           viewCriteria,
                                           vars,
                                           varVals,
                                           vo.marshalListBindingDefs()});
    }

    return retVal;
  }

  protected ResponseValues marshalComponentObject(ComponentObjectImpl co) {
    return marshalComponentObjectInternal(co, -1);
  }

  /**
   * Component objects flagged for the piggyback manager are registered there first. The returned
   * info object gets the marshaller id once addObject has assigned it, whether the id is new or
   * already known.
   */
  protected ResponseValues marshalComponentObjectInternal(ComponentObjectImpl co,
                                                          int objId) {
    RuntimeComponentObjectInfo rci = null;
    if (co != null && co.isRegWithPiggyMan()) {
      rci = getSvcMsgManager().addComponentObject(co);
    }

    if (co == null) {
        return (new SvcMsgResponseRef(4322, 
                                      getSvcMsgManager().getRequestName(), 
                                      -1));
    }

    ResponseRef respRef = (ResponseRef) checkMarshalInfo(co, objId);
    if (respRef != null)
      return respRef;

    int id = addObject(objId, co);
    if (rci != null) {
      rci.setCompId(id);
    }

    marshalString(co.getName());
    marshalString(co.getFullName());
    co.getProxyClassName();

    // Marshal component object
    ResponseValues coHdl =
      new SvcMsgResponseFullRef(4327,
                                this.getSvcMsgManager().getRequestName());
    coHdl.setIntValues(new int[]{id});

    ResponseRef retVal = (ResponseRef) addMarshalledInThisMsg(co, coHdl);

    coHdl.setObjectValues(new Object[] { marshalString(co.getName()),
                                         marshalString(co.getFullName()),
                                         marshalString(co.getDefName()),
                                         marshalString(co.getDefFullName()),
                                         marshalString(co.getProxyClassName())
    });
    return retVal;
  }

  protected ResponseValues marshalRowSet(RowSet rowset) {
    return marshalRowSetInternal(rowset, true, true, -1);
  }

  /**
   * A view object passed as a row set is swapped for its default row set, so view objects and
   * their default row sets share one id. A null default row set gives the 4322 ref.
   */
  private ResponseValues marshalRowSetInternal(RowSet rowset,
                                               boolean inclParent,
                                               boolean inclChild,
                                               int objId) {
    ViewRowSetImpl vrs;
    if (rowset instanceof ViewObjectImpl) {
      vrs = (ViewRowSetImpl)((ViewObjectImpl)rowset).getDefaultRowSet();
    } else {
      vrs = (ViewRowSetImpl)rowset;
    }
    if (vrs == null) {
        return (new SvcMsgResponseRef(4322, 
                                      getSvcMsgManager().getRequestName(), 
                                      -1));
    }

    ResponseRef respRef = (ResponseRef) checkMarshalInfo(vrs, objId);
    if (respRef != null)
      return respRef;

    // The listener is attached only on the first full marshal, because cached row sets return
    // above. Closing an iterator then removes its entry from the maps through iteratorClosed.
    vrs.addRowSetManagementListener(mRowSetMgmtListener);

    int id = addObject(objId, vrs);

    ResponseRef voHdl = null;
    // The view object is marshalled with inclChild false, so it does not turn around and marshal
    // this row set's default iterator a second time.
    voHdl = (ResponseRef)marshalViewObjectInternal((ViewObjectImpl)vrs.getViewObject(),
                                                   false, -1);

    // marshal RowSet
    ResponseValues rsHdl =
      new SvcMsgResponseFullRef(4324, 
                                getSvcMsgManager().getRequestName());
    // The int slots are the row-set id followed by the view-link mode.
    rsHdl.setIntValues(new int[]{id, vrs.getViewLinkMode()});

    ResponseRef retVal = (ResponseRef) addMarshalledInThisMsg(vrs, rsHdl);

    // The default iterator is included only when it already exists or the message is in
    // working-set mode, and its reInit flag is false.
    if (inclChild && (vrs.hasDefaultRowSetIterator() || isInWorkingSet())) {
      marshalRowSetIteratorInternal(vrs.getDefaultRowSetIterator(),
                                    false, -1, false);
    }

    Variable[] vars = null;
    Object[] varVals = null;
    if (isInWorkingSet() && vrs.hasVariables()) {
      vars = vrs.ensureVariableManager().getVariables(); 
      varVals = vrs.ensureVariableManager().getVariableValuesRaw(vars, false);
    }
    rsHdl.setBooleanValues(new boolean[]{vrs.isDefaultRS(), 
                                         vrs.isExecuted(),
                                         vrs.isNameGenerated(),
                                         vrs.isForwardOnly(),
                                         vrs.isAssociationConsistent()    
    });

    // marshal RowSet data
    rsHdl.setObjectValues(new Object[] { voHdl,
                                         marshalString(vrs.getName()),
                                         vars,
                                         varVals
    });
    return retVal;
  }

    public RuntimeViewRowSetIteratorInfo createRowSetListener(PiggybackManager pm,
                                                              RowSetIterator rv) {
        return new RuntimeViewRowSetIteratorInfo(pm, rv);
    }

    protected ResponseValues marshalRowSetIterator(RowSetIterator rsi) {
        return marshalRowSetIteratorInternal(rsi, true, -1, false);
    }
  
    /**
     * Iterators are keyed in the maps by the RuntimeViewRowSetIteratorInfo the piggyback manager
     * returns, not by the iterator itself, and the info is told its id. reInit is true only on the
     * syncROT path.
     */
    private ResponseValues marshalRowSetIteratorInternal(RowSetIterator rsi,
                                                         boolean inclParent,
                                                         int objId,
                                                         boolean reInit) {  
    if (rsi == null) {
        return (new SvcMsgResponseRef(4322, 
                                      getSvcMsgManager().getRequestName(), 
                                      -1));
    }
    RuntimeViewRowSetIteratorInfo rvi =
      getSvcMsgManager().addRowSetIterator(rsi);
    // When the manager yields no info object, the result is the same 4322 ref used for null input.
    if (rvi == null) {
        return (new SvcMsgResponseRef(4322, 
                                      getSvcMsgManager().getRequestName(), 
                                      -1));
    }

    ResponseRef respRef = (ResponseRef) checkMarshalInfo(rvi, objId);
    if (respRef != null)
      return respRef;

    int id = addObject(objId, rvi);
    rvi.setIteratorId(id);
    ViewRowSetIteratorImpl vrsi =
      (ViewRowSetIteratorImpl)rvi.getRowSetIterator();

    // get handle for the iterator's row set
    ResponseRef rsHdl = null;
    ViewRowSetImpl vrs = vrsi.getRowSetImpl();
    Variable[] vars = null;
    Object[] varVals = null;
    // In working-set mode, an unexecuted row set whose iterator still has a current row is
    // re-executed and the range is rebuilt around that row. For example, index 7 sets the range
    // start to 7 and the current row to range index 0, so row 7 stays current and heads the range.
    if (isInWorkingSet()) { // position or repopulate the range if necessary
      if (!vrs.isExecuted()) {
        int currentRowIndex = vrsi.getCurrentRowIndex();
        if (currentRowIndex >= 0) {
          vrs.execute(false, true);
          vrsi.setRangeStart(currentRowIndex);
          vrsi.setCurrentRowAtRangeIndex(0);
        }
      }
      if (vrsi.hasVariables()) {
        vars = vrsi.ensureVariableManager().getVariables(); 
        varVals = vrsi.ensureVariableManager().getVariableValuesRaw(vars, false);
      }
    }
    // The row set is marshalled with inclChild false so it does not marshal its default iterator
    // again; if this iterator is that default, it is already cached by now anyway.
    rsHdl = (ResponseRef)marshalRowSetInternal(vrsi.getRowSetImpl(), true, false,
                                               -1);

    // marshal RowSetIterator
    ResponseValues rsiHdl =
      new SvcMsgResponseFullRef(4323, 
                                getSvcMsgManager().getRequestName());
    // send rangeStart, rangeSize and currentRowSlot in addition to iterator's current row index
    int rangeStart = vrsi.getRangeStart();
    int rangeSize = vrsi.getRangeSize();
    int currentRowSlot = vrsi.getCurrentRowSlot();
    boolean isRangeAtBottom = false ;
    boolean isRangeAtTop = true; // defaults used when the range start is negative
    // The range-edge queries are made only for a non-negative range start; otherwise the defaults
    // of not-at-bottom and at-top are sent.
    if (vrsi.getRangeStart() >= 0){
        isRangeAtBottom = vrsi.isRangeAtBottom();
        isRangeAtTop = vrsi.isRangeAtTop();        
    }
    int currentRowIndex = vrsi.getCurrentRowIndex();
    rsiHdl.setIntValues(new int[]{id, rangeStart,
                                  rangeSize,
                                  currentRowIndex,
                                  currentRowSlot });

    ResponseRef retVal = (ResponseRef) addMarshalledInThisMsg(rvi, rsiHdl);

    // Each non-null row in the range becomes a row entry built with kind 5, this iterator's id and
    // its slot j. Null rows leave a null at the same index, so positions match the range slots.
    Row[] rowsInRange = vrsi.getAllRowsInRangeInternal(false);
    Object[] dataRows = new Object[rowsInRange.length];
    Object[] rowFilterValues = RuntimeViewRowSetIteratorInfo.getRowFilterValues(vrs);

    for (int j = 0; j < rowsInRange.length; ++j) {
      ViewRowImpl viewRow = (ViewRowImpl)rowsInRange[j];
      if (viewRow != null) {
      Object rowID = viewRow.getHandle();
      int newRowState = viewRow.getNewRowState();
      dataRows[j] =
          RuntimeViewRowSetIteratorInfo.sMakeSvcMsgRow(this, 5, id,
                                                       j,               
                                                       viewRow,
                                                       rowID,
                                                       (byte)newRowState,
                                                       (int[])null);
    }
    }

    // if the range is empty it is both at bottom and top:
    if (rowsInRange.length == 0){
        isRangeAtBottom = true; 
    }
    // The boolean slots in order are reInit, default-iterator flag, generated-name flag, at-bottom
    // and at-top. An empty range forces at-bottom to true and leaves at-top as computed above.
    rsiHdl.setBooleanValues(new boolean[]{reInit, 
                                          vrsi.isDefaultRSI(), 
                                          vrsi.isNameGenerated(),
                                          isRangeAtBottom,
                                          isRangeAtTop});

    // marshal RowSetIterator's data
    rsiHdl.setObjectValues(new Object[] { rsHdl,
                                          marshalString(rsi.getName()),
                                          rowFilterValues,
                                          dataRows,
                                          vars,
                                          varVals
    });

    return retVal;
  }

  /**
   * The result is a value entry rather than a ref. It carries the id of the iterator ref for the
   * row's row set, the row handle (which must be an Integer), the new-row state and the
   * view-definition check result. Rows with no row set give a 4322 value entry.
   */
  ResponseValues marshalRow(ViewRowImpl row) {
    ResponseValues retVal;
    if (row == null) {
      retVal = new SvcMsgResponseValues(4322,
                                        getSvcMsgManager().getRequestName());
      return retVal;
    }
  
    AccessKey accessKey = new AccessKey();
    ViewRowSetImpl rowset = row.findRowSetForRow(accessKey);
    if (rowset != null) {
        retVal = new SvcMsgResponseValues(4329,
                                          getSvcMsgManager().getRequestName());
        ResponseRef rsiHdl =
          (ResponseRef)marshalRowSetIterator(rowset.getDefaultRowSetIterator());
        // The iterator ref is queued explicitly, so the client receives it next to the row entry.
        getSvcMsgManager().addEntry(rsiHdl);
        retVal.setIntValues(new int[]{rsiHdl.getRefId(),
                                      ((Integer)row.getHandle()).intValue(),
                                      row.getNewRowState(),
                                      RuntimeViewRowSetIteratorInfo.checkViewDefForRow(this,
                                                                                 row)
        });
    } else {
        retVal = new SvcMsgResponseValues(4322,
                                          getSvcMsgManager().getRequestName());
    }
    return retVal;
  }

  protected ResponseRef marshalApplicationModule(ApplicationModuleImpl appmodule) {
    return marshalApplicationModuleInternal(appmodule, -1);
  }

  /**
   * A hook that subclasses can override. Whatever it returns is the handle stored in the
   * per-message list and then used to create the cached ref.
   */
  protected ResponseValues adjustMarshalApplicationModule(ApplicationModuleImpl appmodule,
                                                    ResponseValues amHdl) {
    return amHdl;
  }

  /**
   * The root module never gets past checkMarshalInfo, which returns the root ref clone. Unlike the
   * other marshal methods, this one fills all values before recording the handle, so the adjust
   * hook sees a complete handle.
   */
  protected ResponseRef marshalApplicationModuleInternal(ApplicationModuleImpl appmodule,
                                                         int objId) {
    if (appmodule == null) {
        return (new SvcMsgResponseRef(4322, 
                                      getSvcMsgManager().getRequestName(), 
                                      -1));
    }

    ResponseRef respRef = (ResponseRef) checkMarshalInfo(appmodule, objId);
    if (respRef != null)
      return respRef;

    int id = addObject(objId, appmodule);

    // get handle for the parent app module
    ResponseRef parHdl = null;
    ApplicationModuleImpl parent =
      (ApplicationModuleImpl) appmodule.getParent();
    // Parents are marshalled recursively up the chain, stopping at a null parent or at the module
    // this wrapper adapts.
    if (parent != null && parent != getAMWrapper().getAdaptee()) {
      parHdl = (ResponseRef)marshalApplicationModuleInternal(parent, -1);
    }

    // marshal Application Module
    ResponseValues amHdl =
      new SvcMsgResponseFullRef(4328,
                                getSvcMsgManager().getRequestName());
    amHdl.setIntValues(new int[]{id});

    // marshal app module data
    amHdl.setObjectValues(new Object[] { parHdl,
                                         appmodule.getName(),
                                         appmodule.getFullName(),
                                         appmodule.getDefName(),
                                         appmodule.getDefFullName(),
                                         appmodule.getClientProxyClassName(),
                                         appmodule.getClientProxyInterfaceName()
    });

    amHdl = adjustMarshalApplicationModule(appmodule, amHdl);
    ResponseRef retVal = (ResponseRef) addMarshalledInThisMsg(appmodule, amHdl);

    return (ResponseRef) retVal;
  }

  /**
   * Branches are tested in order: ViewLink comes before ViewObjectImpl, and ViewObjectImpl before
   * ViewRowSetImpl, so an object matching several types takes the earlier branch. Unrecognised
   * objects are returned unchanged.
   */
  public Object marshal(Object obj) {

    if (obj == null) return null;

    if (obj.getClass().isPrimitive()) return obj;

    if (obj instanceof ApplicationModuleImpl) {
      return marshalApplicationModule((ApplicationModuleImpl)obj);
    }

    if (obj instanceof ViewLink) {
      return marshalViewLink((ViewLink)obj);
    }
    if (obj instanceof ViewObjectImpl) {
      return marshalViewObject((ViewObjectImpl)obj);
    }
    if (obj instanceof ViewRowSetImpl) {
      return marshalRowSet((ViewRowSetImpl)obj);
    }
    if (obj instanceof ViewRowSetIteratorImpl) {
      return marshalRowSetIterator((ViewRowSetIteratorImpl)obj);
    }
    if (obj instanceof ViewRowImpl) {
      return marshalRow((ViewRowImpl)obj);
    }
    if (obj instanceof ComponentObjectImpl) {
      return marshalComponentObject((ComponentObjectImpl)obj);
    }
    // An iterator info object is unwrapped to its iterator; the iterator path then maps it back to
    // the same info through the piggyback manager.
    if (obj instanceof RuntimeViewRowSetIteratorInfo) {
      obj =
          ((RuntimeViewRowSetIteratorInfo)obj).getRowSetIterator();
      return marshalRowSetIterator((ViewRowSetIteratorImpl)obj);
    }
    return obj;
  }

  boolean hasSyncROTOccurred() {
    return mSyncROTOccurred;
  }

  /**
   * Runs only on an empty id map, that is, before anything has been marshalled on this instance or
   * right after resetMarshaller. Each client entry is found by full name and marshalled under the
   * client's own id, so the client's existing references stay valid.
   */
  public void syncROT(ArrayList cliRotList, ApplicationModuleImpl am) {
    // don't do ROT sync if the id map isn't empty
    if (!mIdToObject.isEmpty()) {
      return;
    }
    int rotListSize = cliRotList.size();
    // The client's ids are reused, so the ids handed out from now on, also while syncing, start
    // above all of them.
    for (int i = 0; i < rotListSize; i++) {
      int remoteObjId = ((ROTEntry)cliRotList.get(i)).getRemoteObjectId();
      // For example, with client ids 3, 9 and 5 and the counter at 4: 3 is below 4, 9 raises the
      // counter to 10, and 5 stays below, so new ids start at 10.
      if (remoteObjId >= mObjIdCtr) mObjIdCtr = remoteObjId + 1;
    }
    for (int i = 0; i < rotListSize; i++) {
      ROTEntry cliRotListEntry = (ROTEntry)cliRotList.get(i);
      Object mtObj = null;
      int objType = cliRotListEntry.getObjectType();
      int remoteObjId = cliRotListEntry.getRemoteObjectId();
      String fullObjName = cliRotListEntry.getFullObjectName();
      switch (objType) {
        case 0:
          // Type 0 restores an iterator. Its restored response is queued explicitly, while for the
          // other types only the full handles recorded in the per-message list carry the data.
          mtObj = am.findObject(fullObjName, RowSetIterator.class);
          if (mtObj != null) {
            ViewRowSetIteratorImpl vrs =
              (ViewRowSetIteratorImpl)ViewObjectImpl.getImplObject((RowSetIterator)mtObj);
            // A failure while restoring filter values or batch state is queued as an exception for
            // that client id, and the iterator is still marshalled afterwards.
            try {
              vrs.setRowFilterValues(cliRotListEntry.getRowFilterValues());
              vrs.prepareForBatchMode(cliRotListEntry.getCliIteratorState(), true);
            } catch (Exception ex) {
              if (Diagnostic.isOn())
                Diagnostic.printStackTrace(ex);
              this.addException(ex, remoteObjId);
            }
            Response respVals =
              marshalRowSetIteratorInternal(vrs, false, remoteObjId, true);
            getSvcMsgManager().addEntry(respVals);
          } else {
            // Every type except component objects (type 4) queues an event with a type-specific
            // code for the client id when the named object is missing; a missing component object
            // produces nothing.
            getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4101,
                                        getSvcMsgManager().getRequestName(), remoteObjId, 
                                        0));
          }
          break;
        case 1:
          mtObj = am.findObject(fullObjName, RowSet.class);
          if (mtObj != null) {
            marshalRowSetInternal((RowSet)mtObj, false, false, remoteObjId);
          } else {
            getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4175,
                                        getSvcMsgManager().getRequestName(), remoteObjId, 
                                        0));
          }
          break;
        case 2:
          mtObj = am.findObject(fullObjName, ViewObject.class);
          if (mtObj != null) {
            marshalViewObjectInternal((ViewObjectImpl)mtObj, false, remoteObjId);
          } else {
            getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4177,
                                        getSvcMsgManager().getRequestName(), remoteObjId, 
                                        0));
          }
          break;
        case 3:
          mtObj = am.findObject(fullObjName, ApplicationModule.class);
          if (mtObj != null) {
            marshalApplicationModuleInternal((ApplicationModuleImpl)mtObj,
                                             remoteObjId);
          } else {
            getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4222,
                                        getSvcMsgManager().getRequestName(), remoteObjId, 
                                        0));
          }
          break;
        case 4:
          mtObj = am.findObject(fullObjName, ComponentObject.class);
          if (mtObj != null) {
            marshalComponentObjectInternal((ComponentObjectImpl)mtObj, remoteObjId);
          } 
          break;
        default:
          Diagnostic.ASSERT(false,
                            "A running object could not be marshalled");
      } // switch end
    } // for end
    // Set even when no entry was found. prepareForServiceMessage clears it for the next message.
    mSyncROTOccurred = true;
  }

  /**
   * Only SvcMsgRequestParams are resolved: the operation code picks the expected type passed to
   * getObject, so getObject's type coercion applies. Every other object passes through as-is.
   */
  public Object unMarshal(Object obj) {

    if (obj instanceof SvcMsgRequestParams) {
      SvcMsgRequestParams reqParams = (SvcMsgRequestParams)obj;
      switch (reqParams.getOperation()) {
        case 227: {
            RuntimeViewRowSetIteratorInfo rvi =
              (RuntimeViewRowSetIteratorInfo)getObject(reqParams.getSourceId(),
                                                       RuntimeViewRowSetIteratorInfo.class);
            return rvi.getRowSetIterator();
          }
        case 228:
          return getObject(reqParams.getSourceId(), ViewRowSetImpl.class);
        case 229:
          return getObject(reqParams.getSourceId(), ViewObjectImpl.class);
        case 231:
          return getObject(reqParams.getSourceId(),
                           ComponentObjectImpl.class);
        case 232:
          return getObject(reqParams.getSourceId(),
                           ApplicationModuleImpl.class);
        case 233:
          // The first int parameter is the row handle inside the iterator named by the source id.
          return getRowFromHandle(reqParams.getSourceId(),
                                  (reqParams.getIntParams())[0]);
        case 236:
        {
            // Working-set objects are looked up by Integer id in the current working set's own
            // map. The result is null when no working set is bound or the id is absent.
            Integer wsObjId = (Integer)reqParams.getSourceId();
            Diagnostic.ASSERT(mCurrentWSAM != null, "Invalid attempt to resolve WSObject " + wsObjId);
            if (mCurrentWSAM != null)
            {
                WSObject wsobj = (WSObject)mCurrentWSAM.getObjects().get(wsObjId);
                if (wsobj != null)
                    return wsobj.getImplObject();
            }
            return null;
        }
        default:
          Diagnostic.ASSERT(false,
                            "Unrecognized marshallable object of type: " +
                            reqParams.getOperation());
          return null;
      }
    }
    return obj;
  }

  protected HashMap getIdToObjectMap() {
    return mIdToObject;
  }

  protected HashMap getObjectToIdMap() {
    return mObjectToId;
  }

  /**
   * Integer.MAX_VALUE always resolves to the root module. A String id is looked up by name through
   * the wrapper and registered on success. A result of the wrong type is coerced where possible:
   * for example, a view-object id asked for as iterator info becomes its default row set
   * (marshalled and queued), then that row set's default iterator info (also queued). Any other
   * mismatch yields null.
   */
  public Object getObject(Object id, Class cls) {
    Object obj = null;
    if (id instanceof Integer) {
      if (((Integer)id).intValue() == Integer.MAX_VALUE)
        obj = getAMWrapper().getAdaptee().getRootApplicationModule();
      else
        obj = mIdToObject.get(id);
    } else if (id instanceof String) {
      obj = mAMWrapper.findObject((String)id);
      if (obj != null)
        addObject(obj);
    }
    if (obj != null && cls != null && !cls.isInstance(obj)) {
      if (obj instanceof ViewObjectImpl) {
        if (ViewRowSetImpl.class.isAssignableFrom(cls) ||
            RuntimeViewRowSetIteratorInfo.class.isAssignableFrom(cls)) {
          RowSet rs = ((ViewObjectImpl)obj).getDefaultRowSet();
          ResponseValues respVals = marshalRowSet(rs);
          getSvcMsgManager().addEntry(respVals);
          obj = rs;
        } else {
          obj = null;
        }
      }
      if (obj instanceof ViewRowSetImpl) {
        if (RuntimeViewRowSetIteratorInfo.class.isAssignableFrom(cls)) {
          RowSetIterator rsi =
            ((ViewRowSetImpl)obj).getDefaultRowSetIterator();
          ResponseRef rsiHdl =
            (ResponseRef)marshalRowSetIterator(rsi);
          getSvcMsgManager().addEntry(rsiHdl);
          // The info object is fetched by the ref id because the maps are keyed by the info, not
          // by the iterator returned from getDefaultRowSetIterator.
          obj = mIdToObject.get(new Integer(rsiHdl.getRefId()));
        } else if (!ViewRowSetImpl.class.isAssignableFrom(cls)) {
          obj = null;
        }
      } else {
        obj = null;
      }
    }
    if (obj instanceof Marshallable)
      ((Marshallable)obj).unMarshalled();
    return obj;
  }

  /**
   * The iterator id goes through getObject, so a row-set or view-object id is also accepted and
   * resolved to its default iterator before the row is looked up by its boxed handle.
   */
  public Row getRowFromHandle(Object rsiId, int rowHdl) {
    RuntimeViewRowSetIteratorInfo rvi =
      (RuntimeViewRowSetIteratorInfo)getObject(rsiId,
                                               RuntimeViewRowSetIteratorInfo.class);
    return rvi.getRowFromHandle(new Integer(rowHdl));
  }

  boolean isRootAM(Object obj) {
    return obj instanceof ApplicationModule &&
           ((ApplicationModule)obj).isRoot();
  }

  /**
   * Returns -1 for an object that was never registered or has been removed.
   */
  public int objectId(Object obj) {
    Integer idObj;
    if ((idObj = (Integer) mObjectToId.get(obj)) != null)
      return idObj.intValue();
    return -1;
  }

  public int addObject(Object obj) {
    return addObject(-1, obj); 
  }

  /**
   * An object that already has an id keeps it, even when a different id is passed;
   * checkMarshalInfo rejects that case first on the marshal paths. The root module is never stored
   * and always gets Integer.MAX_VALUE. Both maps and the marshal info are updated together.
   */
  public int addObject(int id, Object obj) {

    int oldId = objectId(obj);
    if (oldId >= 0) return oldId;

    if (isRootAM(obj)) return Integer.MAX_VALUE;

    // The counter is post-incremented, so with the counter at 10 this object gets 10 and the next
    // one gets 11.
    if (id < 0) id = mObjIdCtr++;
    mObjectToId.put(obj, new Integer(id));
    mIdToObject.put(new Integer(id), obj);
    addMarshalInfo(obj, id);

    if (obj instanceof Marshallable)
      ((Marshallable)obj).marshalled();
    return id;
  }

    public void removeObject(Object obj) {
        Object idObj = mObjectToId.get(obj);
        if (idObj != null) {
            removeObjectInternal(obj, idObj);
        }
    }

    public void removeId(Object idObj) {
        Object obj = mIdToObject.get(idObj);
        if (obj != null) {
            removeObjectInternal(obj, idObj);
        }
    }

    /**
     * Removes the object from all three maps. An iterator info is also dropped from the piggyback
     * manager, while a row set keeps its management listener.
     */
    private void removeObjectInternal(Object obj, Object idObj) {
        if (obj instanceof RuntimeViewRowSetIteratorInfo) {
            RuntimeViewRowSetIteratorInfo rvi =
                (RuntimeViewRowSetIteratorInfo)obj;
            getSvcMsgManager().removeRowSetIterator(rvi.getRowSetIterator());
        }
        mObjectToId.remove(obj); 
        mMarshalInfo.remove(obj);
        mIdToObject.remove(idObj);
    }

  /**
   * The cached ref always has code 4320, the name "marshal" and the object's id, whatever kind of
   * handle the object was marshalled with.
   */
  ResponseRef addMarshalInfo(Object obj, int id) {
    ResponseRef respRef =
      new SvcMsgResponseRef(4320, "marshal", id);
    mMarshalInfo.put(obj, respRef);
    return respRef;
  }

  void removeMarshalInfo(Object obj) {
    mMarshalInfo.remove(obj);
  }

  /**
   * Iterators are switched to their info object so lookups use the same key as addObject. If a
   * remote id is given and differs from the cached one, for example cached 12 against a requested
   * 7, this throws; -1 never conflicts.
   */
  ResponseRef checkMarshalInfo(Object obj, int remoteId) {

    ResponseRef respRef;
    // if the object is iterator, send iterator info instead for marshalling
    if (obj instanceof ViewRowSetIteratorImpl) {
      RuntimeViewRowSetIteratorInfo rvi =
        getSvcMsgManager().addRowSetIterator((ViewRowSetIteratorImpl)obj);
      obj = rvi;
    }
    if (isRootAM(obj)) {
      respRef = mRootAMMarshalInfo;
    } else {
      int oldRefId;
      if ((respRef = (ResponseRef) mMarshalInfo.get(obj)) != null && remoteId >= 0 &&
          remoteId != (oldRefId = respRef.getRefId())) {
        throw new JboException("Internal error in checkMarshalInfo: ref ids do not match: old=" +
                               oldRefId + ", new=" + remoteId +
                               ", obj " +
                               obj.getClass().getName());
      }
    }
    if (respRef != null) // use clones to allow updates to entries without affecting other refs
      return (ResponseRef) ((SvcMsgResponseRef) respRef).clone();
    else 
      return null;
  }

  /**
   * Stores the full handle in this message's list and makes sure a cached ref exists. When one is
   * missing, it is created from the handle's ref id, which is why the handle must also be a
   * ResponseRef.
   */
  ResponseRef addMarshalledInThisMsg(Object obj, ResponseValues hdl) {

    // if the object is iterator, send iterator info instead for marshalling
    if (obj instanceof ViewRowSetIteratorImpl) {
      RuntimeViewRowSetIteratorInfo rvi =
        getSvcMsgManager().addRowSetIterator((ViewRowSetIteratorImpl)obj);
      obj = rvi;
    }
    mMarshalledInThisMsgLst.add(hdl);
    SvcMsgResponseRef respRef = (SvcMsgResponseRef) mMarshalInfo.get(obj);
    if (respRef == null)
      respRef = (SvcMsgResponseRef) addMarshalInfo(obj, ((ResponseRef) hdl).getRefId());
    return (ResponseRef) respRef.clone(); // use a clone to allow updates w/o affecting other refs
  }

  /**
   * A linear scan of the full handles recorded for the current message.
   */
  boolean isMarshalledInThisMsg(int refId) {
    for (int j = 0; j < mMarshalledInThisMsgLst.size(); j++) {
      ResponseRef respRef = (ResponseRef) mMarshalledInThisMsgLst.get(j);
      if (respRef.getRefId() == refId) {
        return true;
      }
    }
    return false;
  }

  ArrayList getMarshalledInThisMsgLst() {
    return mMarshalledInThisMsgLst;
  }

  void clearMarshalledInThisMsg() {
    mMarshalledInThisMsgLst.clear();
  }

  /**
   * Must run before each message is marshalled: it sets the sync mode, which controls working-set
   * output, binds the wrapper, and clears the per-message list and the sync flag.
   */
  void prepareForServiceMessage(AbstractRemoteApplicationModuleImpl amWrapper,
                                ServiceMessage msg) {
    if (msg instanceof JboServiceMessage) {
      JboServiceMessage mtMsg = (JboServiceMessage)msg;
      setSyncMode(mtMsg.getSyncMode());
    }
    setAMWrapper(amWrapper);
    clearMarshalledInThisMsg();
    mSyncROTOccurred = false;
  }

  /**
   * Detaches the listener from every registered row set and removes and closes every iterator info
   * before replacing the maps. The static counter is not reset, so ids issued after a reset keep
   * rising unless syncROT raises the counter.
   */
  public void resetMarshaller() {
      Iterator objsIter = mObjectToId.keySet().iterator();
      Object obj = null;
      while (objsIter.hasNext()) {
        obj = objsIter.next();
        if (obj instanceof ViewRowSetImpl) {
            ((ViewRowSetImpl)obj).removeRowSetManagementListener(mRowSetMgmtListener);
        } else if (obj instanceof RuntimeViewRowSetIteratorInfo) {
            RuntimeViewRowSetIteratorInfo rvi =
                (RuntimeViewRowSetIteratorInfo)obj;
            getSvcMsgManager().removeRowSetIterator(rvi.getRowSetIterator());
            rvi.close();
        }
      }
      mIdToObject = new HashMap(10);
      mObjectToId = new HashMap(10);
      mMarshalInfo = new HashMap(10);
      // no need to recreate mMarshalledInThisMsgLst; can re-use
  }

  public void finishedPiggybacking() {
    clearMarshalledInThisMsg();
  }
    
  /**
   * Null is never custom marshalled.
   */
  public boolean isCustomMarshalled(Object obj){
    boolean bCustomMarshalled = false;
    if (obj != null){
        Class cls = obj.getClass();
        for (int i = 0; i < sCustomMarshalledTypes.length; i++) {
            if (sCustomMarshalledTypes[i].isAssignableFrom(cls)) {
                bCustomMarshalled = true;
                break;
            }
        }      
        
    }
    return bCustomMarshalled;
  }  
    
  public String getMarshalledTypeName(Object obj){
    // the value is always the same
    return ResponseValues.class.getName();
  } 
    
    
  /**
   * An iterator yields its info from the piggyback manager. A row gets a new iterator on its row
   * set, registered and marked as covering one row. Any other object, or a row with no row set,
   * yields null.
   */
  public DataCollector findOrCreateDataCollector(Object obj){
    RowSetIterator rsi = null;
    DataCollector dc = null;
    if (obj instanceof RowSetIterator){
      dc = getSvcMsgManager().addRowSetIterator((RowSetIterator)obj);
    }
    else if (obj instanceof ViewRowImpl){
        ViewRowSetImpl rowset = ((ViewRowImpl)obj).findRowSetForRow(new AccessKey());        
        if (rowset != null){
            rsi = rowset.createRowSetIterator(null);
            dc = getSvcMsgManager().addRowSetIterator((RowSetIterator)rsi);
            dc.setForOneRow(true);
        }
     }
    return dc;
  }

  /**
   * Instances are only ever passed to findRowSetForRow.
   */
  private class AccessKey {
  }

  public void setSyncMode(int syncMode) {
    mSyncMode = syncMode;
  }

  public int getSyncMode() {
    return mSyncMode;
  }
    
  /**
   * Sync mode 2 or 5000 switches the marshal methods to send attribute definitions, criteria and
   * variables, and to include default row sets and iterators even before they exist.
   */
  public boolean isInWorkingSet() {
    return mSyncMode == 2 ||
           mSyncMode == 5000;
  }

  WSApplicationModuleImpl getCurrentWorkingSet() {
      return mCurrentWSAM;
  }
  
  /**
   * Also binds the wrapper to the working set, so setAMWrapper must already have been called for
   * this instance.
   */
  void setCurrentWorkingSet(WSApplicationModuleImpl wsAM) {
      mCurrentWSAM = wsAM;
      mAMWrapper.bindToWorkingSet(wsAM);
  }
  
  void resetCurrentWorkingSet() {
      mCurrentWSAM = null;
      mAMWrapper.bindToWorkingSet(null);
  }
  
    /**
     * Registered on every row set this marshaller describes; only the close notification does any
     * work.
     */
    class ObjectMarshallerRowSetMgmtListener implements RowSetManagementListener {
        public void iteratorReset(RowSetManagementEvent event) {
        }

        public void iteratorClosed(RowSetManagementEvent event) {
            // The id is read before removeObject runs; a source that was never registered is
            // reported with id -1.
            getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4175, 
                                        getSvcMsgManager().getRequestName(), 
                                        objectId(event.getSource()), 
                                        0));
            removeObject(event.getSource());
        }
    }

    private int mSyncMode;
    /**
     * Together with mObjectToId this forms a two-way map; addObject and removeObjectInternal
     * always update both.
     */
    private HashMap mIdToObject;
    private HashMap mObjectToId;
    /**
     * Maps each registered object (the info object for iterators) to the short ref handed out as a
     * clone on cache hits.
     */
    private HashMap mMarshalInfo;
    /**
     * Full handles created while building the current message; they are cleared per message, not
     * by resetMarshaller.
     */
    private ArrayList mMarshalledInThisMsgLst;
    private ResponseRef mRootAMMarshalInfo;
    private PiggybackManager mPiggybackManager;
    private AbstractRemoteApplicationModuleImpl mAMWrapper;
    private WSApplicationModuleImpl mCurrentWSAM;
    private ObjectMarshallerRowSetMgmtListener mRowSetMgmtListener;
    private boolean mSyncROTOccurred;
}
