/*
 * Declares a minimal iteration contract: check for more elements, fetch the next one, and remove
 * the current one.
 */
package oracle.jbo.server.java.util;

public interface Iterator
{
  public boolean hasNext();
  public Object next();
  public void remove();
}
