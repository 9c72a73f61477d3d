package com.sdk.mobilesofttoken.client.stmAuthSDK.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the legacy soft-token SDK's byte encoder: bytes as lower-case hex text.
 */
public class ByteEncoder {

    public static byte[] encode(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
