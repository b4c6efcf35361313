/*
 * Holds a validator's target name and target attribute names, which can be set directly, filled
 * from a property map, or read from and written to XML elements under the same names. Value-only
 * checks always pass, and getValueArray reads a row's values for a set of attribute definitions.
 */
package oracle.jbo.rules;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import oracle.jbo.AttributeDef;
import oracle.jbo.Row;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * Validates a row by checking in another target for a row based on some attribute values.
 * The validator holds
 * <ul>
 * <li>name of the target to check in
 * <li>attributes of the target to check
 * </ul>
 *
 */
public class JboExistsValidator extends JboAbstractValidator
{
  protected String mTargetName;
  protected String[] mTargetAttrNames;


  /**
   * Default constructor
   */
  public JboExistsValidator()
  {
    mbInverse = false;
    setDefaultDescription("01311");
  }

  /**
   * The triggering attribute names come from thisAttrs. All three arrays are stored as given,
   * without copying.
   */
  protected JboExistsValidator(boolean inverse, String rowYName, String[] rowYattrs, String[] thisAttrs)
  {
    mbInverse = inverse;
    mTargetName = rowYName;
    mTargetAttrNames = rowYattrs;
    mTriggeringAttributeNames = thisAttrs;
    setDefaultDescription("01311");
  }

  public String getTargetName()
  {
    return mTargetName;
  }

  public void setTargetName(String targetName)
  {
    mTargetName = targetName;
  }

  public String[] getTargetAttributeNames()
  {
    return mTargetAttrNames;
  }

  public void setTargetAttributeNames(String[] targetAttrNames)
  {
    mTargetAttrNames = targetAttrNames;
  }

  protected void setNewValue(Object value)  throws Exception
  {
  }

  public Object[] getValueArray(Row rowX, AttributeDef[] attrDefs)
  {
    // The result has the same length and order as attrDefs, and each value is read by its
    // attribute index. For example, definitions with indexes 3 and 0 give the row's attribute 3
    // and then attribute 0.
    Object[] valueArr = new Object[attrDefs.length];
    for( int i = 0; i < attrDefs.length; i++ ) 
    {
      valueArr[i] = rowX.getAttribute(attrDefs[i].getIndex());
    }
    return valueArr;
  }

  public boolean validateValue(Object value)
  {
    //Value checks will not have the row/value details, so be safe return true here.
    return true;
  }
  
  public String toString()
  {
    return new String("Exists()");
  }

	public void initValidatorProperties(HashMap props) 
	{
		super.initValidatorProperties(props);
		// Only non-null entries replace the current values. A TargetAttributeNames entry must be a
		// String[], or the cast throws ClassCastException.
		Object val = props.get("TargetName");
		if (val != null) {
			setTargetName((String)val);
		}
    val = props.get("TargetAttributeNames");
    if (val != null)
      setTargetAttributeNames((String[])val);
	}

  public void loadXMLContents(DefElement elem) 
  {
    super.loadXMLContents(elem);
    mTargetName = elem.readString( "Target");
    List al = elem.readStringArrayListElement( "TargetAttributes");
    // A missing or empty TargetAttributes list leaves any earlier attribute names in place.
    if( al != null && al.size() > 0) {
      mTargetAttrNames = (String[]) al.toArray( new String[al.size()]);
    }

  }  
  
  public String getDefXMLElementTag() 
  {
    return "ExistsValidationBean";
  }
  
  public void writeContents( DefWriter jos) 
  {
    super.writeContents( jos);
    // A null target, or a null or empty attribute array, is not written, so no empty elements
    // appear in the output.
    if (mTargetName != null) {
      jos.writeString( "Target", mTargetName);      
    }
    if (mTargetAttrNames != null && mTargetAttrNames.length > 0){
      jos.writeStringArray( "TargetAttributes", 
        new Vector(Arrays.asList(mTargetAttrNames)).elements());      
    }
  }
}
