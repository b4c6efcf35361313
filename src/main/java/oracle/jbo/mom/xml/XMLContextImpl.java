/*
 * Maps dotted definition names to class path resources and keeps a separate in-memory table of
 * name bindings. lookup turns the name into a document path with JboNameUtil.getDocumentName and
 * tries openResource, then falls back to a path that keeps the last part as an extension. The bind
 * family changes the Hashtable mBindings, and list and listBindings copy matching entries under
 * its lock into a ListEnumeration. The environment is copied when the context is built and again
 * on each getEnvironment call. Subcontexts are not supported.
 */
package oracle.jbo.mom.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;

/**
 * The default XMLContext (created by XMLInitialContextFactory): it finds the
 * definition files on the class path (through JBOClass, so inside the database's
 * own JVM through its class loader).
 * <p>
 * lookup("a.b.Name") opens the resource a/b/Name.xml; a name whose last part
 * is a file extension, such as a project "a.b.Model.jpx", opens a/b/Model.jpx
 * when there is no a/b/Model/jpx.xml. It returns null when neither exists.
 * <p>
 * The namespace is flat. Bindings (bind, rebind, unbind, rename) are kept
 * apart from the files and serve the name substitutions: listBindings(name)
 * gives the binding of that name, if any, and listBindings("") all of them.
 */
public class XMLContextImpl implements XMLContext
{
  /**
   * Syntax for getNameParser's CompoundName: components are read left to right and split at dots,
   * so "a.b.Name" parses into three components.
   */
  private static final Properties NAME_SYNTAX = new Properties();
  static
  {
    NAME_SYNTAX.put("jndi.syntax.direction", "left_to_right");
    NAME_SYNTAX.put("jndi.syntax.separator", ".");
  }

  private Hashtable mEnvironment;
  private Hashtable mBindings;

  public XMLContextImpl(Hashtable environment)
  {
    // Cloning keeps the caller's later changes out of this context, though the copy is shallow and
    // shares keys and values. A null environment gives an empty one.
    mEnvironment = (environment == null) ? new Hashtable() : (Hashtable) environment.clone();
    mBindings = new Hashtable();
  }

  public Object lookup(String name) throws NamingException
  {
    // The empty name gives a new context whose constructor copies this environment, but whose
    // bindings start empty.
    if (name.length() == 0)
      return new XMLContextImpl(mEnvironment);

    InputStream in = openResource(JboNameUtil.getDocumentName(name));
    if (in == null)
    {
      // Fallback for a name ending in an extension: "a.b.Model.jpx" has its last dot before "jpx",
      // giving "a/b/Model" + ".jpx" = "a/b/Model.jpx". With no dot, or only a leading one, there
      // is no second try.
      int dot = name.lastIndexOf('.');
      if (dot > 0)
        in = openResource(name.substring(0, dot).replace('.', '/') + name.substring(dot));
    }
    // Either the open stream, which the caller now holds and closes, or null when neither path was
    // found.
    return in;
  }

  public Object lookup(Name name) throws NamingException
  {
    return lookup(name.toString());
  }

  public Object lookupLink(String name) throws NamingException
  {
    return lookup(name);
  }

  public Object lookupLink(Name name) throws NamingException
  {
    return lookup(name);
  }

  public void bind(String name, Object obj) throws NamingException
  {
    // Holding the lock makes the check and the put one step, so two concurrent binds of the same
    // name cannot both succeed.
    synchronized (mBindings)
    {
      if (mBindings.containsKey(name))
        throw new NameAlreadyBoundException(name);
      mBindings.put(name, obj);
    }
  }

  public void bind(Name name, Object obj) throws NamingException
  {
    bind(name.toString(), obj);
  }

  public void rebind(String name, Object obj) throws NamingException
  {
    // Replaces any existing binding without a check. Hashtable throws NullPointerException for a
    // null name or object.
    mBindings.put(name, obj);
  }

  public void rebind(Name name, Object obj) throws NamingException
  {
    rebind(name.toString(), obj);
  }

  public void unbind(String name) throws NamingException
  {
    // Unbinding a name that has no binding does nothing.
    mBindings.remove(name);
  }

  public void unbind(Name name) throws NamingException
  {
    unbind(name.toString());
  }

