package oracle.jbo.server.remote;

import com.sun.java.util.collections.HashMap;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import oracle.jbo.AttributeDef;
import oracle.jbo.ComponentObject;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.NameValuePairs;
import oracle.jbo.NoObjException;
import oracle.jbo.SortCriteria;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.DefLocaleContext;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.SerializationUtils;
import oracle.jbo.common.ViewCriteriaMarshaller;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ApplicationModuleRemoteAdapter;
import oracle.jbo.server.AttributeDefImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.Response;
import oracle.svcmsg.ResponseValues;

public abstract class AbstractRemoteApplicationModuleImpl
  implements ApplicationModuleRemoteAdapter,
             ViewClearCacheListener,
             WSApplicationModuleMarshaller,
             TransactionStateListener, JboExceptionHandler
{
  private transient ApplicationModuleImpl mAppModuleImpl;

  private void fetchAttributePropertiesForVOs(ApplicationModuleImpl amImpl,
                                              String[] voDefNames,
                                              String[][] requestedAttrNames,
                                              Locale locale)
  {
    getSvcMsgManager();

    // setup a context that we will pass to get the localized variants
    DefLocaleContext resLocaleCtx =   new DefLocaleContext(locale);

    ArrayList allVoPropsInfo = new ArrayList(voDefNames.length);
    //
    // Loop across all the ViewObjects we want properties for
    //
    for (int i = 0; i < voDefNames.length; i++)
    {
      ViewObjectImpl voImpl = null;
      try
      {
        voImpl = (ViewObjectImpl)amImpl.findViewObject(voDefNames[i]);
      }
      catch (NoObjException nox)
      {
        // the view object name is not findable; it is skipped
        if (Diagnostic.isOn())
          Diagnostic.println("Ignoring NoObjException in fetchAttributeProperties for ViewObject:" + voDefNames[i]);
      }
      if (voImpl != null)
      {
        // == Marshal the ViewObject definition
        ResponseValues voDefResponse = getMarshaller().marshalViewObject(voImpl);

        Object[] voTypeInfo = getVOAttributeDefInfo(voImpl);

        AttributeDef[] attrDefs;
        if (requestedAttrNames != null &&
            i < requestedAttrNames.length &&
            requestedAttrNames[i] != null)
        {
          String[] attrNames = requestedAttrNames[i];
          attrDefs = new AttributeDef[attrNames.length];
          for (int j = 0; j < attrNames.length; j++)
          {
            String attrName = attrNames[j];
            AttributeDef jattr = voImpl.lookupAttributeDef(attrName);
            attrDefs[j] = jattr;
          }
        }
        else
        {
          // no attribute names requested: fetch the properties for all attributes
          attrDefs = voImpl.getAttributeDefs();
        }
        
        int[] attrVOIndices =  new int[attrDefs.length];
        Hashtable[] attrProps =  new Hashtable[attrDefs.length];
        
        for (int j = 0; j < attrDefs.length; j++)
        {
          int voAttrIndex = -1;
          Hashtable jattrProps = null;
          AttributeDefImpl jattr = (AttributeDefImpl)attrDefs[j];
          if (jattr != null)
          {
            voAttrIndex = jattr.getIndex();
            jattrProps = jattr.getProperties();
            if (jattrProps == null)
              jattrProps = new Hashtable(5);
            
            HashMap localeResources = jattr.getHintsFromResource(resLocaleCtx);
            if (localeResources != null)
            {
              jattrProps.put("__bc4j_res__", localeResources);              
            }
          }
          attrProps [j] = jattrProps;
          attrVOIndices [j] = voAttrIndex;
        }

        allVoPropsInfo.add(new Object[]{voDefResponse, voTypeInfo, attrVOIndices, attrProps});
      }
    }
    setArrayResponse (4252, allVoPropsInfo.toArray());
  }

  private int fetchAttributePropertiesMap(Request svcReq, int flags)
  {
    ApplicationModuleImpl appModuleImpl = getSourceAsAM(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    Object[] objParams = svcParams.getObjectParams();
    java.util.HashMap deferedAttributes;
    deferedAttributes = (java.util.HashMap)objParams[0];
    Locale locale = (Locale)objParams[1];
    
    // now turn the map back into parallel arrays of VO names and attribute names
    Iterator it = deferedAttributes.keySet().iterator();
    String[] voDefNames = new String[deferedAttributes.size()];
    ArrayList attrNameParams = new ArrayList(deferedAttributes.size());

    int i = 0;
    while (it.hasNext())
    {
      voDefNames[i] = (String)it.next();
      ArrayList al = (ArrayList)deferedAttributes.get(voDefNames[i]);
      if (al == null)
      {
        attrNameParams.add(null);
      }
      else
      {
        String[] attributeNames = (String[])al.toArray(new String[al.size()]);
        attrNameParams.add(attributeNames);
      }
      i++;
    }
    String[][] requestedAttrNames = (String[][])attrNameParams.toArray(new String[attrNameParams.size()][]);
    fetchAttributePropertiesForVOs(appModuleImpl, voDefNames, requestedAttrNames, locale);
    return flags;
  }

  private int applyVOSortCriteria(Request svcReq, int flags)
  {
    ApplicationModuleImpl amImpl = getSourceAsAM(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    Object[] oparams = svcParams.getObjectParams();
    java.util.HashMap vosMap = (java.util.HashMap)oparams[0];
    for (String vodeful : (Set<String>)vosMap.keySet())
    {
      SortCriteria[] srtCriteria = (SortCriteria[])vosMap.get(vodeful);
      ViewObject vo = (ViewObject)amImpl.findViewObject (vodeful);
      if (vo != null)
        JboEnvUtil.applyVOSortCriteria (vo, srtCriteria);
    }
    return flags;
  }

  private int createAndInitRow(Request svcReq, int flags)
  {
    RuntimeViewRowSetIteratorInfo rsiInfo = null;
    if( flags == 0 )
      rsiInfo = getSourceAsRVI (svcReq);
    RequestParams svcParams = (RequestParams)svcReq;

    Object sid = svcReq.getSourceId();
    
    int rsiId = sid instanceof Integer?((Integer)sid).intValue():-1;
    
    String[] attrnames  = (String[])svcParams.getObjectParams()[0];
    Object[] attridxval  = (Object[])svcParams.getObjectParams()[1];
    if (rsiInfo != null)
    {
      int batchSize = 0;

      ViewRowImpl vrimpl = 
          (ViewRowImpl)rsiInfo.getRowSetIterator().createAndInitRow(new NameValuePairs (attrnames, attridxval));
      // now, marshal the new row into the piggyback queue
      PiggybackManager pbMgr = getSvcMsgManager();
      ResponseValues svcResp = rsiInfo.sMakeSvcMsgRow (getMarshaller(), 2,
                                                       rsiId, batchSize, vrimpl,
                                                       vrimpl.getHandle(), vrimpl.getNewRowState(), null);

      pbMgr.addEntry(svcResp);
    }
    return flags;
  }

  private int createRow(Request svcReq, int flags)
  {
    RuntimeViewRowSetIteratorInfo rsiInfo = null;
    if( flags == 0 )
      rsiInfo = getSourceAsRVI (svcReq);

    Object sid = svcReq.getSourceId();
    int rsiId = sid instanceof Integer?((Integer)sid).intValue():-1;
    
    if (rsiInfo != null)
    {
      int batchSize = 0;

      ViewRowImpl vrimpl = (ViewRowImpl)rsiInfo.getRowSetIterator().createRow();
      // now, marshal the new row into the piggyback queue
      PiggybackManager pbMgr = getSvcMsgManager();
      ResponseValues svcResp = rsiInfo.sMakeSvcMsgRow (getMarshaller(), 2,
                                                       rsiId, batchSize, vrimpl,
                                                       vrimpl.getHandle(), vrimpl.getNewRowState(), null);

      pbMgr.addEntry(svcResp);
    }

    return flags;
  }

  private int addDynamicAttribute(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    int attrIdx = -1;
    if (voImpl != null)
    {
      String attrName  = (String)svcParams.getObjectParams()[0];
      AttributeDef attrDef = voImpl.addDynamicAttribute(attrName);
      if (attrDef != null)
        attrIdx = attrDef.getIndex();
    }
    setIntResponse (4188, attrIdx);
    return flags;
  }

  private int getAttrIndicesForEntityAttr(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    int[] attrIndices = new int[0];
    if (voImpl != null)
    {
      Object[] nameArrays  = (Object[])svcParams.getObjectParams();
      String entityDefName = (String)nameArrays[0];
      String entityAttrName = (String)nameArrays[1];
      attrIndices = voImpl.getAttrIndicesForEntityAttr(entityDefName, entityAttrName);
    }
    setObjectResponse (4189, attrIndices);
    return flags;
  }

  // ===================== Where clause properties on ViewObject
  private int getWhereClause(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    setObjectResponse (4182, (voImpl != null)?voImpl.getWhereClause():"");
    return flags;
  }

  private int setWhereClause(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = null;
    if( flags == 0 )
      voImpl = getSourceAsVO(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    String wc  = (String)svcParams.getObjectParams()[0];

    if (voImpl != null)
      voImpl.setWhereClause (wc);
    return flags;
  }

  // ===================== Where clause properties on ViewRowSet
  private int getWhereClauseParams(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = getSourceAsVRS(svcReq);
    setArrayResponse (4155,
                      (vrs != null)?vrs.getWhereClauseParams():new Object[0]);
    return flags;
  }

  private int setWhereClauseParam(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = null;
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    if (vrs != null)
      vrs.setWhereClauseParam (svcParams.getIntParams()[0], svcParams.getObjectParams()[0]);
    return flags;
  }

  private int setWhereClauseParams(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = null;
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    if (vrs != null)
      vrs.setWhereClauseParams ((Object[])svcParams.getObjectParams());
    return flags;
  }

  private int defineNamedWhereClauseParam(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = null;
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;

    if (vrs != null)
    {
      Object[] params = (Object[])svcParams.getObjectParams();
      boolean defineNew = svcParams.getBooleanParams()[0];
      if (defineNew)
        vrs.defineNamedWhereClauseParam ((String)params[0], params[1], (int[])params[2]);
      else
        vrs.setNamedWhereClauseParam ((String)params[0], params[1]);
    }
    return flags;
  }

  private int getNamedWhereClauseParam(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = getSourceAsVRS(svcReq);
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;

    if (vrs != null)
      setObjectResponse (4167,
                         vrs.getNamedWhereClauseParam ((String)svcParams.getObjectParams()[0]));
    return flags;
  }

  private int removeNamedWhereClauseParam(Request svcReq, int flags)
  {
    ViewRowSetImpl vrs = null;
    if( flags == 0 )
      vrs = getSourceAsVRS(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;

    if (vrs != null)
    {
      Object[] params = (Object[])svcParams.getObjectParams();
      boolean remove = svcParams.getBooleanParams()[0];

      if (remove)
        vrs.removeNamedWhereClauseParam ((String)params[0]);
      else
        vrs.skipNamedWhereClauseParam ((String)params[0]);
    }
    return flags;
  }

  // ===================== Variable Manager Info
  //
  //  Sends the current VariableManager state (serialized variables and their values)
  //  back in the response
  private int refreshVariables(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }

    Object[] respValues = null;
    if (vmo != null)
    {
      Variable[] svars = vvm.getVariables();
      Object[] objValues = vvm.getVariableValues(svars);
      byte[] svarRep = SerializationUtils.getBytesFromObject(svars,
                                                             svars != null? (svars.length +1) * 85 : -1 );
      respValues = new Object[2];
      respValues [0] = svarRep;
      respValues [1] = objValues;
    }
    setArrayResponse (4480, respValues);
    return flags;
  }


  private int addVariable(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }

    RequestParams svcParams = (RequestParams)svcReq;
    Variable[] svars = null;
    Variable newVariable = null;
    if (vmo != null)
    {
      boolean omitVariables = svcParams.getBooleanParams()[0];

      Object[] a_params = (Object[])svcParams.getObjectParams();
      String variableName = (String)a_params[1];
      Object objValue = SerializationUtils.getObjectFromBytes((byte[])a_params[0]);
      if (!omitVariables)
        svars = vvm.getVariables();

      if (objValue != null)
      {
        vvm.addVariable((Variable)objValue);
      }
      else
      {// create and add by name, and send it back in response
        newVariable = vvm.addVariable(variableName);
      }
    }
    Object[] respValues = new Object[2];
    byte[] svarRep = SerializationUtils.getBytesFromObject(svars,
                                                           svars != null? (svars.length +1) * 85 : -1 );
    respValues[0] = svarRep;
    respValues[1] = newVariable;
    setArrayResponse (4483, respValues);
    return flags;
  }

  private int removeVariable(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }

    RequestParams svcParams = (RequestParams)svcReq;
    Variable[] svars = null;
    Variable removedVariable = null;

    if (vmo != null)
    {
      boolean omitVariables = svcParams.getBooleanParams()[0];

      Object[] a_params = (Object[])svcParams.getObjectParams();
      if (a_params[0] == null)
      {
        vvm.clearVariables();
        if (!omitVariables)
          svars = vvm.getVariables();
      }
      else
      {      
        String variableName = (String)a_params[0];
        if (!omitVariables)
          svars = vvm.getVariables();
        removedVariable = vvm.removeVariable(variableName);
      }
    }
    Object[] respValues = new Object[2];
    byte[] svarRep = SerializationUtils.getBytesFromObject(svars,
                                                           svars != null? (svars.length +1) * 85 : -1 );
    respValues[0] = svarRep;
    respValues[1] = removedVariable;
    setArrayResponse (4484, respValues);
    return flags;
  }

  private int setVariableValue(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }
    RequestParams svcParams = (RequestParams)svcReq;
    if (vmo != null)
    {
      Object[] a_params = (Object[])svcParams.getObjectParams();
      vvm.setVariableValue ((String)a_params[0], a_params[1]);
    }
    return flags;
  }

  // Adds the sent variables the manager does not know yet and replaces the others.
  private int variableChanged(Request svcReq, int flags)
  {
    VariableManagerOwner vmo = null;
    VariableValueManager vvm = null;
    if( flags == 0 )
    {
      ObjectMarshallerImpl marshaller =  getMarshaller();
      vmo = (VariableManagerOwner)marshaller.getObject(svcReq.getSourceId(), VariableManagerOwner.class);
      vvm = vmo.ensureVariableManager();
    }

    RequestParams svcParams = (RequestParams)svcReq;
    if (vmo != null && vvm != null)
    {
      Object[] a_params = (Object[])svcParams.getObjectParams();
      Variable[] vrs = (Variable[])SerializationUtils.getObjectFromBytes((byte[])a_params[0]);
      int length = vrs != null ? vrs.length : 0;
      for (int i = 0; i< length; i++) {
        if (vvm.lookupVariable(vrs[i].getName())== null)
          vvm.addVariable(vrs[i]);
        else
          vvm.replaceVariable(vrs[i]);

      }
    }
    return flags;
  }

  // ===================== Order By Clause properties on ViewObject
  private int getOrderByClause(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    setObjectResponse (4185, (voImpl != null)?voImpl.getOrderByClause():"");
    return flags;
  }

  private int setOrderByClause(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = null;
    if( flags == 0 )
      voImpl = getSourceAsVO(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    String wc  = (String)svcParams.getObjectParams()[0];
    if (voImpl != null)
      voImpl.setOrderByClause (wc);
    return flags;
  }

  private int getViewLinks(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    Response[] respMsgs = null;
    if (voImpl != null)
    {
      ViewLink[] jvls = voImpl.getViewLinks();
      if (jvls.length != 0)
      {
        respMsgs = new Response[jvls.length];
        Response svcResp;
        for (int i = 0; i < jvls.length; i++)
        {
          svcResp = getMarshaller().marshalViewLink (jvls[i]);
          respMsgs[i] = svcResp;
        }
      }
    }
    if (respMsgs == null)
      respMsgs = new Response[0];

    setArrayResponse (4321, respMsgs );
    return flags;
  }

  private int getViewCriteria(Request svcReq, int flags)
  {
    ViewObjectImpl voImpl = getSourceAsVO(svcReq);
    PiggybackManager svcMgr = getSvcMsgManager();
    svcMgr.addEntry (ViewCriteriaMarshaller.toSvcMsgResp(voImpl.getViewCriteria(),
                                                         getRequestName()));
    return flags;
  }

  private int applyViewCriteria(Request svcReq, int flags)
  {
    if( flags == 0 )
    {
      ViewObjectImpl voImpl = getSourceAsVO(svcReq);
      RequestParams svcParams = (RequestParams)svcReq;
      if (voImpl != null)
        voImpl.applyViewCriteria (ViewCriteriaMarshaller.fromSvcMsg(voImpl, svcParams));
    }
    return flags;
  }

  private int removeComponent(Request svcReq, int flags)
  {
    RequestParams svcParams = (RequestParams)svcReq;
    Object obj = getMarshaller().getObject(svcParams.getObjectParams()[0], Object.class);
    if (obj instanceof ComponentObject)
    {
      ComponentObject co = (ComponentObject)obj;
      if (co != null)
        co.remove();
    }
    else if (obj instanceof ViewRowSetImpl)
    {
      ViewRowSetImpl vrs = (ViewRowSetImpl)obj;
      if (vrs != null)
        vrs.closeRowSet();
      getMarshaller().removeObject(vrs);
    }
    else if (obj instanceof RuntimeViewRowSetIteratorInfo)
    {
      RuntimeViewRowSetIteratorInfo rvi = (RuntimeViewRowSetIteratorInfo)obj;
      if (rvi != null && rvi.getRowSetIterator() != null)
        rvi.getRowSetIterator().closeRowSetIterator();
    }
    return flags;
  }

  private int clearEntityCache(Request svcReq, int flags)
  {
    RequestParams svcParams = (RequestParams)svcReq;
    mAppModuleImpl.getTransaction().clearEntityCache((String)svcParams.getObjectParams()[0]);
    return flags;
  }

  private int clearVOCaches(Request svcReq, int flags)
  {
    ApplicationModuleImpl amImpl = getSourceAsAM(svcReq);
    RequestParams svcParams = (RequestParams)svcReq;
    amImpl.clearVOCaches((String)svcParams.getObjectParams()[0], svcParams.getBooleanParams()[0]);
    return flags;
  }
}
