/*
 * Turns a password into a Base64 string and back with AES in GCM mode. encryptPassword draws a
 * fresh random IV on each call, so equal passwords give different strings, and places that IV in
 * front of the cipher text and its authentication tag. decryptPassword splits the same layout
 * again. Null or empty input maps to an empty string in both directions. A value that fails to
 * decode or authenticate also comes back empty, after an error is logged.
 */
package coldfusion.monitor.util;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the datastore password kept in the settings file: AES-GCM with a key held here,
 * random 12-byte IV in front of the cipher text, all Base64 encoded.
 */
public class PasswordUtils {

    private static final Logger logger = CFLogs.MONITOR_LOG;

    /**
     * Changing these key bytes makes every stored value fail authentication, so decryptPassword
     * would return an empty string for each of them.
     */
    private static final byte[] KEY = "monitorAgent#key".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * This is the full 128-bit tag. Encryption and decryption must agree on it and on IV_LENGTH,
     * or every decryption fails.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encryptPassword(String password) {
        if (password == null || password.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The layout is 12 IV bytes, then the cipher text with the 16-byte tag at its end. For
            // example, an 8-byte password becomes 12+8+16=36 bytes, which is 48 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Password encryption failed", e);
        }
    }

    /**
     * "" for an empty value or one that was not produced by encryptPassword.
     */
    public static String decryptPassword(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            // A value no longer than the IV holds no cipher text. The exception is caught below,
            // so it ends in the empty result, just like bad Base64 does.
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag before it returns anything. A wrong key or a changed byte
            // therefore throws AEADBadTagException, which is a GeneralSecurityException.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.error("Could not decrypt the datastore password; it must be set again", e);
            return "";
        }
    }
}
