package oracle.jbo.mom;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import oracle.jbo.mom.xml.DefDocument;

/**
 * The definitions loaded for one scope (an application, a session or a
 * request, as the definition manager's cache scope says): the cache of
 * definition objects by full name, the name substitutions, the parser that
 * reads the definition files, and the statement monitor.
 */
public interface DefinitionContext
{
  /**
   * Returns the object that guards the cache. It is the cache itself, a
   * HashMap from full name to definition object.
   */
  Object getCacheLock();

  /**
   * Returns the cached definition of the full name, or null.
   */
  Object findDefObj(String name);

  /**
   * Caches a definition under the full name. An existing entry is kept
   * unless <code>replace</code> is true.
   */
  void insertDefObj(String name, Object defObj, boolean replace);

  /**
   * Removes and returns the cached definition of the full name (null if none).
   */
  Object removeDefObj(String name);

  /**
   * Removes every cached definition.
   */
  void purgeCache();

  /**
   * Returns the name that substitutes <code>name</code>, or null.
   */
  String findSubstitution(String name);

  /**
   * Makes <code>newName</code> the substitute of <code>oldName</code>.
   */
  void bindSubstitution(String oldName, String newName);

  /**
   * Finds and parses the definition file of the full name.
   */
  DefDocument readAndParse(String name);

  /**
   * Parses the definition of <code>name</code> read from the stream.
   */
  DefDocument parse(InputStream in, String name);

  /**
   * Parses the definition of <code>name</code> read from the reader.
   */
  DefDocument parse(Reader in, String name);

  /**
   * Prints the cached definitions (and, when verbose, the substitutions).
   */
  void dumpMOM(Writer out, boolean verbose);

  /**
   * Returns the monitor that cancels the statements of this scope that run
   * past their time-out.
   */
  LongRunningStatementMonitor getStatementMonitor();
}
