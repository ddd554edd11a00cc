// Stand-in for the maker's generic library: turns strings into bytes.
package com.sonymobile.cs.generic.bytes;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Byte helpers.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Encodes a string.
     *
     * @param pString the string
     * @param pLength the number of bytes to give, cut or padded with zeros; -1 for all of them
     * @param pCharset the charset
     * @param pZeroTerminated true to end the bytes with a zero
     * @return the bytes
     */
    public static byte[] stringToBytes(String pString, int pLength, Charset pCharset, boolean pZeroTerminated) {
        byte[] vBytes = pString.getBytes(pCharset);
        if (pLength >= 0) {
            vBytes = Arrays.copyOf(vBytes, pLength);
        }
        return pZeroTerminated ? Arrays.copyOf(vBytes, vBytes.length + 1) : vBytes;
    }
}
