package MITI.util;

import java.util.Arrays;

/**
 * Base64 encoding of binary data
 */
public class Base64 
{
    /**
     * @param source data
     * @param off offset of first byte to encode
     * @param len number of bytes to encode
     * @return Base64 text
     */
    public static String encodeBytes(byte[] source, int off, int len)
    {
        return java.util.Base64.getEncoder().encodeToString(Arrays.copyOfRange(source, off, off + len));
    }
    
    /**
     * @param s Base64 text
     * @return decoded data
     */
    public static byte[] decode(String s)
    {
        return java.util.Base64.getDecoder().decode(s);
    }
}
