package oracle.jbo;

import java.util.Hashtable;

/**
 * What a session is prepared or restored from: its environment and the user's data.
 */
public interface SessionData
{
    Hashtable getEnvironment();

    /**
     * The user's data, kept apart from the session's environment settings.
     */
    Hashtable getUserData();
}
