/*
 * Records per-attribute personalization and applies only the settings that were actually made onto
 * an AttributeDefImpl. The settings are the queriable, updateable and selected flags, a default
 * value and a transient expression. The three flags are tri-state ints, so "not set" stays
 * distinct from false. writeContents and loadXMLContents carry the set values to and from XML.
 */
package oracle.jbo.server;

import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

public class PDefAttribute extends PersMetaObject 
{
  private int mQueriable;
  private int mUpdateable;
  private int mSelected;
  private Object mDefaultValue;
  private String mTransientExpression;
  /**
   * Parent row personalization; only the one-argument constructor sets it, and it stays null after
   * the no-argument constructor.
   */
  private PDefRow mParent;
  
  // -1 means not set, 1 true, 0 false
  private void initFields()
  {
    mQueriable = -1;
    mUpdateable = -1;
    mSelected = -1;
  }
  
  
  public PDefAttribute()
  {
    initFields();
  }

  public PDefAttribute(PDefRow parent)
  {
    initFields();
    mParent = parent;
  }


  public int getQueriableValue() { return mQueriable; }
  public boolean isQueriable() { return mQueriable == 1; }
  public void setQueriable(boolean queriable) { mQueriable = (queriable ? 1 : 0); }

  public byte getUpdateableFlag() { return (byte)mUpdateable; }
  /**
   * The byte is widened to int, so passing -1 leaves the flag reading as not set.
   */
  public void setUpdateableFlag(byte updateable) { mUpdateable = updateable; }

  public int getSelectedValue() { return mSelected; }
  public boolean isSelected() { return mSelected == 1; }
  public void setSelected(boolean selected) { mSelected = (selected ? 1 : 0); }  

  public Object getDefaultValue() { return mDefaultValue; }
  public void setDefaultValue(Object v) { mDefaultValue = v; }  

  public String getTransientExpression()  { return mTransientExpression; }
  public void setTransientExpression(String expr) { mTransientExpression = expr; }  

  public DefinitionObject findStaticDefinitionObject(String fullName) 
  {
    return null;
  }

  /**
   * Only ViewObjectImpl and EntityCache instances are personalized; any other object is ignored.
   */
  public void applyPersonalization(Object inst) {    
    if (inst instanceof ViewObjectImpl) {
      ((ViewObjectImpl)inst).personalizeAttributeDef(this);
    } else if (inst instanceof EntityCache) {
      ((EntityCache)inst).personalizeAttributeDef(this);
    }
  }
  
  /**
   * Copies a setting only when it was made: a flag of -1, or a null default or expression, leaves
   * the definition's own value. For example, after setQueriable(false) mQueriable is 0, so
   * attrDef.setQueriable(false) runs, while an untouched updateable flag of -1 is skipped.
   * Properties are applied last.
   */
  void applyAttributePersonalization(AttributeDefImpl attrDef)
  {
    if (mQueriable != -1) {
      attrDef.setQueriable(isQueriable());
    }
    if (mUpdateable != -1) {
      attrDef.setUpdateableFlag(getUpdateableFlag());
    }
    if (mSelected != -1) {
      attrDef.setSelected(isSelected());
    }
    if (mDefaultValue != null) {
      attrDef.setDefaultValue(mDefaultValue);
    }
    if (mTransientExpression != null) {
      attrDef.setTransientExpression(mTransientExpression);
    }
    applyPropertiesPersonalization(attrDef);
  }  

  public void writeChildren(DefWriter jos) 
  {
    super.writeChildren(jos);
    if (mTransientExpression != null) {
      jos.writeUserObject("TransientExpression", mTransientExpression);
    }
  }


  /**
   * The transient expression is not written here; it goes out through writeChildren.
   */
  public void writeContents(DefWriter jos) 
  {
    // A flag is written only when it is set, so a -1 flag produces no element and reads back as
    // unset after loading.
    super.writeContents(jos);
    int intVal;
    if ((intVal = getQueriableValue()) != -1) {
      jos.writeBoolean("IsQueriable", isQueriable());
    }
    if (mUpdateable != -1) {
      jos.writeString("IsUpdateable", AttributeDefImpl.convertUpdateableFlagToString(getUpdateableFlag()));
    }
    if ((intVal = getSelectedValue()) != -1) {
      jos.writeBoolean("IsSelected", isSelected());
    }    
    if (mDefaultValue != null) {
      jos.writeString("DefaultValue", mDefaultValue.toString());
    }
  }

  public void loadXMLContents(DefElement xmlElement) 
  {
    super.loadXMLContents(xmlElement);
    String strVal;
    if ((strVal = xmlElement.readString("Name")) != null) {
      setName(strVal);
    }
    if ((strVal = xmlElement.readString("IsQueriable")) != null) {
      // Boolean.valueOf returns true only for "true", ignoring case. Any other text sets the flag
      // to false rather than leaving it unset.
      setQueriable(Boolean.valueOf(strVal).booleanValue());
    }    
    if ((strVal = xmlElement.readString("IsUpdateable")) != null) {
      setUpdateableFlag(AttributeDefImpl.convertUpdateableStringToFlag(strVal));
    }
    if ((strVal = xmlElement.readString("IsSelected")) != null) {
      setSelected(Boolean.valueOf(strVal).booleanValue());
    }    
    // The default value is kept as the String read here. writeContents writes any default through
    // toString, so a non-String default comes back as its text.
    if ((strVal = xmlElement.readString("DefaultValue")) != null) {
      setDefaultValue(strVal);
    }    
  }
}
