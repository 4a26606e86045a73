package com.bralatro.mcc.api.tools;

/**
 * Base64 encoding with the flags of android.util.Base64 (for example 2 NO_WRAP, 4 CRLF).
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
