/*
 * Stand-in (stubs/): encrypts bundle files for the stub content server in the format that
 * StreamDecryptor reads. It sits in the app's bundle package to use the app's Keys.
 */
package com.cyrelor.base.bundle;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BundleEncryptor {

    private static final SecureRandom random = new SecureRandom();

    private BundleEncryptor() {
    }

    /**
     * Version byte 42 (keyV1), 8 bytes the reader skips (zero here), a random 16-byte IV, then the data AES/CBC
     * encrypted. The data is padded to whole blocks with pad, a space for JSON.
     */
    public static byte[] encrypt(byte[] data, byte pad) throws GeneralSecurityException {
        byte[] plain = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        Arrays.fill(plain, data.length, plain.length, pad);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Keys.keyV1, "AES"), new IvParameterSpec(iv));
        byte[] header = new byte[25];
        header[0] = 42;
        byte[] body = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(header, 25 + body.length);
        System.arraycopy(iv, 0, out, 9, 16);
        System.arraycopy(body, 0, out, 25, body.length);
        return out;
    }

    /**
     * Encrypts each file of the folder args[0] into each folder args[1..]: the intro bundle in the
     * app's assets is made this way from stubs/data/intro (see the README).
     */
    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            new File(args[i]).mkdirs();
            for (File file : new File(args[0]).listFiles()) {
                byte[] data = encrypt(Files.readAllBytes(file.toPath()), (byte) (file.getName().endsWith(".json") ? ' ' : 0));
                Files.write(new File(args[i], file.getName()).toPath(), data);
            }
        }
    }
}
