/*
 * Passes a value when its trimmed text equals the text of some list entry, or when it is null or
 * empty. The list comes from the constructor, the "List" property (which must hold a Vector) or an
 * XML string array; convertToVector builds one from colon-separated text.
 */
package oracle.jbo.rules;

import java.util.HashMap;
import java.util.Vector;

import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

public class JboListValidator
  extends JboAbstractValidator
{
  Vector mList;

  public JboListValidator()
  {
    setDefaultDescription("01303");
  }

  JboListValidator(boolean bInverse)
  {
    mbInverse = bInverse;
    setDefaultDescription("01303");
  }
  
  public JboListValidator(boolean inverse, Vector vec)
  {
    mbInverse = inverse;
    setList(vec);     
    setDefaultDescription("01303");
  }
  
  public boolean validateValue(Object value)
  {
    // Null and empty values count as valid.
    if ( value == null || value.toString().length() == 0 )
      return true;

    Vector list = getList();
    if ( list != null )
    {      
      for(int i=0;i<list.size();i++)
      {    
        Object listVal = list.elementAt(i);
        // Only the incoming value is trimmed, and null entries are skipped, so value " A " matches
        // entry "A" but value "A" does not match entry " A".
        if ( listVal != null &&
             listVal.toString().compareTo(value.toString().trim()) == 0 )
        {
          return true;
        }       
      }    
    }       
    
    return false;
  }

  public void setList(Vector vec) 
  {
    mList = vec;
  }

  public Vector getList()
  {
    return mList;
  }

  public String toString()
  {
    // Each entry is followed by a space, so entries a and b give "List(a b )".
    String str = "List(";
    if ( mList != null )
    {    
      for (int i = 0; i < mList.size(); i++)
      {
        str += mList.elementAt(i).toString();
        str += " ";
      }
    }
    str += ")";
    return str; 
  }

  public static Vector convertToVector(String listVal )
  {
    Vector v = new Vector(8);
    int bIndex = 0;
    int index = listVal.indexOf(":");
    
    if ( index == -1 )
    {
      // One element list
      v.addElement(listVal);
      return v; 
    }
    
    while( index != -1 )
    {
      // Each element ends at a colon: "a:b:" gives [a, b], and text after the last colon is not
      // added.
      v.addElement(listVal.substring(bIndex,index));     
      bIndex = index + 1;
      index = listVal.indexOf(":",bIndex);
    }

    return v;
  }

  public void initValidatorProperties(HashMap props)
  {
    super.initValidatorProperties(props);
    Object tmp = props.get("List");
    if (tmp != null)
      setList((Vector)tmp);
  }

  public void loadXMLContents(DefElement de)
  {
    super.loadXMLContents(de);
    setList(de.readStringArray("List"));
  }

  public String getDefXMLElementTag()
  {
    return "ListValidationBean";
  }

  public void writeContents(DefWriter jos)
  {
    super.writeContents(jos);
    Vector list = getList();
    if (list != null)
      jos.writeStringArray("List", list.elements());
  }
}
