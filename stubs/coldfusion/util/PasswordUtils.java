// Stand-in for the host server's password utility: announces a new seed to its observers and encrypts with AES keyed from a seed.
package coldfusion.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtils extends Observable {
	private static final PasswordUtils instance = new PasswordUtils();

	public static PasswordUtils getInstance() {
		return instance;
	}

	public void setSeed(String seed) {
		setChanged();
		notifyObservers(seed);
	}

	public static String encryptPassword(String password, String seed) {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, "AES", seed,
				password.getBytes(StandardCharsets.UTF_8)));
	}

	public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed) {
		return reEncryptWithNewSeed(password, oldSeed, newSeed, "AES", 0, 0);
	}

	public static String reEncryptWithNewSeed(String password, String oldSeed, String newSeed, String algo,
			int majorVersion, int minorVersion) {
		String cipher = (algo == null || algo.isEmpty()) ? "AES" : algo;
		byte[] plain = crypt(Cipher.DECRYPT_MODE, cipher, oldSeed, Base64.getDecoder().decode(password));
		return encryptPassword(new String(plain, StandardCharsets.UTF_8), newSeed);
	}

	// In this host, settings written by version 11 and later hold seed-keyed AES passwords.
	public static boolean isAESS(int majorVersion, int minorVersion) {
		return majorVersion >= 11;
	}

	private static byte[] crypt(int mode, String algo, String seed, byte[] data) {
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
					.digest(String.valueOf(seed).getBytes(StandardCharsets.UTF_8)), 16);
			Cipher c = Cipher.getInstance(algo);
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
