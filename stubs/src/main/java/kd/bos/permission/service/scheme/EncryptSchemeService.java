// Stand-in for the host platform's EncryptSchemeService: scheme and work keys and a trial encryption, done with javax.crypto.
package kd.bos.permission.service.scheme;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.permission.cache.model.EncryptionScheme;

public class EncryptSchemeService {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A random key of the scheme's length in bits (rounded up to whole bytes), Base64.
	 */
	public String getSchemeKey(EncryptionScheme scheme) {
		byte[] key = new byte[(scheme.getLength() + Byte.SIZE - 1) / Byte.SIZE];
		RANDOM.nextBytes(key);
		return Base64.getEncoder().encodeToString(key);
	}

	/**
	 * The scheme's work key: as long as the scheme key, derived from it and the scheme id with
	 * HMAC-SHA256 in counter mode, Base64.
	 */
	public String getWorkKey(long schemeId, String schemeKey) throws GeneralSecurityException {
		byte[] master = Base64.getDecoder().decode(schemeKey);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(master, "HmacSHA256"));
		byte[] work = new byte[master.length];
		for (int done = 0, counter = 1; done < work.length; counter++) {
			mac.update(ByteBuffer.allocate(Long.BYTES + Integer.BYTES).putLong(schemeId).putInt(counter).array());
			byte[] block = mac.doFinal();
			System.arraycopy(block, 0, work, done, Math.min(block.length, work.length - done));
			done += block.length;
		}
		return Base64.getEncoder().encodeToString(work);
	}

	/**
	 * Encrypts the text with the algorithm and a key of that length: {@code success} and
	 * {@code data} (Base64), or {@code success} false and {@code message} where the JDK does not
	 * support the algorithm or the key length.
	 */
	public JSONObject encrypt(String workKey, String algorithm, int length, String text) {
		JSONObject result = new JSONObject();
		try {
			byte[] key = Base64.getDecoder().decode(workKey);
			if (key.length * Byte.SIZE != length) {
				throw new InvalidKeyException("a key of " + length + " bits is not whole bytes");
			}
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			result.put("success", true);
			result.put("data", Base64.getEncoder().encodeToString(data));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			result.put("success", false);
			result.put("message", e.getMessage());
		}
		return result;
	}
}
