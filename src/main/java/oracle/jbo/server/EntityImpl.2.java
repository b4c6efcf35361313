package oracle.jbo.server;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;
import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.RowValException;
import oracle.jbo.ValidationException;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.server.util.PropertyChangeEvent;

//-------------------------------------------------------------------------------------------------
public class EntityImpl extends RowImpl implements DomainOwnerInterface, Entity
{
    protected static final String ORACLE_ROWID_COLUMN = "ROWID".intern();

    private Object mContainer;
    private ArrayList mValidationListeners = null;
    SparseArrayInterface mData;
    SparseArray mOrigData;
    private BitSet mAttrsToValidate;
    private Object[] mDynAttrData;             // dynamically created eo attr values


    // 0 = valid, 1 = being validated, 2 = invalid
    private byte mValidated;
    private byte mIsTransLevelValPending;
    private byte mInitState;

    EntityDefImpl mEbi;


    //---------------------------------------------------------------------
    protected ArrayList getValidationListenersList()
    {
        ArrayList vec = new ArrayList();
        if (mValidationListeners != null)
        {
            for (int j=0; j<mValidationListeners.size(); j++)
                vec.add(mValidationListeners.get(j));
            return vec;
        }
        return vec;
    }

    //---------------------------------------------------------------------
    protected Vector getValidationListeners()
    {
        return JboEnvUtil.convertArrayListToVector(getValidationListenersList());
    }

    //---------------------------------------------------------------------
    void validateChildren()
    {
        // lets validate the children
        if (mValidationListeners != null)
        {
            int size = mValidationListeners.size();
            // index advances only past listeners that stay invalid; a listener that validates is
            // removed, so the next one slides into the same slot. Example: three listeners where
            // the first is valid after validate(): j=0 removes it, j=1 and j=2 read positions 0
            // and 1.
            for (int j=0,index=0; j<size; j++)
            {
                ValidationListener obj = ((ValidationListener)mValidationListeners.get(index));
                obj.validate();
                if (obj.isValid())
                    mValidationListeners.remove(index);
                else
                    index++;
            }
        }
    }

    //---------------------------------------------------------------------
    @Override
    protected void clearAttributeException(int index) {
        if(mDeferredExceptions != null) {
            AttributeDefImpl ad = (AttributeDefImpl) getAttributeDefImpls()[index];
            String attrName = ad.getName();
            mDeferredExceptions.remove(attrName);
        }
    }

    @Override
    protected boolean hasAttributeException(int index) {
        if (mDeferredExceptions != null) {
    AttributeDefImpl attrDefImpl = (AttributeDefImpl)getAttributeDefImpl(index);
    return mDeferredExceptions.containsKey(attrDefImpl.getName());
        }
        return false;
    }

