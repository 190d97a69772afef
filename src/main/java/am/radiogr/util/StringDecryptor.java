package am.radiogr.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts strings.
 */
public final class StringDecryptor {
	/**
	 * A singleton instance member
	 */
	public static final StringDecryptor instance;
	
	/**
	 * This is a list of numbers that
	 * are required for the decryption
	 * methods at a later time.
	 */
	private static int[] keys = null;
	
	static {
		try {
			instance = new StringDecryptor();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/*
	 * The following are some variables that store
	 * some static values. They are reset once the
	 * singleton instance has been created.
	 */
	private static String algorithmCache = null;
	private static String transformationCache = null;
	private static String keyCache = null;
	private static String ivCache = null;
	private Cipher cipher;
	
	private StringDecryptor() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// We first initialize the key set
		keys = new int[] {};
		
		// Initialize the algorithm parameters
        IvParameterSpec algorithmParameterSpec = new IvParameterSpec(getIv().getBytes(StandardCharsets.UTF_8));
        SecretKeySpec keyForAlgorithm = new SecretKeySpec(getKey().getBytes(StandardCharsets.UTF_8), getAlgorithm());
        
        // Get the cipher instance
        this.cipher = Cipher.getInstance(getTransformation());
        
        // Initialize the cipher object
        this.cipher.init(Cipher.DECRYPT_MODE, keyForAlgorithm, algorithmParameterSpec);
	}
	
	/**
	 * Gets the cipher transformation.
	 */
	private String getTransformation() {
		if (transformationCache == null) {
			// Initialize with the initial values
			String transformationString = "";
			StringBuilder transformationBuilder = new StringBuilder();
			
			String key = "";
		 	
			// Populate the string
		 	transformationString = new String(transformationBuilder.toString().getBytes(StandardCharsets.UTF_8));
			
			key = new String(transformationString);
			
			// XOR it and decode it as base64 in order to convert it into string
			key = new String(Base64.decode(this.xorChars(key, keys[1]), Base64.DEFAULT));
			
			// Set the transformation
			transformationCache = key;
		}
		
		// Return the actual transformation
		return transformationCache;
	}
	
	/**
	 * This method simply XOR's each character of a string
	 * with a provided key.
	 */
	private String xorChars(String str, int key) {
		// Initialize array of characters that will be used
		char[] charArray = str.toCharArray();
		
		// Iterate through each letter of the string
		for (int i = 0 ; i < charArray.length; i++) {
			// Then we XOR the index-located character with
			// the specified key
			charArray[i] ^= key;
		}
		
		// Now we return the actual result of the
		// whole manipulation
		return String.valueOf(charArray);
	}
	
	private String getKey() {
		if (keyCache == null) {
			// Array of characters, representing the base64
			char[] keyChars = new char[] {};
			
			// Decode the Base64 chars as String
			String key = RadioUtils.decodeBase64Label(keyChars);
			
			// XOR it and decode it as base64 again
			key = new String(Base64.decode(this.xorChars(key, keys[2]), Base64.DEFAULT));
			
			// Set the actual key
			keyCache = key;
		}
		
		// Return the actual key
		return keyCache;
	}
	
	private String getIv() {
		if (ivCache == null) {
			// Array of characters, representing the base64
			char[] ivChars = new char[] {};
			
			// Decode the Base64 chars as String
			String iv = RadioUtils.decodeBase64Chars(ivChars);
			
			// XOR it and decode it as base64 again
			iv = new String(Base64.decode(this.xorChars(iv, keys[3]), Base64.DEFAULT));
			
			// Set the actual IV
			ivCache = iv;
		}
		
		// Return the actual IV
		return ivCache;
	}
	
	/**
	 * Gets the key algorithm.
	 */
	private String getAlgorithm() {
		if (algorithmCache == null) {
			// Initialize with the initial values
			String algorithm = "";
			StringBuilder algorithmBuilder = new StringBuilder();
			
			// Populate the string
			algorithm = new String(algorithmBuilder.toString().getBytes(StandardCharsets.UTF_8));
			
			algorithm = new String(algorithm);
			
			// XOR it and decode it as base64 in order to convert it into string
			algorithm = new String(Base64.decode(this.xorChars(algorithm, keys[0]), Base64.DEFAULT));
			
			// Set the ciphering algorithm
			algorithmCache = algorithm;
		}
		
		// Return the actual algorithm
		return algorithmCache;
	}
	
	/**
	 * Decrypts a string.
	 * 
	 * @param encrypted The encrypted string
	 * @return The decrypted string
	 */
	public synchronized String decrypt(String encrypted) {
		try {
			// Decode the base64 string
			byte[] encryptedByteArray = Base64.decode(encrypted, Base64.DEFAULT);
			
			// Decipher the string
			byte[] decryptedByteArray = this.cipher.doFinal(encryptedByteArray);
			
			// Convert the array into a string with the UTF-8 charset
			return new String(decryptedByteArray, StandardCharsets.UTF_8);
		} catch (Exception ex) {
			// In case of decryption failure, return a blank string
			return "";
		}
	}
}
