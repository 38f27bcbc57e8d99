/*
 * Converts text to and from standard Base64 by way of its UTF-8 bytes.
 */
package com.syderio.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Utils {

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String data) {
        try {
            return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
