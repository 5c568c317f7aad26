package com.cyrelor.base.bundle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StreamDecryptor {

    /**
     * Wraps an encrypted stream in a stream that returns its contents in decrypted form. The stream starts with a
     * version byte that selects the key, followed by 8 ignored bytes and a 16-byte IV.
     *
     * @param _input encrypted InputStream
     * @return decrypted InputStream, or null if the given stream is null
     * @throws java.io.IOException if the header cannot be read, the version is unsupported or the cipher cannot be set up
     */
    public static InputStream decrypt(final InputStream _input) throws IOException {
        if (_input == null) return null;
        final DataInputStream input = new DataInputStream(_input);

        final SecretKeySpec key;
        // The first byte picks the key: 42, 43 and 44 map to keyV1, keyV2 and keyV3.
        switch (input.readByte()) {
            case 42:
                key = new SecretKeySpec(Keys.keyV1, "AES");
                break;
            case 43:
                key = new SecretKeySpec(Keys.keyV2, "AES");
                break;
            case 44:
                key = new SecretKeySpec(Keys.keyV3, "AES");
                break;
            default:
                throw new IOException("unsupported encryption version");
        }

        // The header is 25 bytes in all: version, 8 skipped bytes, then the IV. A shorter stream
        // throws EOFException.
        input.readFully(new byte[8], 0, 8);

        final byte[] iv = new byte[16];
        input.readFully(iv, 0, 16);

        final Cipher cipher;
        try {
            // With NoPadding nothing is stripped, so the output has as many bytes as the
            // ciphertext after the header.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        } catch (final InvalidKeyException e) {
            throw new IOException("invalid key", e);
        } catch (final InvalidAlgorithmParameterException e) {
            throw new IOException("invalid algorithm parameter", e);
        } catch (final NoSuchAlgorithmException e) {
            throw new IOException("no such algorithm", e);
        } catch (final NoSuchPaddingException e) {
            throw new IOException("no such padding", e);
        }

        // Decryption happens lazily as the returned stream is read.
        return new CipherInputStream(input, cipher);
    }


}