    //---------------------------------------------------------------------
    protected void validateEntity()
    {
        if(getDBTransactionImpl().isBundledExceptionMode())
        {
            ArrayList       al = null;     // The list of Exceptions to report with RowValException
            try {
                // lets validate the children
                if (mValidationListeners != null) {
                    // Without an applied threshold the children get a single pass. With a
                    // threshold of 3, up to three passes run, stopping early once every listener
                    // has validated and been removed.
                    int threshold = (getDBTransactionImpl().applyValidationThreshold())? getDBTransaction().getValidationThreshold(): 1;
                    // Each pass may throw; the exception is collected and the next pass still
                    // runs, so one failing child does not stop later passes.
                    for (int i = 0; i < threshold && mValidationListeners.size() > 0; i++) {
                        try {
                            validateChildren();
                        } catch (JboException jboe) {
                            if (al == null) al = new ArrayList(4);
                            al.add(jboe);
                       }
                    }
                    // some children are still invalid after the allowed passes
                    if (mValidationListeners.size() > 0 && threshold>1) {
                        ValidationException.raise(CSMessageBundle.class, "27015",
                                new Object[]{new Integer(mValidationListeners.size())}, new ArrayList());
                    }
                }
            } catch (JboException jboe) {
                if (al == null) al = new ArrayList(4);
                al.add(jboe);
            }
            try {
                getEntityCache().validate(this);
                if (getEntityDef().isEffectiveDated()) {
                    // validate effective dated row in its entity
                    validateDateEffectivity();
                }
            } catch (RowValException rve) {
                // we need to add any exception we have collected into al before throwing.
                if (al != null) {
                    Throwable[] exs = rve.getExceptions();
                    for (int i = 0; i < exs.length; i++) {
                        al.add(exs[i]); // Add all the encapsulated Exceptions to the local Exception list
                    }
                    rve.setExceptions((Throwable[]) al.toArray(new Throwable[al.size()]));
                }
                throw rve;
            } catch (JboException jboe) {
                 if (al == null) al = new ArrayList(4);
                 al.add(jboe);
            }
            // Any exception collected in bundled mode is reported together in a single
            // RowValException for this entity's key.
            if (al != null) {
                throw new RowValException(CSMessageBundle.class, "27024",
                        getEntityDef().getFullName(), getKey(), al, true);
            }
        }
        else
        {
            // Outside bundled mode the first failure propagates immediately: children first, then
            // the entity, then date effectivity.
            if (mValidationListeners != null)
            {
                if (mValidationListeners.size() > 0)
                {
                    // lets validate the children
                    validateChildren();
                }
                // if some of the children did not go through.
                if (mValidationListeners.size() > 0)
                {
                    ValidationException.raise(CSMessageBundle.class, "27015",
                                              new Object[]{new Integer(mValidationListeners.size())}, new ArrayList());
                }
            }
            // lastly, the entity
            getEntityCache().validate(this);
            if (getEntityDef().isEffectiveDated()) {
                // validate effective dated row in its entity
                validateDateEffectivity();
            }
        }
    }


