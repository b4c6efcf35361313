package oracle.jbo.domain;

/**
 * Stands as the value of a named where-clause parameter that is to be skipped: the parameter keeps
 * a place holder and no value is bound for it until one is set.
 */
public class WhereClauseParamNoValue implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * It carries no state; its class alone marks the parameter.
     */
    public WhereClauseParamNoValue() {
    }
}
