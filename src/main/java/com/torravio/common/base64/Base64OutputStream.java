/*
 * Turns bytes into standard Base64 text, with padding and without line breaks.
 */
package com.torravio.common.base64;

import java.util.Base64;

/**
 * Codificacion Base64
 */
public final class Base64OutputStream {

    private Base64OutputStream() {
    }

    public static String codificar(byte[] pData) {
        return Base64.getEncoder().encodeToString(pData);
    }
}
