package oracle.jbo.common.ampool;

import java.io.Serializable;

/**
 * A sample of an application module's figures, filled by the module when asked for its statistics.
 */
public class AMStatistics implements Serializable {
    /**
     * Samples are serialized. Keeping this id lets an older sample be read when a field is added;
     * the new field reads as its default.
     */
    private static final long serialVersionUID = 1L;

    /** Full name of the module's definition. */
    public String mName;
    /** Number of view object instances in the module. */
    public int mNumOfVOs;
    /** Number of view link instances in the module. */
    public int mNumOfViewLinks;
    /** Number of nested application modules. */
    public int mNumNestedAppModules;
    /** When the sample was taken, in milliseconds since the epoch. */
    public long lastSampleTime;

    /**
     * The fields stay 0 or null until the module fills them.
     */
    public AMStatistics() {
    }
}
