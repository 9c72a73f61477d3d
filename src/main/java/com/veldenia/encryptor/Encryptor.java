/*
 * Declares a parcelable encryptor bound to a key alias. Callers check isSupported and hasKey, call
 * generateKey when needed, then encrypt and decrypt byte arrays whose encrypted form starts with
 * getEncryptHeader.
 */
package com.veldenia.encryptor;

import android.content.Context;
import android.os.Parcelable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface Encryptor extends Parcelable {
    String getKeyAlias();

    boolean isSupported();

    /**
     * Creates the key under getKeyAlias so that later encrypt and decrypt calls can find it.
     */
    void generateKey(Context context) throws InvalidAlgorithmParameterException,
            InvalidKeyException, IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException;

    boolean hasKey();

    /**
     * Marker bytes that open encrypted output, so encrypted data can be told apart from plain
     * data.
     */
    byte[] getEncryptHeader();

    byte[] encrypt(byte[] data) throws IOException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException;

    byte[] decrypt(byte[] data)
            throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException;
}
