package oracle.jbo;

/**
 * An event of a row set iterator, handed on to the detail row sets of the iterator.
 */
public interface JboEvent
{
    /** The row set iterator that fired the event. */
    Object getSource();
}
