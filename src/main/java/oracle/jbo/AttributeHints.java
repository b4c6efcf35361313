package oracle.jbo;

import oracle.jbo.format.Formatter;

/**
 * The display hints of an attribute: how its values are formatted and parsed.
 */
public interface AttributeHints
{
    boolean hasFormatInformation(LocaleContext locale);

    Formatter getFormatter(LocaleContext locale);

    /** Parses a value that was written in the attribute's format. */
    Object parseFormattedAttribute(String value, LocaleContext locale);
}
