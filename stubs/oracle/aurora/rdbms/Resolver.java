// Stand-in for the in-database JVM's oracle.aurora.rdbms.Resolver: a resolver spec "((pattern schema) ...)" whose patterns say which class names it serves (from the class path).
package oracle.aurora.rdbms;

import java.util.ArrayList;
import java.util.List;

public class Resolver
{
  private final List mPatterns = new ArrayList();
  private final List mSchemas = new ArrayList();

  /**
   * Parses a spec such as "((* SCOTT) (oracle.jbo.* PUBLIC))". Each inner term is a class-name
   * pattern ("*", a prefix ending in "*", or an exact name) and an optional schema name.
   */
  public Resolver(String spec)
  {
    if (spec == null)
      throw new IllegalArgumentException("null resolver spec");
    String s = spec.trim();
    if (!s.startsWith("(") || !s.endsWith(")"))
      throw new IllegalArgumentException("bad resolver spec: " + spec);
    s = s.substring(1, s.length() - 1);
    int i = 0;
    while (i < s.length())
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c))
      {
        i++;
        continue;
      }
      if (c != '(')
        throw new IllegalArgumentException("bad resolver spec: " + spec);
      int end = s.indexOf(')', i);
      if (end < 0)
        throw new IllegalArgumentException("bad resolver spec: " + spec);
      String[] parts = s.substring(i + 1, end).trim().split("\\s+");
      if (parts.length == 0 || parts[0].length() == 0)
        throw new IllegalArgumentException("bad resolver spec: " + spec);
      mPatterns.add(parts[0]);
      mSchemas.add(parts.length > 1 ? parts[1] : null);
      i = end + 1;
    }
  }

  /**
   * The resolver that serves every class name.
   */
  public static Resolver defaultResolver()
  {
    return new Resolver("((* ))");
  }

  /**
   * Appends the terms of another resolver; they are consulted after this one's.
   */
  public void concatenate(Resolver other)
  {
    mPatterns.addAll(other.mPatterns);
    mSchemas.addAll(other.mSchemas);
  }

  /**
   * Only patterns decide; schemas are kept for toString alone, whereas the database resolver looks
   * the class up in that schema.
   */
  boolean matches(String className)
  {
    for (int i = 0; i < mPatterns.size(); i++)
    {
      String p = (String) mPatterns.get(i);
      if (p.endsWith("*"))
      {
        if (className.startsWith(p.substring(0, p.length() - 1)))
          return true;
      }
      else if (p.equals(className))
        return true;
    }
    return false;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer("(");
    for (int i = 0; i < mPatterns.size(); i++)
    {
      buf.append('(').append(mPatterns.get(i));
      if (mSchemas.get(i) != null)
        buf.append(' ').append(mSchemas.get(i));
      buf.append(')');
    }
    return buf.append(')').toString();
  }
}