    //---------------------------------------------------------------------
    @Override
    public final void validate() throws JboException
    {
      if (isInvalid()) // only validate rows marked invalid
      {
        // handle effective date operations for new or initialized rows
        if (getEntityDef().isEffectiveDated() && (getPostState() == 0 ||
                                                  getPostState() == -1))
          handleEffectiveDateOperations();

        // State 1 marks the row as being validated. setValidated later checks for 1 to decide
        // whether the row joins the transaction manager.
        mValidated = 1;

        ArrayList       al = null;     // The list of Exceptions to report with RowValException
        boolean defMode = getDBTransactionImpl().isBundledExceptionMode();
        // In bundled mode every attribute is checked before the entity rules run, so that
        // attribute and entity errors are reported together.
        if(defMode)
        {
            ArrayList attrs = mEbi.mAttrAccessors;
            int size = attrs.size();
            HashMap excs = mDeferredExceptions;
            for (int i=0; i< size; i++)
            {
                AttributeDefImpl ad = (AttributeDefImpl)attrs.get(i);
                Object attrVal = null;
                AttrValException attrEx =(excs != null)?(AttrValException)excs.get(ad.getName()):null;
                if(attrEx != null)
                {
                    // exceptions with these error codes are not validated again
                    if(!attrEx.getErrorCode().equals("27025") && !attrEx.getErrorCode().equals("25009"))
                    {
                        // A revalidation that passes returns null, which leaves the previously
                        // deferred exception in the map; it is cleared only after the whole row
                        // validates.
                        attrEx = ad.validate(this, new PropertyChangeEvent(this, ad.mName, mOrigData.get(i), mData.get(i)), false);
                        if(attrEx != null)
                        {
                            attrVal = attrEx.getAttrValue();
                            Throwable[] exs = attrEx.getExceptions();
                            for(int x=0; x<exs.length; x++)
                                registerAttributeException(ad, attrVal, (JboException)exs[x]);
                        }
                    }
                }
                else if(isAttributeChanged(i))
                {
                    attrVal = mData.get(i);
                    attrEx = ad.validate(this, new PropertyChangeEvent(this, ad.mName, mOrigData.get(i), attrVal), false);
                    if(attrEx != null)
                    {
                        Throwable[] exs = attrEx.getExceptions();
                        for(int x=0; x<exs.length; x++)
                            registerAttributeException(ad, attrVal, (JboException)exs[x]);
                    }
                }
            }
        }
        try
        {
            validateEntity();  // lastly, the entity
            // Obtain exceptions from all the vaidation requests
            al = getAllExceptions();
        }
        catch (RowValException rve) {
            // Exceptions collected through registerAttributeException are merged into the
            // RowValException before it is rethrown.
            al = getAllExceptions();
            mValidated = 2;  // Failed Validation

            // we need to add any exception we have collected into al before throwing.
            if (al != null) {
              Throwable[] exs = rve.getExceptions();
                for (int i = 0; i < exs.length; i++) {
                    al.add(exs[i]); // Add all the encapsulated Exceptions to the local Exception list
                }
                rve.setExceptions((Throwable[]) al.toArray(new Throwable[al.size()]));
        }

            throw rve;
        }
        catch (Exception e)
        {
            al = getAllExceptions();
            // mark the validated time as FAILED as well
            mValidated = 2;
            // In bundled mode a non-RowValException failure is added to the list and reported
            // below as part of one RowValException.
            if(defMode)
            {
                if(al == null)
                    al = new ArrayList(4);
                al.add(e);
            }
            else
            {
                // Outside bundled mode a lone JboException is rethrown unchanged. Any other
                // exception is wrapped with "27012", and it is bundled only when other exceptions
                // are already pending.
                if(al != null && al.size() > 0)
                    al.add(e);
                else
                {
                    if (e instanceof JboException)
                        throw (JboException)e;
                    ValidationBeanLoader.raiseException(CSMessageBundle.class,
                                                            "27012", this,
                                                            null,
                                                            this,
                                                            "validate()", e );
                }
            }
        }

        // Reaching here with a list means validation failed. The state is set to 2 so the row
        // stays invalid for the next validate() call.
        if (al != null)
        {
            mValidated = 2;  // Failed Validation
            throw new RowValException(CSMessageBundle.class, "27024",
                                      getEntityDef().getFullName(), getKey(), al, true);
        }

        // We can clear out any deferred exceptions now
        mDeferredExceptions = null;

        // mValidated is still 1 only if nothing changed it during validation. If transaction-level
        // validation is pending, the row is kept invalid.
        if (!isTransLevelValPending())
            setValidated(mValidated == 1);

        else // transaction level validation is still pending
        {
            setValidated(false);
        }
      }
    }

    //---------------------------------------------------------------------
    AttributeDefImpl getAttributeDefImpl(String attrName)
    {
      return (AttributeDefImpl)getEntityCache().lookupAttributeDef(attrName);
    }

    //---------------------------------------------------------------------
    AttributeDefImpl getAttributeDefImpl(int index)
    {
      return (AttributeDefImpl)getEntityCache().getAttributeDef(index);
    }

    //---------------------------------------------------------------------
    // the listener list is created lazily
    public void addToValidationListeners(ValidationListener listener)
    {
        // Adding the same listener twice is ignored. A new listener invalidates this entity, so
        // the container chain gets validated again.
        if (mValidationListeners == null)
            mValidationListeners = new ArrayList();

        if (!mValidationListeners.contains(listener))
        {
            mValidationListeners.add(listener);
            // entity listeners are marked as not posted
            if(listener instanceof EntityImpl)
            {
                EntityImpl eiListener = (EntityImpl)listener;
                // A dependent entity added as a listener is marked as not posted, so it is posted
                // again after the change.
                eiListener.setPostedToDB(false);
            }
            setInvalid();
        }
    }

    //---------------------------------------------------------------------
    void removeFromValidationListeners(ValidationListener listener)
    {
        // Only a listener that has already validated is removed; an invalid one stays so that
        // validateChildren revisits it.
        if (mValidationListeners != null && mValidationListeners.contains(listener) && listener.isValid())
            mValidationListeners.remove(listener);
    }

