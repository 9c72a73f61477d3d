package com.sdk.mobilesofttoken.client.stmAuthSDK;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the token device of the legacy soft-token SDK, for the account upgrade only. A
 * persisted device is its token state sealed with AES-GCM under the SHA-256 of a secret: a
 * 12-byte nonce, then the ciphertext.
 */
public class Device {

    private byte[] state;

    /** Opens a persisted device with the secret; 0 when it opens, -1 when it does not. */
    public int resurrect(byte[] persisted, String secret, String suite) {
        try {
            ByteBuffer in = ByteBuffer.wrap(persisted);
            byte[] nonce = new byte[12];
            in.get(nonce);
            byte[] sealed = new byte[in.remaining()];
            in.get(sealed);
            state = cipher(Cipher.DECRYPT_MODE, secret, nonce).doFinal(sealed);
            return 0;
        } catch (RuntimeException | GeneralSecurityException e) {
            return -1;
        }
    }

    /** Seals the token state under the secret. */
    public byte[] persist(String secret) throws GeneralSecurityException {
        if (state == null) {
            throw new IllegalStateException("no device resurrected");
        }
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, secret, nonce).doFinal(state);
        return ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
    }

    private static Cipher cipher(int mode, String secret, byte[] nonce) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
