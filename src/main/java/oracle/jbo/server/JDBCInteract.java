/*
 * Writes a trace of JDBC calls as lines of Java source. A static initializer reads the trace
 * property once, when the class loads, and opens either standard output or an appended file. It
 * sets mDoTrace only if opening succeeded. Each public method formats one call as a statement and
 * passes it to write. Statements are named from their identity hash, so lines for the same
 * statement object share one name; bound values are rendered as Java literals through literal and
 * quote.
 */
package oracle.jbo.server;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Statement;
import java.util.Properties;

import oracle.jbo.AttributeDef;
import oracle.jbo.common.JboEnvUtil;

/**
 * The trace of the JDBC calls that the framework makes, written as Java statements so that a run
 * can be read (or replayed) call by call.  It is on when the system property jbo.jdbc.trace is
 * set: "console" writes to System.out, any other value names the file the trace is appended to.
 * Callers test mDoTrace before they call the trace methods.
 */
public class JDBCInteract
{
  /** The property that switches the trace on. */
  public static final String TRACE_PROPERTY = "jbo.jdbc.trace";

  /**
   * Stays false when the property is absent or empty, or when the target cannot be opened; it is
   * set only after mOut has been assigned.
   */
  public static boolean mDoTrace;

  /**
   * Null unless the static initializer opened a target; in that case write drops every line.
   */
  private static PrintWriter mOut;

  static
  {
    String target = JboEnvUtil.getProperty(TRACE_PROPERTY, null);
    if (target != null && target.length() > 0)
    {
      try
      {
        // Both writers flush on each println, so lines reach the target at once. The file is
        // opened in append mode, so earlier traces are kept.
        mOut = "console".equalsIgnoreCase(target)
               ? new PrintWriter(System.out, true)
               : new PrintWriter(new FileWriter(target, true), true);
        mDoTrace = true;
      }
      catch (IOException e)
      {
        // An open failure is reported on standard error and the trace stays off, so class
        // initialization does not throw.
        System.err.println("JDBCInteract: cannot open " + target + " (" + e + "), trace is off");
      }
    }
  }

  private JDBCInteract()
  {
  }

  /**
   * Synchronized on the class, so lines from concurrent callers are never interleaved.
   */
  private static synchronized void write(String line)
  {
    if (mOut != null)
    {
      mOut.println(line);
    }
  }

  /**
   * The same statement object always yields the same name; an identity hash of 255, for example,
   * gives "stmtff".
   */
  private static String name(Object stmt)
  {
    return "stmt" + Integer.toHexString(System.identityHashCode(stmt));
  }

  /**
   * Strings are quoted; numbers and booleans are written as they print; any other type becomes its
   * quoted toString followed by its class name in a block comment.
   */
  private static String literal(Object value)
  {
    if (value == null)
    {
      return "null";
    }
    if (value instanceof String)
    {
      return quote((String)value);
    }
    if (value instanceof Number || value instanceof Boolean)
    {
      return value.toString();
    }
    return quote(value.toString()) + " /* " + value.getClass().getName() + " */";
  }

  private static String quote(String text)
  {
    // Escapes only the quote, backslash, newline, carriage return and tab; for example, a"b
    // becomes "a\"b". Other characters are copied unchanged.
    StringBuffer buf = new StringBuffer("\"");
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '"':
          buf.append("\\\"");
          break;
        case '\\':
          buf.append("\\\\");
          break;
        case '\n':
          buf.append("\\n");
          break;
        case '\r':
          buf.append("\\r");
          break;
        case '\t':
          buf.append("\\t");
          break;
        default:
          buf.append(c);
      }
    }
    return buf.append('"').toString();
  }

  private static String attrComment(AttributeDef ad)
  {
    // Appends the attribute name as a trailing line comment, or nothing when no attribute is
    // given.
    return (ad != null) ? " // " + ad.getName() : "";
  }

  /** Starts a trace: the declarations the statements that follow use. */
  public static void header()
  {
    write("// JDBC calls, " + new java.util.Date());
    // Declares conn, which the lines written by connect then assign.
    write("java.sql.Connection conn;");
  }

  public static void connect(String url)
  {
    write("conn = java.sql.DriverManager.getConnection(" + quote(url) + ");");
  }

  public static void connect(String url, Properties info)
  {
    // Writes only the property names, never their values.
    write("conn = java.sql.DriverManager.getConnection(" + quote(url) + ", info); // info: "
          + ((info != null) ? info.stringPropertyNames().toString() : "null"));
  }

  public static void connect(String url, String user, String password)
  {
    write("conn = java.sql.DriverManager.getConnection(" + quote(url) + ", " + literal(user) + ", "
          + literal(password) + ");");
  }

  public static void createStatement()
  {
    write("java.sql.Statement stmt = conn.createStatement();");
  }

  public static void prepareStatement(String sql)
  {
    write("java.sql.PreparedStatement stmt = conn.prepareStatement(" + quote(sql) + ");");
  }

  public static void prepareCall(String sql)
  {
    write("java.sql.CallableStatement stmt = conn.prepareCall(" + quote(sql) + ");");
  }

  public static void closeStmt(Statement stmt)
  {
    write(name(stmt) + ".close();");
  }

  public static void execute(Statement stmt)
  {
    write(name(stmt) + ".execute();");
  }

  public static void executeQuery(Statement stmt)
  {
    write(name(stmt) + ".executeQuery();");
  }

  public static void executeUpdate(Statement stmt, String sql)
  {
    write(name(stmt) + ".executeUpdate(" + quote(sql) + ");");
  }

  public static void addBatch(Statement stmt)
  {
    write(name(stmt) + ".addBatch();");
  }

  public static void executeBatch(Statement stmt)
  {
    write(name(stmt) + ".executeBatch();");
  }

  public static void setObject(Statement stmt, int index, Object value, AttributeDef ad)
  {
    write(name(stmt) + ".setObject(" + index + ", " + literal(value) + ");" + attrComment(ad));
  }

  public static void setNull(Statement stmt, int index, int sqlType, AttributeDef ad)
  {
    write(name(stmt) + ".setNull(" + index + ", " + sqlType + ");" + attrComment(ad));
  }

  public static void setObjectAtName(Statement stmt, String bindName, Object value, AttributeDef ad)
  {
    write(name(stmt) + ".setObjectAtName(" + quote(bindName) + ", " + literal(value) + ");"
          + attrComment(ad));
  }

  public static void setNullAtName(Statement stmt, String bindName, int sqlType, AttributeDef ad)
  {
    write(name(stmt) + ".setNullAtName(" + quote(bindName) + ", " + sqlType + ");"
          + attrComment(ad));
  }

  public static void registerOutParameter(Statement stmt, int index, int sqlType)
  {
    write(name(stmt) + ".registerOutParameter(" + index + ", " + sqlType + ");");
  }
}