  public void rename(String oldName, String newName) throws NamingException
  {
    // Under the lock, the checks and the move happen as one step. Renaming a name to itself fails
    // with NameAlreadyBoundException, because the new name is already bound.
    synchronized (mBindings)
    {
      if (!mBindings.containsKey(oldName))
        throw new NameNotFoundException(oldName);
      if (mBindings.containsKey(newName))
        throw new NameAlreadyBoundException(newName);
      mBindings.put(newName, mBindings.remove(oldName));
    }
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    rename(oldName.toString(), newName.toString());
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    ArrayList pairs = new ArrayList();
    // The pairs are copied while the lock is held, so the returned enumeration never sees later
    // changes.
    synchronized (mBindings)
    {
      Iterator it = selectBindings(name).iterator();
      while (it.hasNext())
      {
        Map.Entry entry = (Map.Entry) it.next();
        Object value = entry.getValue();
        pairs.add(new NameClassPair((String) entry.getKey(),
                                    (value == null) ? null : value.getClass().getName()));
      }
    }
    return new ListEnumeration(pairs);
  }

  public NamingEnumeration list(Name name) throws NamingException
  {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    ArrayList bindings = new ArrayList();
    synchronized (mBindings)
    {
      Iterator it = selectBindings(name).iterator();
      while (it.hasNext())
      {
        Map.Entry entry = (Map.Entry) it.next();
        bindings.add(new Binding((String) entry.getKey(), entry.getValue()));
      }
    }
    return new ListEnumeration(bindings);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException
  {
    return listBindings(name.toString());
  }

  public void destroySubcontext(String name) throws NamingException
  {
    throw new OperationNotSupportedException("No subcontexts in the definition context");
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    destroySubcontext(name.toString());
  }

  public Context createSubcontext(String name) throws NamingException
  {
    throw new OperationNotSupportedException("No subcontexts in the definition context");
  }

  public Context createSubcontext(Name name) throws NamingException
  {
    return createSubcontext(name.toString());
  }

  public NameParser getNameParser(String name) throws NamingException
  {
    return new NameParser()
    {
      public Name parse(String nameText) throws NamingException
      {
        return new CompoundName(nameText, NAME_SYNTAX);
      }
    };
  }

  public NameParser getNameParser(Name name) throws NamingException
  {
    return getNameParser(name.toString());
  }

  public Name composeName(Name name, Name prefix) throws NamingException
  {
    // The prefix is cloned so the caller's Name is left unchanged. For example, prefix a.b plus
    // name Name gives a.b.Name.
    Name result = (Name) prefix.clone();
    result.addAll(name);
    return result;
  }

  public String composeName(String name, String prefix) throws NamingException
  {
    // An empty prefix returns the name unchanged. Otherwise "a" and "b" give "a.b".
    return (prefix.length() == 0) ? name : prefix + "." + name;
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException
  {
    // Returns the previous value of the property, or null if it had none.
    return mEnvironment.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) throws NamingException
  {
    return mEnvironment.remove(propName);
  }

  public Hashtable getEnvironment() throws NamingException
  {
    // A copy, so callers cannot change this context's environment through it.
    return (Hashtable) mEnvironment.clone();
  }

  public void close() throws NamingException
  {
  }

  public String getNameInNamespace() throws NamingException
  {
    return "";
  }

  /**
   * The binding entries of <code>name</code>: all of them for the empty name.
   * Called with mBindings locked.
   */
  private ArrayList selectBindings(String name)
  {
    ArrayList entries = new ArrayList();
    Iterator it = mBindings.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry) it.next();
      // The empty name matches every entry. Any other name matches its own key only, so this
      // yields at most one entry.
      if (name.length() == 0 || name.equals(entry.getKey()))
        entries.add(entry);
    }
    return entries;
  }

  private static InputStream openResource(String path)
  {
    // lookup treats a null result as "no such resource" and tries its fallback path.
    return JBOClass.getResourceAsStream(path);
  }

  /**
   * A NamingEnumeration over a list.
   */
  private static class ListEnumeration implements NamingEnumeration
  {
    /**
     * Single pass only: a call to next after the last item throws the iterator's
     * NoSuchElementException.
     */
    private Iterator mIterator;

    ListEnumeration(ArrayList items)
    {
      mIterator = items.iterator();
    }

    public boolean hasMore()
    {
      return mIterator.hasNext();
    }

    public Object next() throws NoSuchElementException
    {
      return mIterator.next();
    }

    public boolean hasMoreElements()
    {
      return mIterator.hasNext();
    }

    public Object nextElement()
    {
      return mIterator.next();
    }

    public void close()
    {
    }
  }
}
