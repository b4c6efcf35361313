package oracle.jbo.format;

/**
 * Formats attribute values for display. An attribute names its formatter class with the
 * FMT_FORMATTER property and its format string with FMT_FORMAT.
 */
public interface Formatter {
    /**
     * @return the format string used when the attribute gives none.
     */
    String getDefaultFormatString();

    /**
     * @param formatString the format, as the formatter understands it.
     * @param value the value to format.
     * @return the value as formatted text.
     */
    String format(String formatString, Object value);
}
