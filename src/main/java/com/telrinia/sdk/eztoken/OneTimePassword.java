/*
 * Computes time-based one-time passwords and OCRA challenge-response codes as stateless static
 * utilities. Each path builds a byte message, signs it through hmac with the caller's key, and
 * cuts the result to a zero-padded decimal code in truncate.
 */
package com.telrinia.sdk.eztoken;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The code algorithms of the tokens: time-based one-time passwords (RFC 6238) and the OCRA
 * challenge-response that signs transactions (RFC 6287, suites with a numeric or hex question and
 * no counter, PIN, session or time input).
 */
public final class OneTimePassword {

    /** The suite that signs online approvals and offline transactions. */
    public static final String TRANSACTION_SUITE = "OCRA-1:HOTP-SHA256-8:QH64";

    private OneTimePassword() {
    }

    public static String totp(byte[] key, long timeMillis, int digits, int periodSeconds, String algorithm)
            throws GeneralSecurityException {
        // Counts whole periods since the epoch, so 59000 ms with a 30-second period gives counter
        // 1.
        long counter = timeMillis / 1000L / periodSeconds;
        // ByteBuffer writes the counter big-endian in eight bytes.
        return truncate(hmac(algorithm, key, ByteBuffer.allocate(8).putLong(counter).array()), digits);
    }

    /**
     * OCRA (RFC 6287): the HMAC of the suite, a zero byte and the 128-byte question block, cut to
     * the suite's digits. The question is decimal for QN suites and hex for QH suites.
     */
    public static String ocra(String suite, byte[] key, String question) throws GeneralSecurityException {
        // For "OCRA-1:HOTP-SHA256-8:QH64", this reads algorithm HmacSHA256, 8 digits and format
        // 'H' from "QH64".
        String[] parts = suite.split(":");
        String[] crypto = parts[1].split("-");
        String algorithm = "Hmac" + crypto[1];
        int digits = Integer.parseInt(crypto[2]);
        char format = Character.toUpperCase(parts[2].charAt(1));
        String hex = format == 'N' ? new BigInteger(question, 10).toString(16) : question;
        // An odd-length hex question is padded with a trailing '0' so it fills whole bytes.
        if (hex.length() % 2 != 0) {
            hex = hex + "0";
        }
        byte[] suiteBytes = suite.getBytes(StandardCharsets.US_ASCII);
        // The byte after the suite stays zero from array initialisation, and so does any unused
        // tail of the question block.
        byte[] message = new byte[suiteBytes.length + 1 + 128];
        System.arraycopy(suiteBytes, 0, message, 0, suiteBytes.length);
        // The "10" prefix keeps leading zero nibbles and avoids a sign byte, so "0a" gives bytes
        // 0x10 0x0a. Only 0x0a is copied.
        byte[] q = new BigInteger("10" + hex, 16).toByteArray();
        System.arraycopy(q, 1, message, suiteBytes.length + 1, q.length - 1);
        return truncate(hmac(algorithm, key, message), digits);
    }

    static byte[] hmac(String algorithm, byte[] key, byte[] message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, "RAW"));
        return mac.doFinal(message);
    }

    /** Dynamic truncation of RFC 4226. */
    private static String truncate(byte[] hash, int digits) {
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the top bit keeps the 31-bit value non-negative.
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // With 8 digits the value is taken modulo 100000000, and shorter results are left-padded
        // with zeros.
        String code = Long.toString(binary % (long) Math.pow(10, digits));
        while (code.length() < digits) {
            code = "0" + code;
        }
        return code;
    }
}