    //---------------------------------------------------------------------
    protected void setInvalid()
    {
        setValidated(false);
    }

    protected EntityImpl getContainerEntity()
    {
        if (mContainer == null)
        {
            Object container = null;
            Key eKey = getKey();
            AssociationDefImpl[] ads =
                getEntityDef().getAssociationDefImpls();

            // A null or empty key means the association cannot be resolved by key, so the retained
            // accessor result is tried first.
            boolean isKeyNull = (eKey == null || eKey.isNull());

            // For a row with a null key, a retained association accessor
            // result is used as the parent if present. Otherwise, the
            // association accessor is used to get the parent row
            if (ads != null)
            {
                for (int i=0; i<ads.length; i++)
                {
                    if (ads[i].hasContainer())
                    {
                        // Locate the container if it was retained
                        if (isKeyNull &&
                            isAssocAccessorResultSaved(ads[i].getIndex()))
                        {
                            container =
                                getRetainedAssocAccessorResult(ads[i].getIndex());
                        }

                        // A retained result that is not an EntityImpl falls back to evaluating the
                        // association.
                        if ((container == null) ||
                            !(container instanceof EntityImpl))
                        {
                            container = ads[i].getContainer(this);
                        }

                        // The first association with a container that resolves to an entity wins;
                        // later associations are not consulted.
                        if ((container != null) &&
                            (container instanceof EntityImpl))
                        {
                            return (EntityImpl)container;
                        }
                    }
                }
            }
        }
        else
        {
            // A cached container that is the transaction and not an entity yields null.
            if (mContainer instanceof EntityImpl)
                return (EntityImpl)mContainer;
        }
        return null;
    }

    //---------------------------------------------------------------------
    Object getContainer()
    {
        if (mContainer == null)
        {
            // When no parent entity exists the transaction becomes the container. The result is
            // cached, so later calls never walk the associations again.
            mContainer = getContainerEntity();
            if (mContainer == null)
                mContainer = getDBTransaction();
        }
        return mContainer;
    }

    /**
     * returns the entity to lock. It traverses the top container till it finds the first
     * entity association whose container must be locked, and returns that container object for locking.
     */
    EntityImpl getContainerToLock()
    {
        Object container = null;
        AssociationDefImpl[] ads =
            getEntityDef().getAssociationDefImpls();
        if (ads != null)
        {
            for (int i=0; i<ads.length; i++)
            {
                if (ads[i].hasContainer())
                {
                    EntityAssociation eoAssoc =
                        ads[i].getEntityAssociation();
                    if (eoAssoc != null)
                    {
                        AssociationEnd end = eoAssoc.getSourceEnd();
                        // here we have to ESCALATE the lock:
                        if (end.isLockTopContainer())
                        {
                            EntityImpl containerToLock = null;
                            EntityImpl ent = this;
                            // The walk climbs while each entity requires its container locked and
                            // returns the topmost such container. In 9.0.3-compatible mode it
                            // keeps climbing past entities that do not require a lock.
                            while (ent != null)
                            {
                                if (ent.isContainerToBeLocked())
                                {
                                    containerToLock = ent.getContainerEntity();
                                    ent = containerToLock;

                                }
                                // 903 compatability, must search all the way
                                // up the container chain, not just the first parent.
                                else
                                {
                                    // Outside 9.0.3 compatibility the walk stops at the first
                                    // entity that needs no container lock.
                                    if (!MetaObjectManager.getSingleton().is903Compatible())
                                        return containerToLock;
                                    ent = ent.getContainerEntity();
                                }
                            }

                            return containerToLock;
                        }
                        else if (end.isLockContainer())
                        {
                            return (EntityImpl)getContainer();
                        }
                    }
                }
            }
        }

        return null;
    }

