/*
 * Holds the persisted description of a view link used inside an application module: its name, the
 * two view object usage names, and how the link is built. A link is built from a view link
 * definition, from an entity association, or from an accessor with source and destination
 * attribute names and an association clause. writeContents writes each non-null part under its own
 * tag, and loadXMLContents reads the same tags back into the fields.
 */
package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

class ViewLinkUsage extends AMCompBase 
{
  
  private String mDefName;
  private String mSrcVOName;
  private String mDestVOName;
  private boolean mReversedUsage;
  private String mEntityAssocName;
  private String mAccessorName;
  private String[] mSrcAttrNames;
  private String[] mDestAttrNames;
  private String mAssocClause;
 
  private void initFields()
  {
    mReversedUsage = false;
  }

  ViewLinkUsage(int defScope) 
  {
    super(defScope);
    initFields();
  }
  
  /**
   * isDef picks which field receives base: true stores it as the view link definition name, false
   * as the entity association name. The other field stays null.
   */
  ViewLinkUsage(int defScope, String vlName,  String base, boolean isDef,
                String srcVOName, String destVOName, boolean isReversed)
  {
   super(defScope);
   initFields();
   setName(vlName);
   if ( isDef ) 
     mDefName = base;
   else
     mEntityAssocName = base;
   mSrcVOName = srcVOName;
   mDestVOName = destVOName;
   mReversedUsage = isReversed;
  }
  
  /**
   * Describes a link built directly between two view objects by matching attributes, so neither a
   * definition name nor an entity association name is set.
   */
  ViewLinkUsage(int defScope, String vlName, String accessorName,  
                String srcVOName, String[] srcAttrNames,
                String destVOName, String[] destAttrNames,
                String assocClause)
  {
   super(defScope);
   initFields();
   setName(vlName);
   mAccessorName = accessorName;
   mSrcVOName = srcVOName;
   mDestVOName = destVOName;
   mSrcAttrNames = srcAttrNames;
   mDestAttrNames = destAttrNames;
   mAssocClause = assocClause;
   
  }
  
  String getDefName()
  {
    return mDefName;
  }
  
  String getEntityAssocName()
  {
    return mEntityAssocName;
  }
  
  String getSrcVOName()
  {
    return mSrcVOName;
  }
  
  String getDestVOName()
  {
    return mDestVOName;
  }
  
  String getAccessorName()
   {
     return mAccessorName;
   }
   
   boolean isReversedUsage()
    {
      return mReversedUsage;
    }
     
   String[] getSrcAttrNames()
  {
    return mSrcAttrNames;
  }

  String[] getDestAttrNames()
  {
    return mDestAttrNames;
  }
  
   String getAssocClause()
  {
    return mAssocClause;
  }
    
   @Override
   public String getDefXMLElementTag() 
   {
    return  "ViewLinkUsage";
   }
   
   @Override
    public void  writeContents(DefWriter jos)
    { 
      // Each part is written only when it is non-null, so a usage carries only the tags for its
      // own kind of link.
      if (mDefName !=null )
        jos.writeString("ViewLinkObjectName",mDefName);
       
      if ( mEntityAssocName != null )
        jos.writeString("EntityAssociation", mEntityAssocName);
      
      if (mSrcVOName != null )
        jos.writeString("SrcViewUsageName",mSrcVOName);
      
      if (mDestVOName != null)
        jos.writeString("DstViewUsageName",mDestVOName);       
        
      if (mSrcAttrNames != null )
      {
        // writeStringArray takes an iterator, so the array is first copied into a list in the same
        // order.
        ArrayList arrList = new ArrayList(mSrcAttrNames.length);
        for ( int j=0; j<mSrcAttrNames.length; j++)
        {
          arrList.add(mSrcAttrNames[j]);
        }
        jos.writeStringArray("SrcViewAttrNames",arrList.iterator());  
      }
      if (mDestAttrNames != null )
      {
        ArrayList arrList = new ArrayList(mDestAttrNames.length);       
        for ( int j=0; j<mDestAttrNames.length; j++)
        {
          arrList.add(mDestAttrNames[j]);
        }
        jos.writeStringArray("DestViewAttrNames",arrList.iterator());  
      }
      if ( mAssocClause != null )
       jos.writeString("AssocClause",mAssocClause);       
   } 
     
    public void loadXMLContents(DefElement xmlElement)
    {
       // Each field is overwritten only when its tag is present, so values already set survive a
       // partial element.
       String strVal = xmlElement.readString("Name");       
       if ( strVal != null )
          setName(strVal);
       
       strVal = xmlElement.readString("ViewLinkObjectName");       
       if ( strVal != null )
          mDefName = strVal;
          
       strVal = xmlElement.readString("EntityAssociation");       
       if ( strVal != null )
          mEntityAssocName = strVal;
          
       strVal = xmlElement.readString("SrcViewUsageName");
       if ( strVal != null )
          mSrcVOName = strVal;
        
       strVal = xmlElement.readString("DstViewUsageName");  
       if (strVal !=null )      
          mDestVOName = strVal;
                  
       ArrayList arrList = xmlElement.readStringArrayList("SrcViewAttrNames"); 
       // An absent or empty list leaves the attribute name array unchanged rather than setting an
       // empty array.
       if ( arrList != null && arrList.size()>0 )
       {
         mSrcAttrNames = new String[arrList.size()];
         for ( int j=0; j<mSrcAttrNames.length; j++ )
         {
           mSrcAttrNames[j] = (String) arrList.get(j);
         }
       }
       
       arrList = xmlElement.readStringArrayList("DestViewAttrNames");  
        if ( arrList != null && arrList.size()>0 )     
        {
          mDestAttrNames = new String[arrList.size()];
          for ( int j=0; j<mDestAttrNames.length; j++ )
          {
            mDestAttrNames[j] = (String) arrList.get(j);
          }
        } 

       strVal = xmlElement.readString("AssocClause");
       if ( strVal != null )
         mAssocClause = strVal;       
   }
    
}
