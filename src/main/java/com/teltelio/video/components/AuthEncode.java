package com.teltelio.video.components;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the server's answers, which come as Base64 of their UTF-8 text.
 */
public final class AuthEncode {

    public static String decode(String encoded) {
        return new String(Base64.decode(encoded.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
