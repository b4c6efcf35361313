// Stand-in for the in-database JVM's oracle.aurora.rdbms.ClassHandle: a handle on one class, loaded on demand.
package oracle.aurora.rdbms;

public interface ClassHandle
{
  Class loadClass() throws ObjectTypeChangedException;
}
