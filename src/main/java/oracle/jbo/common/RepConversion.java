package oracle.jbo.common;

/**
 * Conversions between bytes and their hexadecimal text.
 */
public class RepConversion
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private RepConversion()
    {
    }

    /**
     * @return two hexadecimal digits for every byte; null for null
     */
    public static String bArray2String(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The shift sign-extends a negative byte, so the mask keeps only its high nibble. For
            // example, byte 0xA5 (-91) gives 'A' here and '5' below.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * @return the bytes written by {@link #bArray2String}; null for null
     * @throws IllegalArgumentException for text that is not an even number of hex digits
     */
    public static byte[] convertHexStringToByte(String hex)
    {
        if (hex == null)
        {
            return null;
        }
        // Whitespace around the digits is dropped before the length check, so " 0F " reads as one
        // byte.
        String s = hex.trim();
        if ((s.length() & 1) != 0)
        {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++)
        {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
            {
                throw new IllegalArgumentException("not a hex digit at " + (2 * i));
            }
            // Character.digit takes upper and lower case alike, so "a5" and "A5" give the same
            // byte.
            out[i] = (byte)((hi << 4) | lo);
        }
        return out;
    }
}
