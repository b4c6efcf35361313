// Stand-in for the in-database JVM's oracle.aurora.rdbms.ObjectTypeChangedException: the object behind a handle no longer is the class it was.
package oracle.aurora.rdbms;

public class ObjectTypeChangedException extends Exception
{
  public ObjectTypeChangedException(String name, Throwable cause)
  {
    super(name, cause);
  }
}
