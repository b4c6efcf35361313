package oracle.jbo.mom.xml;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * The write API of a definition: the counterpart of DefElement. Each
 * definition object writes its values (writeContents) and its child objects
 * (writeChildren) through it.
 */
public interface DefWriter
{
  /**
   * Writes a string value, read back by DefElement.readString.
   */
  void writeString(String name, String value);

  /**
   * Writes a boolean value, read back by DefElement.readBoolean.
   */
  void writeBoolean(String name, boolean value);

  /**
   * Writes an int value, read back by DefElement.readInt.
   */
  void writeInt(String name, int value);

  /**
   * Writes a user object (such as an expression) as the text of a child
   * element, read back by DefElement.readUserObjectTrim.
   */
  void writeUserObject(String name, String value);

  /**
   * Writes the strings of the iterator as a string array, read back by
   * DefElement.readStringArrayList.
   */
  void writeStringArray(String name, Iterator values);

  /**
   * Writes the strings of the enumeration as a string array, read back by
   * DefElement.readStringArray.
   */
  void writeStringArray(String name, Enumeration values);

  /**
   * Writes a child definition object (a usage, a validator ...) as a child
   * element.
   */
  void writeObject(Object obj);
}
