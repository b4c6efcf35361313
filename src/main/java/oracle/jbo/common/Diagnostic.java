package oracle.jbo.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Trace output of the framework. It is switched on by the system property
 * <code>jbo.debugoutput</code>:
 * <ul>
 * <li><code>console</code>: trace lines go to System.out;</li>
 * <li><code>file</code>: trace lines are appended to the file named by
 *     <code>jbo.debugoutput.file</code> (default <code>jbo-debug.log</code>);</li>
 * <li><code>silent</code> or unset: no trace output.</li>
 * </ul>
 * A failed ASSERT is always reported on System.err; it throws an AssertionError when
 * the system property <code>jbo.assert.stop</code> is <code>true</code>.
 */
public class Diagnostic
{
    private static boolean mOn;
    private static boolean mStopOnAssert;
    private static PrintStream mOut;

    /**
     * The properties are read once, when the class is initialized. Changing them later has no
     * effect.
     */
    static
    {
        String mode = System.getProperty("jbo.debugoutput");
        if ("console".equalsIgnoreCase(mode))
        {
            mOut = System.out;
            mOn = true;
        }
        else if ("file".equalsIgnoreCase(mode))
        {
            String fileName = System.getProperty("jbo.debugoutput.file", "jbo-debug.log");
            try
            {
                // Appends to an existing file; autoflush makes each println reach the file at
                // once.
                mOut = new PrintStream(new FileOutputStream(fileName, true), true);
                mOn = true;
            }
            catch (IOException e)
            {
                // A file that cannot be opened turns trace off instead of failing class
                // initialization.
                System.err.println("Diagnostic: cannot open " + fileName + " (" + e + "), trace is off");
                mOn = false;
            }
        }
        else
        {
            mOn = false;
        }
        mStopOnAssert = "true".equalsIgnoreCase(System.getProperty("jbo.assert.stop"));
    }

    private Diagnostic()
    {
    }

    /**
     * @return true when trace output is switched on
     */
    public static boolean isOn()
    {
        return mOn;
    }

    /**
     * @return true when a failed ASSERT throws
     */
    public static boolean isStopOnAssert()
    {
        return mStopOnAssert;
    }

    public static void print(String s)
    {
        if (mOn)
        {
            mOut.print(s);
            // Autoflush does not act on text without a line end, so partial lines are flushed
            // here.
            mOut.flush();
        }
    }

    public static void println(String s)
    {
        if (mOn)
        {
            mOut.println(s);
        }
    }

    public static void println(StringBuffer sb)
    {
        if (mOn)
        {
            mOut.println(sb);
        }
    }

    public static void printStackTrace(Throwable t)
    {
        if (mOn && t != null)
        {
            t.printStackTrace(mOut);
        }
    }

    public static void ASSERT(boolean condition)
    {
        ASSERT(condition, null);
    }

    /**
     * Reports a broken assumption of the code. The report goes to System.err and to the
     * trace; with <code>jbo.assert.stop=true</code> an AssertionError is thrown.
     */
    public static void ASSERT(boolean condition, String message)
    {
        if (condition)
        {
            return;
        }
        String text = "ASSERT FAILED" + (message == null ? "" : ": " + message);
        AssertionError err = new AssertionError(text);
        // The stack trace goes to the trace output only while trace is on.
        if (mOn)
        {
            err.printStackTrace(mOut);
        }
        // System.err is skipped only when the trace stream is System.err itself, so the text is
        // not printed there twice.
        if (mOut != System.err)
        {
            System.err.println(text);
        }
        // Without jbo.assert.stop the call returns and the caller goes on.
        if (mStopOnAssert)
        {
            throw err;
        }
    }
}
