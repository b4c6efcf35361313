package oracle.jbo.server.remote;

import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import oracle.jbo.ApplicationModule;
import oracle.jbo.ComponentObject;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.NotConnectedException;
import oracle.jbo.Row;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSetIterator;
import oracle.jbo.TransactionStateEvent;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.VariableManager;
import oracle.jbo.ViewClearCacheEvent;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewObject;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.SvcMethodRequest;
import oracle.jbo.common.SvcMsgResponseEvent;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ApplicationModuleRemoteAdapter;
import oracle.jbo.server.ContainerObjectEvent;
import oracle.jbo.server.ContainerObjectListener;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;
import org.w3c.dom.Node;

public abstract class AbstractRemoteApplicationModuleImpl
  implements ApplicationModuleRemoteAdapter, ViewClearCacheListener, WSApplicationModuleMarshaller, 
             TransactionStateListener, JboExceptionHandler
{

  private int writeRowXMLWithMap(Request message, int respId)
  {
    Node node = null;

    RequestParams params  = (RequestParams)message;
    long rowKey           = params.getLongParams()[0];
    HashMap attrDefMap = (HashMap)params.getObjectParams()[0];
    Row row = getRowFromReq(message, null);
    if (row != null)
    {
      node = row.writeXML( rowKey, attrDefMap );
    }
    setObjectResponse( 4141, JboXMLUtil.streamXMLNodeToString( node ) );
    return respId;
  }

  private int writeRowXML(Request message, int respId)
  {
    Node node = null;

    RequestParams params  = (RequestParams)message;
    int attributeCount    = params.getIntParams()[1];
    long rowKey           = params.getLongParams()[0];

    Row row = getRowFromReq(message, null);
    if (row != null)
    {
      node = row.writeXML( attributeCount, rowKey );
    }
    setObjectResponse( 4140, JboXMLUtil.streamXMLNodeToString( node ) );
    return respId;
  }

  /**
   * Implements getMaxFetchSize. Answers -1 if the source is not a view object.
   */
  private int getMaxFetchSize(Request message, int respId)
  {
    ViewObjectImpl vo = getSourceAsVO(message);
    setIntResponse(4192, vo != null ? vo.getMaxFetchSize() : -1);
    return respId;
  }

  /**
   * Implements setMaxFetchSize.
   */
  private int setMaxFetchSize(Request message, int respId)
  {
    ViewObjectImpl vo = getSourceAsVO(message);
    RequestParams request = (RequestParams)message;
    if(vo != null)
      vo.setMaxFetchSize(request.getIntParams()[0]);
    return respId;
  }

  /**
   * Implements getIterMode. Answers 0 if the source is not a row set iterator.
   */
  private int getIterMode(Request message, int respId)
  {
    RuntimeViewRowSetIteratorInfo rsinfo = getSourceAsRVI(message);
    int retval = 0;
    if (rsinfo != null)
      retval = rsinfo.getRowSetIterator().getIterMode();

    setIntResponse(4126, retval);
    return respId;
  }

  /**
   * Implements setIterMode.
   */
  private int setIterMode(Request message, int respId)
  {
    RuntimeViewRowSetIteratorInfo rsinfo = getSourceAsRVI(message);
    int mode = ((RequestParams)message).getIntParams()[0];
    if (rsinfo != null)
      rsinfo.getRowSetIterator().setIterMode(mode);

    return respId;
  }

  /**
   * Implements isRowValidation. Answers 0 when row validation is on, 1 when
   * it is off, and 0 if the source is not a row set iterator.
   */
  private int isRowValidation(Request message, int respId)
  {
    RuntimeViewRowSetIteratorInfo rsinfo = getSourceAsRVI(message);
    int retval = 0;
    if (rsinfo != null)
      retval = rsinfo.getRowSetIterator().isRowValidation() ? 0 : 1;
    setIntResponse(4142, retval);
    return respId;
  }

  /**
   * Implements isRowDead. A row that cannot be found is reported as dead.
   */
  private int isRowDead(Request message, int respId)
  {
    boolean isdead = true;
    Row irow = null;
    try
    {
      irow = getRowFromReq(message, null);
    }
    catch (RowNotFoundException jarne)
    {
      irow = null;
      // row not found, treat it as dead
    }
    if (irow != null)
      isdead = irow.isDead();
    setBooleanResponse(4143, isdead);
    return respId;
  }

  /**
   * Implements setRowValidation.
   */
  private int setRowValidation(Request message, int respId)
  {
    RuntimeViewRowSetIteratorInfo rsinfo = getSourceAsRVI(message);
    boolean immValidFlag = ((RequestParams)message).getBooleanParams()[0];
    if (rsinfo != null)
      rsinfo.getRowSetIterator().setRowValidation(immValidFlag);
    return respId;
  }


  private int getQueryOptimizerHint( Request _reqMessage , int existingStatus)
  {
    ViewObjectImpl vo = getSourceAsVO(_reqMessage);
    setObjectResponse( 4194, vo != null ? vo.getQueryOptimizerHint() : "" );
    return existingStatus;
  }
  private int setQueryOptimizerHint( Request _reqMessage , int existingStatus)
  {
    ViewObjectImpl vo = getSourceAsVO(_reqMessage);
    RequestParams request = (RequestParams)_reqMessage;
    String qoh = (String)request.getObjectParams()[0];
    if(vo != null)
      vo.setQueryOptimizerHint( qoh );
    return existingStatus;
  }
  /**
   * Implements findObject by delegating to the adapted application module.
   */
  public Object findObject(String objectDefName)
  {
    return mAppModuleImpl.findObject( objectDefName);
  }

  /**
   * Implements findApplicationModule. Searches the adapted application module
   * when no application module is given.
   */
  public ResponseValues findApplicationModule(ApplicationModuleImpl appModule, String name)
  {
    ApplicationModule newAppModule = null;
    if (appModule == null)  appModule = mAppModuleImpl;
    newAppModule = appModule.findApplicationModule(name);
    return getMarshaller().marshalApplicationModule((ApplicationModuleImpl)newAppModule);
  }

  /**
   * Implements findViewObjectWithParameters.
   */
  private int findViewObjectWithParameters(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    RequestParams request = (RequestParams)message;

    String voName = (String)request.getObjectParams()[0];
    VariableManager vcm = (VariableManager)request.getObjectParams()[1];
    boolean isExecuteQuery = request.getBooleanParams()[0];

    ViewObjectImpl vo = (ViewObjectImpl)appModule.findViewObjectWithParameters(voName, vcm, false);
    getSvcMsgManager().addEntry(getMarshaller().marshalViewObject(vo));

    if (isExecuteQuery)
    {
      ViewRowSetImpl rs = vo.getDefaultRowSet();
      getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
      getSvcMsgManager().addEntry(getMarshaller().marshalRowSetIterator(rs.getDefaultRowSetIterator()));
    }
    if ((vo != null) && (isExecuteQuery) && (!vo.isExecuted()))
      vo.executeQuery();
    return respId;
  }

  /**
   * Implements findViewObjectUsingEntity.
   */
  private int findViewObjectUsingEntity(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    Object[] paramArray = ((RequestParams)message).getObjectParams();
    Object[] wsObjToLike = (Object[])paramArray[0];
    String entDefName = (String)paramArray[1];
    String[] attrNameArray = (String[])paramArray[2];

    ViewObjectImpl[] voArray = new ViewObjectImpl[wsObjToLike.length];
    for(int i = 0; i < wsObjToLike.length; i++)
      voArray[i] = (ViewObjectImpl)getMarshaller().getObject(wsObjToLike[i], ViewObjectImpl.class);

    ViewObject vo = appModule.findViewObjectUsingEntity(voArray, entDefName, attrNameArray);
    Object[] respParam = new Object[2];
    respParam[0] = getMarshaller().marshalViewObject( (ViewObjectImpl)vo);
    respParam[1] = attrNameArray;

    setArrayResponse(4235, respParam);
    return respId;
  }

  /**
   * Implements transformExceptionParams. The view objects are looked up by
   * name or unmarshalled, depending on the first boolean parameter.
   */
  private int transformExceptionParams(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    RequestParams params  = (RequestParams)message;
    boolean useViewObjectNames = params.getBooleanParams()[0];
    Object[] exObjects = params.getObjectParams();
    ViewObjectImpl[] voArray = new ViewObjectImpl[((Object[])exObjects[0]).length];

    if (useViewObjectNames)
    {
      for(int i = 0; i < voArray.length; i++)
        voArray[i] =
    (ViewObjectImpl)appModule.findViewObject( (String)((Object[])exObjects[0])[i]);
    }
    else
    {
      for(int i = 0; i < voArray.length; i++)
        voArray[i] =
    (ViewObjectImpl)getMarshaller().getObject(((Object[])exObjects[0])[i], ViewObjectImpl.class);
    }
    Object[] exceptionParam =
      appModule.transformExceptionParams(voArray, (String)exObjects[1],
               (String)exObjects[2],
               (Object[])exObjects[3]);
    setArrayResponse(4238, exceptionParam);
    return respId;
  }

  public ResponseValues createLocalApplicationModule(ApplicationModuleImpl appParent, String appDefName, String configName)
  {
    ApplicationModuleImpl child = (ApplicationModuleImpl)appParent.createApplicationModule(appDefName, configName);
    return getMarshaller().marshalApplicationModule(child);
  }

  /**
   * Invokes the named method on the subject by reflection, after
   * unmarshalling the arguments.
   */
  public Object dispatchMethod(Object subject, String methodName, String[] argumentTypeNames,
                Object[] argObjArray)
  throws JboException
  {
    Object retVal = null;
    try
    {
      Class[] argumentTypes = getClassesFromNames(argumentTypeNames);
      Class subjectType = subject.getClass();
      Method meth = subjectType.getMethod(methodName, argumentTypes);
      retVal = meth.invoke(subject, unMarshalArgs(argObjArray, argumentTypeNames == null ? 0 : argumentTypeNames.length));
    }
    catch (JboException jbe)
    {
      throw jbe;
    }
    catch (InvocationTargetException ite)
    {
      Throwable  excp = ite.getTargetException();
      if (excp instanceof JboException)
      {
        throw (JboException)excp;
      }
      else
      {
        throw new JboException(excp);
      }
    }
    catch (Exception e)
    {
      if(e instanceof JboException)
        throw (JboException)e;
      throw new JboException(e);
    }
    return retVal;
  }

  private Object[] unMarshalArgs(Object argMA[], int argArrayLen)
  {
    Object[] retVal = new Object[argArrayLen];
    if(argMA == null)
      return retVal;
    for(int i = 0; i < argArrayLen; i++)
    {
      if (argMA[i] != null)
      {
        retVal[i] = getMarshaller().unMarshal(argMA[i]);
      }
    }
    return retVal;
  }

  private Class[] getClassesFromNames( String[] typeNames )
  throws ClassNotFoundException
  {
    Class[] retArray = null;
    if (typeNames != null)
    {
      retArray = new Class[typeNames.length];
      for(int i = 0; i < typeNames.length; i++)
      {
        retArray[i] = JBOClass.forName(typeNames[i]);
      }
    }
    return retArray;
  }


  void addTransactionListener()
  {
    if ((mAppModuleImpl != null) && (mAppModuleImpl.isRoot()))
    {
      try
      {
        mAppModuleImpl.getTransaction().addTransactionStateListener(this);
        mAppModuleImpl.getTransaction().addViewClearCacheListener(this);
      }
      catch (NotConnectedException jnce){}
    }
  }

  void removeTransactionListener()
  {
    if ((mAppModuleImpl != null) && (mAppModuleImpl.isRoot()) && (mAppModuleImpl.getTransaction() != null))
    {
      try
      {
        mAppModuleImpl.getTransaction().removeTransactionStateListener(this);
        mAppModuleImpl.getTransaction().removeViewClearCacheListener(this);
      }
      catch (NotConnectedException jnce)
      {
      }
    }
  }
  
  public void doneCommit(TransactionStateEvent transactionStateEvent)
  {
    Iterator rsIters = getSvcMsgManager().getIterators().iterator();
    boolean doCacheClear = transactionStateEvent.isClearCache();
    if (doCacheClear)
      while(rsIters.hasNext())
        ((RuntimeViewRowSetIteratorInfo)rsIters.next()).setRefreshCache(true);
    SvcMsgResponseEvent resp =
      new SvcMsgResponseEvent(4312,
            getRequestName(), -1,-1);
    resp.setBooleanValues(new boolean[]{doCacheClear});
    getSvcMsgManager().addEntry(resp);
  }

  public void doneRollback(TransactionStateEvent transactionStateEvent)
  {
    boolean doCacheClear = transactionStateEvent.isClearCache();
    Iterator rsIter = getSvcMsgManager().getIterators().iterator();
    if (doCacheClear)
      while(rsIter.hasNext())
      ((RuntimeViewRowSetIteratorInfo)rsIter.next()).setRefreshCache(true);
    SvcMsgResponseEvent resp =
  new SvcMsgResponseEvent(4313,
              getRequestName(), -1,-1);
    resp.setBooleanValues(new boolean[]{doCacheClear});
    getSvcMsgManager().addEntry(resp);
  }

  public void cacheCleared(ViewClearCacheEvent viewClearCacheEvent)
  {
    ViewObject[] viewObjects = viewClearCacheEvent.getViewObjects();
    int[] voIds = null;
    if(viewObjects != null && viewObjects.length > 0)
    {
      ArrayList idList = new ArrayList();
      for(int i = 0; i < viewObjects.length; i++)
      {
        int refid = getMarshaller().objectId(viewObjects[i]);
        if(refid >= 0)
          idList.add(new Integer(refid));
      }
      if(idList.size() > 0)
      {
        voIds  = new int[idList.size()];
        for(int i = 0; i < voIds.length; i++)
        {
          voIds[i] = ((Integer)idList.get(i)).intValue();
        }
      }
    }
   SvcMsgResponseEvent resp =
      new SvcMsgResponseEvent(4314,
            getRequestName(), -1,-1);
    resp.setObjectValues(new Object[]{voIds});
    getSvcMsgManager().addEntry(resp);
  }


  /**
   * Adds the marshalled return value of a method call to the service message
   * and finishes the working set synchronization.
   * @param name method name
   * @param ret method return value
   */
  protected void addMethodReturnValueToMessage(String name, Object ret)
  {
    Object wrapper = getMarshaller().marshal( ret );
    JboServiceMessage msg = (JboServiceMessage)getSvcMsgManager().getServiceMessage();
    if(wrapper != null && !(wrapper instanceof Serializable))
    {
      // a value that cannot be serialized is answered with a NotSerializableException
      msg.addMethodResponse(name, new NotSerializableException(ret.getClass().getName()));
    }
    else
      msg.addMethodResponse( name, (Serializable)wrapper );


    finishSyncWorkingSet(null, false);
}

  /**
   * Executes a method call on the target of the request, or on the adaptee
   * when the request has no target.
   */
  private int executeMethod(SvcMethodRequest message, int respId)
  throws JboException
  {
    if (respId != 0)
      return respId;
    message.unMarshal(getMarshaller());
    Object target = message.getTarget();
    Object subject;
    if (target == null)
      subject = getAdaptee();
    else
      subject = getMarshaller().unMarshal(target);
    Object retVal = dispatchMethod(subject, message.getMethodName(), message.getMethodArgTypeNames(),
                                   message.getMethodArgs());
    addMethodReturnValueToMessage(message.getMethodName(), getMarshaller().marshal(retVal));
    if (getMarshaller().isInWorkingSet() && retVal instanceof RowSetIterator)
    {
      RuntimeViewRowSetIteratorInfo rsinfo = getSvcMsgManager().getIteratorInfo((RowSetIterator)retVal);
      if (rsinfo != null)
        rsinfo.refreshIfExecuted();
    }
    return 0;
  }

  /**
   * Implements getUserRoles.
   */
  private int getUserRoles(Request message, int respId)
  {
    setArrayResponse(4266, mAppModuleImpl.getSession().getUserRoles());
    return respId;
  }

  /**
   * Implements createApplicationModule.
   */
  private int createApplicationModule(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    Object[] params = ((RequestParams)message).getObjectParams();
    getSvcMsgManager().addEntry(createLocalApplicationModule(appModule, (String)params[0], (String)params[1]));
    return respId;
  }

  /**
   * Implements findApplicationModule.
   */
  private int findApplicationModule(Request message, int respId)
  {
    ApplicationModuleImpl appModule = getSourceAsAM(message);
    Object[] params = ((RequestParams)message).getObjectParams();
    getSvcMsgManager().addEntry(findApplicationModule(appModule, (String)params[0]));
    return respId;
  }

  /**
   * Get Application module names from response
   * @param respValues response of a create or find application module request
   * @return the two names of a create response, null for a find response
   */
  protected String[] getAppModuleNamesFromResponse(ResponseValues respValues)
  {
    SvcMsgResponseValues response = (SvcMsgResponseValues)respValues;
    if(response.getOperation() == 4328)
    {
      return (String[])new String[]{(String)response.getObjectValues()[1], (String)response.getObjectValues()[2]};
    }
    else if(response.getOperation() == 4322)
    {
      return null;
    }
    throw new IllegalArgumentException("Unexpected resp id " + response.getOperation());
  }



  private transient ApplicationModuleImpl mAppModuleImpl;

  private void adapt(ApplicationModuleImpl appModuleImpl)
  {
    mAppModuleImpl = appModuleImpl;
    mAppModuleImpl.setWorkingSetMarshaller(this);
    mAppModuleImpl.setExceptionHandler(this);
    mAppModuleImpl.setRemoteAdapter(this);
  }

  public Object invokeMethod(Object subject, String methodName, String[] argumentTypeNames, Object[] argObjArray)
  {
    return mAppModuleImpl.invokeMethod(subject, methodName, argumentTypeNames, argObjArray);
  }

  public void syncMarshaller(ServiceMessage svcMsg)
{
}

  private JboServiceMessage sendActivationRedirect(JboServiceMessage svcMsg)
  {
    JboServiceMessage retSvcMsg = new JboServiceMessage(svcMsg.getName(), svcMsg.getSyncMode());
    // Send back  activation redirect response
    retSvcMsg.setOutOfBandResponse(new SvcMsgResponseValues(4271, null));
    return retSvcMsg;
  }

  class ContainerObjectAdapter implements ContainerObjectListener
{

    public void componentAdded(ContainerObjectEvent evt) {}

    public void componentRemoved(ContainerObjectEvent evt)
    {
      // report a removed view object or application module in the piggyback response
      // and remove the component from the marshaller
      ComponentObject objToRemove = evt.getComponentObject();
      if(objToRemove instanceof ViewObject)
        getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4177, getRequestName(), getMarshaller().objectId(objToRemove),0));
      else if( objToRemove instanceof ApplicationModule)
        getSvcMsgManager().addEntry(new SvcMsgResponseEvent(4222, getRequestName(), getMarshaller().objectId(objToRemove),0));
      else if(objToRemove instanceof ComponentObject)
      {
        // NOT IMPL
      }
      getMarshaller().removeObject(objToRemove);
    }
  }
}
