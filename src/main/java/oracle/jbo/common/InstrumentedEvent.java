package oracle.jbo.common;

import java.util.HashMap;

/**
 * Timed events: callers start an event, may add comments, and end it. Recording is on when
 * the system property <code>jbo.instrumented.events</code> is <code>true</code>; each ended
 * event is then reported with its group, description, comments and elapsed time, on the
 * trace when it is on (see {@link Diagnostic}), else on System.out.
 */
public class InstrumentedEvent
{
    /** True when events are recorded; callers test it before calling. */
    public static boolean isActive =
        "true".equalsIgnoreCase(System.getProperty("jbo.instrumented.events"));

    /**
     * Open events by id. Every access holds this map's lock, which also guards mNextId.
     */
    private static final HashMap mOpen = new HashMap();
    private static int mNextId = 0;

    private final int mId;
    private final String mGroup;
    private final String mDescription;
    private final long mStart;
    private StringBuffer mComments;

    private InstrumentedEvent(int id, String group, String description)
    {
        mId = id;
        mGroup = group;
        mDescription = description;
        mStart = System.nanoTime();
    }

    public static int startEvent(String group)
    {
        return startEvent(group, null);
    }

    /**
     * Starts an event.
     *
     * @return the event's id, which the calls that end it or comment on it take
     */
    public static int startEvent(String group, String description)
    {
        synchronized (mOpen)
        {
            // Ids start at 1, so 0 is never the id of a started event.
            int id = ++mNextId;
            mOpen.put(Integer.valueOf(id), new InstrumentedEvent(id, group, description));
            return id;
        }
    }

    public static void addComment(int id, String comment)
    {
        synchronized (mOpen)
        {
            InstrumentedEvent ev = (InstrumentedEvent)mOpen.get(Integer.valueOf(id));
            if (ev != null)
            {
                // Comments are joined with "; ": adding "a" then "b" gives "a; b".
                if (ev.mComments == null)
                {
                    ev.mComments = new StringBuffer();
                }
                else
                {
                    ev.mComments.append("; ");
                }
                ev.mComments.append(comment);
            }
        }
    }

    public static void endEvent(int id)
    {
        endEvent(id, null);
    }

    /**
     * Ends an event and reports it; an unknown id (0 for an event never started) is ignored.
     */
    public static void endEvent(int id, String comment)
    {
        InstrumentedEvent ev;
        synchronized (mOpen)
        {
            if (comment != null)
            {
                // addComment takes the same lock again; Java locks are reentrant, so this does not
                // block.
                addComment(id, comment);
            }
            // Removing the event makes a second endEvent for the same id do nothing.
            ev = (InstrumentedEvent)mOpen.remove(Integer.valueOf(id));
        }
        // The report is built and printed after the lock is released, so other threads can start
        // and end events meanwhile.
        if (ev == null)
        {
            return;
        }
        // Nanoseconds to microseconds, truncated: 2,500,999 ns gives 2500 us.
        long micros = (System.nanoTime() - ev.mStart) / 1000;
        StringBuffer sb = new StringBuffer("[Event ").append(ev.mId).append("] ").append(ev.mGroup);
        if (ev.mDescription != null)
        {
            sb.append(": ").append(ev.mDescription);
        }
        if (ev.mComments != null)
        {
            sb.append(" (").append(ev.mComments).append(')');
        }
        sb.append(" took ").append(micros).append(" us");
        if (Diagnostic.isOn())
        {
            Diagnostic.println(sb);
        }
        else
        {
            System.out.println(sb);
        }
    }
}
