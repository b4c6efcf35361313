package oracle.jbo.server.remote;

import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import oracle.jbo.AttributeList;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.JboWarning;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.PiggybackInput;
import oracle.jbo.common.SvcMsgDataRow;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.domain.LobStreamInterface;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ApplicationModuleRemoteAdapter;
import oracle.jbo.server.AttributeDefImpl;
import oracle.jbo.server.ContainerObjectListener;
import oracle.jbo.server.ViewLinkImpl;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowSetImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.Response;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
  * Server side adapter used for calling application module
  * methods from a remote client.
  */
public abstract class AbstractRemoteApplicationModuleImpl implements ApplicationModuleRemoteAdapter,
                                                                     ViewClearCacheListener,
                                                                     WSApplicationModuleMarshaller,
                                                                     TransactionStateListener, JboExceptionHandler 
{
  /**
   * Sets the implementation of the application module for this adapter.
   * @param adaptee The implementation object.
   */
  public void setAdaptee(ApplicationModuleImpl adaptee) {
    if (mAppModuleImpl != null) {
      mAppModuleImpl.removeContainerListener(containerObjListener);
      removeTransactionListener();
    }
    if (adaptee != null) {
      adaptee.addContainerListener(containerObjListener);
      adapt(adaptee);
      addTransactionListener();
    } else
      mAppModuleImpl = null;
  }

  protected void releaseAdaptee(SessionCookie cookie) {
    int rl = getAdaptee().getReleaseLevel();
    setAdaptee(null);    
    if ((rl & 2) > 0)
      cookie.releaseApplicationModule(0); 
    else
      cookie.releaseApplicationModule(3); 
  }  
    

  public ApplicationModuleImpl getAdaptee() {
    return mAppModuleImpl;
  }

  private int createDetailRowSet(Request request, int opCode) {
    RuntimeViewRowSetIteratorInfo rvi = getSourceAsRVI(request);
    Object[] params = ((RequestParams)request).getObjectParams();
    RowSet rs = null;
    if (rvi != null)
      rs =
          rvi.getRowSetIterator().createDetailRowSet((String)params[0], (String)params[1]);
    getSvcMsgManager().addEntry(getMarshaller().marshalRowSet(rs));
    return opCode;
  }

  private int getDetailRowSets(Request request, int opCode) {
    RuntimeViewRowSetIteratorInfo rvi = getSourceAsRVI(request);
    RowSet rs = null;
    Response[] rowsets = null;
    if (rvi != null) {
      RowSet[] drsarr = rvi.getRowSetIterator().getDetailRowSets();
      if (drsarr.length != 0) {
        rowsets = new Response[drsarr.length];
        for (int i = 0; i < drsarr.length; i++) {
          rs = drsarr[i];
          rowsets[i] = getMarshaller().marshalRowSet(rs);
        }
      }
    }
    if (rowsets == null)
      rowsets = new Response[0];
    setArrayResponse(4321, rowsets);
    return opCode;
  }


  /**
   * Processes the entries of an inbound piggyback.
   * @param piggyback The inbound message to process
   * @return the result of processing the entries, or true if there are none
   */
  public boolean processPiggyback(byte[] piggyback) {
    if (piggyback != null && piggyback.length > 4) {
      return processSvcMsgEntries(new PiggybackInput(piggyback)
      .getPiggybackEntries());
    } else
      return true;
  } // processPiggyback()

  public boolean processServiceMessage(ServiceMessage request) {
    boolean rowSetsOpen = readServiceMessage(request);
    finishSyncWorkingSet(null, true);
    getSvcMsgManager().marshalServiceMessage(this);
    return rowSetsOpen;
  }

  protected ServiceMessage getOutboundServiceMessage() {
    return getSvcMsgManager().marshalServiceMessage(this);
  }

  public byte[] getPiggyback() {
    return getSvcMsgManager().getPiggyback(true, this);
  }

  private int isExecuted(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    boolean isExecuted = false;
    if (rowSet != null)
      isExecuted = rowSet.isExecuted();
    setBooleanResponse(4150, isExecuted);
    return opCode;
  }

  private int setForwardOnly(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    RequestParams params = (RequestParams)request;
    if (rowSet != null)
      rowSet.setForwardOnly(params.getBooleanParams()[0]);
    return opCode;
  }

  private int getAccessMode(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    RequestParams params = (RequestParams)request;
    byte accessMode = 0;
    if (rowSet != null) 
      accessMode = rowSet.getAccessMode();
    setIntResponse(4163, accessMode);
    return opCode;
  }

  private int setAccessMode(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    RequestParams params = (RequestParams)request;
    if (rowSet != null) 
      rowSet.setAccessMode((byte)params.getIntParams()[0]);
    return opCode;
  }

  private int setAssociationConsistent(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    RequestParams params = (RequestParams)request;
    if (rowSet != null)
      rowSet.setAssociationConsistent(params.getBooleanParams()[0]);
    return opCode;
  }

  private int isFetchComplete(Request request, int opCode) {
    ViewRowSetImpl rowSet = getSourceAsVRS(request);
    boolean isFetchComplete = false;
    if (rowSet != null)
      isFetchComplete = rowSet.isFetchComplete();
    setBooleanResponse(4152,
                       isFetchComplete);
    return opCode;
  }

  private int findViewLinkAccessor(Request request, int opCode) {
    ViewObjectImpl vo = getSourceAsVO(request);
    RequestParams params = (RequestParams)request;
    ObjectMarshallerImpl marshaller = getMarshaller();
    ViewLinkImpl vli =
      (ViewLinkImpl)marshaller.getObject(params.getObjectParams()[0],
                                         class$oracle$jbo$server$ViewLinkImpl != null ? class$oracle$jbo$server$ViewLinkImpl :
                                         (class$oracle$jbo$server$ViewLinkImpl =
                                          AbstractRemoteApplicationModuleImpl.class$("oracle.jbo.server.ViewLinkImpl")));
    int index = -1;
    if (vo != null && vli != null) {
      AttributeDefImpl ad = (AttributeDefImpl)vo.findViewLinkAccessor(vli);
      if (ad != null)
        index = ad.getIndex();
    }
    setIntResponse(4196, index);
    return opCode;
  }
  
  private int invokeDomainMethod(Request request, int opCode) {        
    RequestParams params = (RequestParams)request;
    int[] intParams = params.getIntParams();
    Object[] objectParams = params.getObjectParams();
    Object rowKey = objectParams[0];
    int attrIndex = intParams[0]; 
    String path = (String)objectParams[1];
    boolean shouldMarshalState = params.getBooleanParams()[0];
    String methodName = (String)objectParams[2];
    String[] argClassName = (String[])objectParams[3];
    Object[] args = (Object[])objectParams[4];
    LobInterface lili = findLob(rowKey, attrIndex, path);
    Object result = null;
    try {
      // names without a package are primitive types
      Class[] classParams = new Class[argClassName.length];
      for (int i = 0; i < argClassName.length; i++) {
        String clsName = argClassName[i];
        if (clsName.indexOf('.') == -1) {
             if (clsName.equals("int")) {
                classParams[i] = int.class;
             }  
           else if (clsName.equals("boolean")) {
                classParams[i] = boolean.class;
             } 
           else if (clsName.equals("byte")) {
                classParams[i] = byte.class;
             } 
           else if (clsName.equals("double")) {
                classParams[i] = double.class;
             } 
           else if (clsName.equals("long")) {
                classParams[i] = long.class;
             } 
           else if (clsName.equals("short")) {
                classParams[i] = short.class;
             } 
           else if (clsName.equals("float")) {
                classParams[i] = float.class;
             } 
          else if (clsName.equals("char")) {
                classParams[i] = char.class;
             } 
          else {
           classParams[i] = Class.forName(argClassName[i]);       
          }
        } else {
           classParams[i] = Class.forName(argClassName[i]);       
        }
      }
                // arguments sent as RequestParams refer to other lobs
                for (int i = 0; i < args.length; i++) {                 
                     if (args[i] instanceof RequestParams) {        
              RequestParams newparams = (RequestParams) args[i];
              LobInterface li = findLob(newparams.getObjectParams()[0], newparams.getIntParams()[0], (String)newparams.getObjectParams()[1]);
              args[i] = li;
           }
                }
      Method m = lili.getClass().getMethod(methodName, classParams);
      try {
        result = m.invoke(lili, args);
      } catch (InvocationTargetException e) {
             Throwable cause = e.getCause();
             // an oracle.ord.im.ExpectedSQLException is ignored
             if(cause == null || !cause.getClass().getName().equals("oracle.ord.im.ExpectedSQLException"))
                    throw e;
      }

      Object[] resultArray = new Object[] { 
        result,
        shouldMarshalState ? SvcMsgDataRow.marshalValue(lili, getMarshaller()) :
        null
      };      
  
      setArrayResponse(4254, resultArray);
    } catch (JboException e) {
      throw  e;
    } catch (Exception e) {
      throw new JboException(e);
    }
   
    return  opCode;
  }

  private int readLob(Request request, int opCode) {   
    Object id = ((Request)request).getSourceId();
    RequestParams params = (RequestParams)request;
    int[] intParams = params.getIntParams(); 
    int attrIndex = intParams[0]; 
    int offset = intParams[1]; 
    int length = intParams[2]; 
    boolean isCharacterStream = params.getBooleanParams()[0]; 
    String path = (String)params.getObjectParams()[0]; 
    Object result = null;
    if(!isCharacterStream)     {  
      byte[] resultBytes = null;
      byte[] byteArray = new byte[length];
      int totalNumBytesRead = 0;
      int numBytesRead;
      // keep reading while a short read leaves part of the requested length
      while (true) {
        try {
          numBytesRead = ((LobStreamInterface)findLob(id, attrIndex, path)).getInputStream().read(byteArray, offset, length);
        } catch (IOException e) {
          throw new JboException(e);
        }
        if (numBytesRead > 0) {
          if (numBytesRead < length) {
            if (resultBytes == null) {
              resultBytes = new byte[numBytesRead];
            } else {
              byte[] tempbytearray = resultBytes;
              resultBytes = new byte[totalNumBytesRead + numBytesRead];
              System.arraycopy(tempbytearray, 0, resultBytes, 0, totalNumBytesRead);
            }
            System.arraycopy(byteArray, 0, resultBytes, totalNumBytesRead, numBytesRead);
            totalNumBytesRead += numBytesRead;
            length = length - numBytesRead;
            if (length == 0) {
              break;
            }
          } else {
            resultBytes = byteArray;
            break;
          }
        } else {
          break;
        }
      }
      result = resultBytes;     
    }    else {     
      char[] resultChars = null;
      char[] charArray = new char[length];
      int numCharsRead;
      int totalNumCharsRead = 0;

      try {
        numCharsRead = ((LobStreamInterface)findLob(id, attrIndex, path)).getCharacterStream().read(charArray, offset, length);
      } catch (IOException e) {
        throw new JboException(e);
      }

      if (numCharsRead > 0) {
        if (numCharsRead < charArray.length) {
           resultChars = new char[numCharsRead];
           System.arraycopy(charArray, 0, resultChars, 0, numCharsRead);
        }   
        else {
           resultChars = charArray;
        }
      }
      result = resultChars;     
    }
    setObjectResponse(4137, result);

    return opCode;
  }

 private int writeLob( Request request, int opCode ) {   
    Object id = request.getSourceId(); 
    RequestParams params = (RequestParams) request;
    Object[] objectParams = ( Object[] ) params.getObjectParams();
    int attrIndex = params.getIntParams( )[ 0 ];
    boolean isCharacterStream = params.getBooleanParams( )[0]; 
    String path = ( String ) objectParams[ 0 ];
    byte[] bytes;
    char cbytes[];

    try {      
      if(!isCharacterStream)     { 
        bytes = ( byte[] ) objectParams[ 1 ];
        if (bytes.length != 0)
          ( (LobStreamInterface)findLob(id,attrIndex,path)).getOutputStream().write(bytes,0,bytes.length);
        else 
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeOutputStream();                           
      } 
      else {      
        cbytes = ( char[]) objectParams[ 1 ];
        if (cbytes.length != 0)
          ( (LobStreamInterface)findLob(id,attrIndex,path)).getCharacterOutputStream().write(cbytes,0,cbytes.length); 
        else     
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeCharacterOutputStream();                           
      }     
    } catch( IOException e ) { 
      throw new JboException( e ); 
    }
    return opCode;
  }
 private int closeLob( Request request, int opCode ) { 
    Object id = request.getSourceId(); 
    RequestParams params = (RequestParams) request;
    int attrIndex = params.getIntParams()[ 0 ];
    boolean isByteArray = params.getBooleanParams()[ 0 ];
    boolean isCharacterStream = params.getBooleanParams()[1]; 
    String path = (String) params.getObjectParams()[0];

    if(!isCharacterStream)    {       
        if(isByteArray)
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeInputStream();
        else 
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeOutputStream();                           
    } 
    else {              
        if(isByteArray)
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeCharacterStream();
        else
          ( (LobStreamInterface)findLob(id,attrIndex,path)).closeCharacterOutputStream();                           
    }     
    return opCode;
  }

  /**
   * Finds a lob in a row; attrNames is a dot-separated path of attribute
   * indexes leading to the lob attribute.
   */
  LobInterface findLob(Object id, int attrIndex ,String attrNames) { 
    ObjectMarshallerImpl marshaller =  getMarshaller();
    RuntimeViewRowSetIteratorInfo rvi =
      (RuntimeViewRowSetIteratorInfo)marshaller.getObject(id,
                                                          class$oracle$jbo$server$remote$RuntimeViewRowSetIteratorInfo != null ? class$oracle$jbo$server$remote$RuntimeViewRowSetIteratorInfo :
                                                          (class$oracle$jbo$server$remote$RuntimeViewRowSetIteratorInfo =
                                                           AbstractRemoteApplicationModuleImpl.class$("oracle.jbo.server.remote.RuntimeViewRowSetIteratorInfo")));
    LobInterface li = null;
    if (rvi != null) {      
      AttributeList al = rvi.getRowFromHandle(new Integer(attrIndex));
      int i = 0;
      do {  
        i = attrNames.indexOf('.');
        if(i > 0 ) {
          String current = attrNames.substring(0,i);
          attrNames = attrNames.substring(i+1);
          al = (AttributeList)al.getAttribute(new Integer(current).intValue());
          if( al == null) {
             break;
          }
        }
        else {                    
            li = (LobInterface)al.getAttribute(new Integer(attrNames).intValue());
            break;
        }
      } while(true);
    }
    return li;
  }
  
  private int getDomainValue(Request request, int opCode) {     
        Object[] objectParams = ((RequestParams)request).getObjectParams();         
        String className = (String)objectParams[0];         
        String[] argClassName = (String[])objectParams[1];        
        Object[] args =  (Object[])objectParams[2];
        Object result = null;
        Class[] classParams = new Class[argClassName.length + 1];
    try { 
      for (int i = 0; i < argClassName.length; i++) 
        classParams[i] = JBOClass.forName(argClassName[i]);
      classParams[argClassName.length] = class$oracle$jbo$ApplicationModule != null ? class$oracle$jbo$ApplicationModule :
       (class$oracle$jbo$ApplicationModule = AbstractRemoteApplicationModuleImpl.class$("oracle.jbo.ApplicationModule"));
      Object[] newArgs = new Object[args.length + 1];
      System.arraycopy(args, 0, newArgs, 0, args.length);
      newArgs[args.length] = mAppModuleImpl;
      java.lang.Class clsObject = JBOClass.forName(className);
      java.lang.reflect.Method m = clsObject.getMethod("createInstanceWithAM", classParams);
      result = m.invoke(clsObject, newArgs);
    }  catch(Exception e) {
        Throwable t = e;
        if(t instanceof java.lang.reflect.InvocationTargetException)
             t = ((java.lang.reflect.InvocationTargetException)e).getTargetException();                    
        if(t instanceof JboException)
             throw (JboException)t;
        else
            throw new JboException(t);
    }     
        setObjectResponse(4253, result);     
        return opCode;   
  }

  public void handleException(Exception e, boolean cleanup) {
    //Do Nothing
  }

  public void handleWarning(JboWarning e) {
    SvcMsgResponseException cmd = new SvcMsgResponseException(getRequestName(), e);
    getSvcMsgManager().addEntry(cmd);
  }

  public void finishedProcessingPiggyback(Exception[] releaseExceptions) {
  }

  private int findRSIForEntity(Request request, int opCode) { 
    ApplicationModuleImpl am = getSourceAsAM(request);
    RequestParams params = (RequestParams)request;
    Object[] objectParams = params.getObjectParams();
    RowSetIterator[] rsis = new RowSetIterator[objectParams.length - 1];
    for (int i = 0; i < objectParams.length; i++) {
      rsis[i] =
          (RowSetIterator)getMarshaller().getObject(objectParams[i], class$oracle$jbo$RowSetIterator != null ? class$oracle$jbo$RowSetIterator :
          (class$oracle$jbo$RowSetIterator = AbstractRemoteApplicationModuleImpl.class$("oracle.jbo.RowSetIterator")));
    }
    ResponseValues response =
      getMarshaller().marshalRowSetIterator(am.findRSIForEntity(rsis,
                                                                  params.getIntParams()[0]));
    getSvcMsgManager().addEntry(response);
    return opCode;
  }
 
  private int findByEntity(Request request, int opCode) { 
    RuntimeViewRowSetIteratorInfo rsi = getSourceAsRVI(request);
    Object sourceId = request.getSourceId(); 
    RequestParams params = (RequestParams) request;
    int rowLimit = params.getIntParams()[ 0 ]; 
    int rangeSize = params.getIntParams()[ 1 ];
    
    if (rsi != null) {
      RowSetIterator rowsetIterator = rsi.getRowSetIterator();
      Row[] rows = rowsetIterator.findByEntity(rowLimit, rangeSize);      
      if( rows != null && rowsetIterator != null)  			      	  
        packUpRows(rowsetIterator,sourceId,rows);             
    }
    
    return opCode;
  } 

  private int readRowSetXML(Request request, int opCode)
  {  
    RowSet rowset = getSourceAsVRS(request);
    if (rowset != null) {
      RequestParams params = (RequestParams) request;      
      rowset.readXML(JboXMLUtil.convertStringToElement((String) params.getObjectParams()[0]), params.getIntParams()[0]);
    }
    return opCode;
  }
    
  private int writeRowSetXMLWithMap(Request request, int opCode)
  {    
    RowSet rowset = getSourceAsVRS(request);
    Node node = null;
    if (rowset != null) {
      RequestParams params = (RequestParams) request;
      HashMap refMap = (HashMap) params.getObjectParams()[0];
      long options = params.getLongParams()[0];
      node = rowset.writeXML(options, refMap);
    }
    setObjectResponse(4162, JboXMLUtil.streamXMLNodeToString(node));
    return opCode;    
  }   
  
  private int writeRowSetXML(Request request, int opCode)
  {    
    RowSet rowset = getSourceAsVRS(request);
    Node node = null;
    if (rowset != null) {
      RequestParams params = (RequestParams) request;
      int nestLevel = params.getIntParams()[0];
      long options = params.getLongParams()[0];
      node = rowset.writeXML(nestLevel, options); 
    }
    setObjectResponse(4161, JboXMLUtil.streamXMLNodeToString(node));
    return opCode;    
  }
      
  private int readRowXML(Request request, int opCode)
  {    
    RequestParams params = (RequestParams) request;
    int level = params.getIntParams()[1];
    Element xmlDoc = JboXMLUtil.convertStringToElement((String) params.getObjectParams()[0]);
    Row row = getRowFromReq(request, null);   
    if(row != null)
      row.readXML(xmlDoc, level);
    return opCode;
  }
  
  private int findAndReadRowXML(Request request, int opCode)
  {       
    ViewObjectImpl vo = getSourceAsVO(request);   
    if (vo != null) {      
      RequestParams params = (RequestParams) request;
      int level = params.getIntParams()[0];      
      String xmlDocStr = (String) params.getObjectParams()[0];       
      vo.readRowXML(JboXMLUtil.convertStringToElement(xmlDocStr), level);
    }
    return opCode;
  }   

  private transient ApplicationModuleImpl mAppModuleImpl;
  private transient ContainerObjectListener containerObjListener;

  private static Class class$oracle$jbo$RowSetIterator;
  private static Class class$oracle$jbo$ApplicationModule;
  private static Class class$oracle$jbo$server$remote$RuntimeViewRowSetIteratorInfo;
  private static Class class$oracle$jbo$server$ViewLinkImpl;
}
