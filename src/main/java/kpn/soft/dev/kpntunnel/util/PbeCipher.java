/*
 * Encrypts and decrypts strings with PBEWithMD5AndDES, using a key derived from the pass phrase, a
 * salt made from the bytes of "Rocket VPN" and 20 iterations. encrypt returns Base64 without line
 * breaks, and decrypt takes that text back to the original string. Because the salt and iteration
 * count are fixed, the same pass phrase and plaintext always give the same ciphertext.
 */
package kpn.soft.dev.kpntunnel.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeCipher {

	private final String charset = "utf-8";
	private char[] password = null;
	private final byte[] salt = "Rocket VPN".getBytes();

	public PbeCipher(String passPhrase) {
		// The pass phrase is kept as a char array and a fresh key is derived from it on every
		// call.
		this.password = passPhrase.toCharArray();
	}
	
	public String encrypt(String subject) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// A null subject is treated as empty; an empty input still produces one 8-byte DES padding
		// block, which becomes 12 Base64 characters.
		byte[] clearText = (subject != null)? subject.getBytes(charset) : new byte[0];
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password));
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt, 20));
		return new String(Base64.encode(cipher.doFinal(clearText), Base64.NO_WRAP), charset);
	}
	
	public String decrypt(String subject) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// DEFAULT decoding also accepts line-wrapped input, so text from encrypt or wrapped Base64
		// both decode.
		byte[] cipherText = (subject != null)? Base64.decode(subject, Base64.DEFAULT): new byte[0];
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password));
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(salt, 20));
		// A wrong pass phrase usually makes doFinal throw BadPaddingException rather than return
		// garbage text.
		return new String(cipher.doFinal(cipherText), charset);
	}

}