    boolean isContainerToBeLocked()
    {
        Object container = null;
        AssociationDefImpl[] ads =
            getEntityDef().getAssociationDefImpls();
        if (ads != null)
        {
            for (int i=0; i<ads.length; i++)
            {
                if (ads[i].hasContainer())
                {
                    EntityAssociation eoAssoc =
                        ads[i].getEntityAssociation();
                    if (eoAssoc != null)
                    {
                        AssociationEnd end = eoAssoc.getSourceEnd();
                        if (end.isLockTopContainer() || end.isLockContainer())
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    //---------------------------------------------------------------------
    // internal
    void setValidated(boolean bValid )
    {
        // An entity that is not yet marked invalid registers with its container
        // when invalidated, or with the transaction once validation succeeds.
        if(mValidated != 2)
        {
            if (!bValid)
            {
                ((ValidationManager)getContainer()).addToValidationListeners(this);
                validateHistoryColumns();
            }
            else if(mValidated == 1)
                addToTransactionManager();
        }

        if (bValid)
        {
            mValidated = 0;
            // Becoming valid resets the pending attribute set and the transaction-level flag.
            mAttrsToValidate.clear();
            mIsTransLevelValPending = 0;
        }
        else
        {
            mValidated = 2;
        }
    }

    //---------------------------------------------------------------------
    // Getter for the mIsTransLevelValPending member, which checks whether
    // this eo has been marked for transaction level validation.
    boolean isTransLevelValPending()
    {
        return mIsTransLevelValPending == 1;
    }

    //---------------------------------------------------------------------
    // Set the mIsTransLevelValPending member, which indicates that
    // this eo has been marked for transaction level validation.
    void setTransLevelValPending()
    {
        mIsTransLevelValPending = 1;
    }

    //---------------------------------------------------------------------
    public boolean isValid()
    {
        return (mValidated == 0);
    }

    //---------------------------------------------------------------------
    public boolean isInvalid()
    {
        return (mValidated == 2);
    }

    //---------------------------------------------------------------------
    protected int getDynamicAttributeCount()
    {
        return getEntityCache().getDynamicAttributeCount();
    }

    protected Object getDynamicAttributeValue(int dynAttrIndex)
    {
        // An index beyond the dynamic data array reads as null, and a write to it is ignored.
        if (mDynAttrData != null && dynAttrIndex < mDynAttrData.length)
        {
            return mDynAttrData[dynAttrIndex];
        }
        return null;
    }

    protected void setDynamicAttributeValue(int dynAttrIndex, Object value)
    {
        if (mDynAttrData != null && dynAttrIndex < mDynAttrData.length)
        {
            mDynAttrData[dynAttrIndex] = value;
        }
    }


    //---------------------------------------------------------------------
    protected final Object getAttributeValue(AttributeDefImpl attr)
    {
        if (attr == null)
            return null;
        int index = attr.getIndex();
        int baseAttrCount = getBaseAttributeCount();
        // Indices at or past the base count address dynamic attributes. Example: with 10 base
        // attributes, index 12 maps to dynamic slot 2.
        if (index >= baseAttrCount)
        {
            return getDynamicAttributeValue(index - baseAttrCount);
        }
        else
        {
            if (isAttributePopulated(index))
                return mData.get(index);
            else
                return null;
        }
    }

    //---------------------------------------------------------------------
    final Object getROWID()
    {
        return getAttributeValue(getEntityDef().getAttributeDefImplByColumnName(ORACLE_ROWID_COLUMN));
    }

    //---------------------------------------------------------------------
    protected final Object getChangeIndicator()
    {
        return getAttributeValue(getEntityDef().getChangeIndicatorColumn());
    }

    //---------------------------------------------------------------------
    Key retrieveAltKey(int keyIndex, boolean orig, boolean retNullForNullKey)
    {
        EntityDefImpl entityDef = getEntityDef();
        AttributeDef[] keyCols = entityDef.getAltKeyAttrDefs(keyIndex);
        Object[] keyVal = new Object[keyCols.length];
        Object keyDat = null;
        boolean nullKeys = true;
        for (int i=0; i< keyVal.length; i++)
        {
          int keyColIndx = keyCols[i].getIndex();
          // Original values are used only where the original data holds the column; otherwise the
          // current value is used.
          if (orig && mOrigData.isPopulated(keyColIndx))
            keyDat = mOrigData.get(keyColIndx);
          else
          keyDat = mData.get(keyColIndx);
          keyVal[i] = keyDat;
          if(keyVal[i] != null)
          nullKeys = false;
        }
        // With all key values null, the primary-key and alternate-key getters return null, while
        // getOrigAltKey still builds a Key of nulls.
        if(nullKeys && retNullForNullKey)
          return null;
        return new Key(keyVal);
    }

    //---------------------------------------------------------------------
    /**
     * Returns the original alternate key associated with index keyIndex.
     * @param keyIndex index of alternative key.
     * @return The original associated key, as opposed to the current one, in case
     * it is changed.
     */
    Key getOrigAltKey(int keyIndex)
    {
      return retrieveAltKey(keyIndex, true, false);
    }

    //---------------------------------------------------------------------
    // Retrieve the PK values freshly
    public Key getPrimaryKey()
    {
      return retrieveAltKey(0, false, true); // Flag that null keys should return a null Key
    }

    //---------------------------------------------------------------------
    // Retrieve the AK values freshly
    public Key getAltKey(int keyIndex)
    {
        return retrieveAltKey(keyIndex, false, true);
    }

    //---------------------------------------------------------------------
    @Override
    public final int getAttributeCount() {
        return getEntityCache().getAttributeCount();
    }

    //---------------------------------------------------------------------
    public final int getBaseAttributeCount() {
        return getEntityCache().getBaseAttributeCount();
    }
    //---------------------------------------------------------------------
    protected Object getPKBasedRef(AttributeDefImpl attr)
    {
        Object pkBasedRef = mData.get(attr.mIndex);
        // A missing ref is generated from the primary key and cached in mData, so later reads
        // reuse it.
        if (pkBasedRef == null)
        {
            pkBasedRef = getSQLBuilder().generatePKBasedRef(this);
            populateAttribute(attr.mIndex, pkBasedRef);
        }
        return pkBasedRef;
    }

    //---------------------------------------------------------------------
    protected void resetPKBasedRef()
    {
        int index = getEntityDef().getRefAttrIndex();
        if (index >= 0)
        {
            populateAttribute(index, null);
            // Clearing the slot after nulling it marks it unpopulated, so the next read
            // regenerates the ref.
            mData.clear(index);
        }
    }


    //---------------------------------------------------------------------
    @Override
    protected Object getAttributeInternal(int index)
    {
      getEntityDef();
      EntityCache entityCache = getEntityCache();
      int baseAttrCount = entityCache.getBaseAttributeCount();
      if (index >= baseAttrCount)
      {
          return getDynamicAttributeValue(index - baseAttrCount);
      }
      AttributeDefImpl attr = (AttributeDefImpl)entityCache.getAttributeDef(index);
      byte kind = attr.getAttributeKind();
      // association accessor attributes
      if (kind == 2 ||
          kind == 6)
      {
          boolean isAssocAccessorRetained = entityCache.isAssociationAccessorRetained();

          int assocAccRsltIndex = -1;
          Object retVal = null;
          if (isAssocAccessorResultSaved(index))
          {
              AssociationDefImpl assocDef = (AssociationDefImpl)attr;
              assocAccRsltIndex = getAssocDynAttrIndex(index, false);
              if (assocAccRsltIndex >= 0)
              {
                  retVal = getDynamicAttributeValue(assocAccRsltIndex - baseAttrCount);
              }
              // A saved result may be a row handle string or a pair of
              // view object and row set names, resolved here and stored back.
              if (retVal != null)
              {
                  if (retVal instanceof String && kind == 2)
                  {
                      EntityDefImpl edef = (EntityDefImpl)assocDef.getOtherAssociationEnd().getOwner();
                      EntityCache assocEntityCache = getDBTransactionImpl().findEntityCache(edef);
                      // A String result holds a row handle that is resolved through the other
                      // end's entity cache and stored back, so later calls skip the lookup.
                      retVal = assocEntityCache.getWithHandle(new Key(null, -1,Integer.valueOf((String)retVal)));
                      setDynamicAttributeValue(assocAccRsltIndex - baseAttrCount, retVal);
                  }
                  else if (retVal instanceof String[] && kind == 6)
                  {
                      String[] voAndRSName = (String []) retVal;
                      // A String[] result must hold exactly a view object name and a row set name;
                      // any other length is returned unresolved.
                      if (voAndRSName.length == 2)
                      {
                          ViewObjectImpl vo = findAssociationAccessorVO( assocDef,
                                                                         voAndRSName[0],
                                                                         assocDef.getEntityAssociation());
                          retVal = vo.getRowSetImpl(voAndRSName[1]);
                          setDynamicAttributeValue(assocAccRsltIndex - baseAttrCount, retVal);
                      }
                  }
                  // Once the association attributes are not null, the saved
                  // result is dropped and the accessor is evaluated again.
                  if (!isAssocAccessorRetained && mInitState != 3 &&
                      !assocDef.isAssocAttrNull(this))
                  {
                      removeRetainedAssocAccessorResult(index);
                      retVal = null;
                  }

                  if (retVal != null)
                  {
                      return retVal;
                  }
              }
          }
          // This is either an entity object or view row (linked or dependant)
          retVal = attr.get(this);
          if (isAssocAccessorRetained)
          {
              // If no saved result existed, assocAccRsltIndex is still -1 here, so the computed
              // slot is negative and the bounds-checked setter stores nothing.
              setDynamicAttributeValue(assocAccRsltIndex - baseAttrCount, retVal);
          }

          return retVal;
      }
      if ((attr.isViewAccessorAttribute()) && (mData.get(index) == null))
          createViewAccessorRS(attr.getName());

      if (!isAttributePopulated(index))
      {
          // object table refs are populated with a PK based ref
          if (attr.mObjectTableRef && mEbi.isRefPKBased()) {
              return getPKBasedRef(attr);
          }

          // Unpopulated persistent kinds 0 and 1 trigger a fault-in of the row's values before
          // they are read.
          switch (kind)
          {
          case 0:
          case 1:
              populate(0);
              break;
          }
      }

      switch (kind)
      {
      case -1:
      case 3:
      case 4:
          String transientExpr = attr.getTransientExpression();
          if (transientExpr != null)
          {
              if ( attr.shouldEvaluateTransientExpression( this ) )
              {
                populateAttribute(index, attr.evaluateTransientExpression(this));
              }
              else
              {
                  byte ps = getPostState();
                  // New and initialized rows have post state 0 or -1; any other state is an
                  // existing row.
                  boolean oldrow = !(ps == 0 || ps == -1);
                  if (!oldrow || !isAttributePopulated(index))
                  {
                      if (!(mData.get(index) != null)) {
                          Object val = attr.evaluateTransientExpression(this);
                          // For a new row a null expression result is not stored, so the
                          // expression is evaluated again on the next read.
                          if(!(oldrow == false && val == null))
                              populateAttribute(index, val);
                      }
                  }
              }
          }
      }

      Object val = mData.get(index);
      return val;
    }

    //---------------------------------------------------------------------
    @Override
    void setAttributeValue(int index, Object value)
    {
        // The previous value is captured first so that it can be restored if a listener rejects
        // the change.
        Object origValue = mData.get(index);

        setAttributeValueInternal(index, value);
        try
        {
            notifyAttributesChanged(new int[]{index}, new Object[]{origValue});
        }
        catch (RuntimeException ex)
        {
            // When notification fails, the old value is restored. A primary-key change that leaves
            // no key removes the row from the validation manager before the exception is rethrown.
            populateAttribute(index, origValue);
            AttributeDefImpl attr = getAttributeDefImpl(index);
            if(attr.isPrimaryKey() &&
               getPrimaryKey() == null)
                removeFromValidationManager();
            throw ex;
        }
    }

}
