/*
 * Keeps the user's RSA key pair, Base64-encoded in Settings under UserPublicKey and
 * UserPrivateKey, and does the message crypto with it. Call load to restore a saved pair or create
 * to make and save one; until then the key fields are null and sign and decrypt fail. Data is
 * encrypted in blocks with a contact's public key, signed with the private key, and checked
 * against a sender's key.
 */
package org.calretro.messenger.web;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.calretro.common.Settings;
import org.calretro.messenger.db.Contact;

public class Identity {
	private static final String ALG = "RSA";
	/**
	 * 2048-bit keys give 256-byte blocks and signatures, and encrypt, decrypt and
	 * WebClient.receive all depend on that size.
	 */
	private static final int KeySize = 2048;
	
	private PublicKey publicKey;
	private PrivateKey privateKey;
	private Settings settings;
	
	/**
	 * Created once by getCipher and reused for both directions, with each use re-initialising its
	 * mode and key.
	 */
	private Cipher cipher;
	
	public Identity(Settings settings) {
		this.settings = settings;
	}
	
	public PublicKey getPublicKey() { return publicKey; }
	
	public boolean load() {
		boolean loaded = false;
		String publicKeyString = settings.getString("UserPublicKey");
		String privateKeyString = settings.getString("UserPrivateKey");
		// Returns false when nothing is stored, or when decoding or key parsing throws.
		if (publicKeyString.length() != 0 || privateKeyString.length() != 0) {
			try {
				byte[] publicKeyByte = Base64.decode(publicKeyString, Base64.DEFAULT);
				byte[] privateKeyByte = Base64.decode(privateKeyString, Base64.DEFAULT);
				
				publicKey = KeyFactory.getInstance(ALG).generatePublic(new X509EncodedKeySpec(publicKeyByte));
				privateKey = KeyFactory.getInstance(ALG).generatePrivate(new PKCS8EncodedKeySpec(privateKeyByte));
				
				loaded = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return loaded;
	}
	
	public void create() {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(KeySize);
			KeyPair pair = keyGen.generateKeyPair();
			
			publicKey = pair.getPublic();
			privateKey = pair.getPrivate();
			
			// The encoded forms are what load rebuilds from: X.509 for the public key, PKCS#8 for
			// the private one.
			settings.setString("UserPublicKey", Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT));
			settings.setString("UserPrivateKey", Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public byte[] encrypt(byte[] allData, Contact contact) throws Exception {
		byte[] publicKeyByte = contact.getPublicKey();
		PublicKey publicKey = KeyFactory.getInstance(ALG).generatePublic(new X509EncodedKeySpec(publicKeyByte));
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PKCS#1 padding takes 11 bytes of each 256-byte block, so the step is 245; 500 bytes go
		// in as 245, 245 and 10 and come out as three 256-byte blocks, 768 bytes in all.
		for (int i = 0; i < allData.length; i += (KeySize) / 8 - 11) {
			baos.write(chunkEncrypt( Arrays.copyOfRange(allData, i, Math.min(i + (KeySize) / 8 - 11, allData.length)), publicKey));
		}
		byte[] result = baos.toByteArray();
		baos.close();
		
		return result;
	}
	
	public byte[] decrypt(byte[] allData) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Ciphertext is cut back into 256-byte blocks, one per block that encrypt produced, so its
		// length should be a multiple of 256.
		for (int i = 0; i < allData.length; i += (KeySize) / 8) {
			baos.write(chunkDecrypt( Arrays.copyOfRange(allData, i, Math.min(i + (KeySize) / 8, allData.length)), privateKey));
		}
		byte[] result = baos.toByteArray();
		baos.close();
		
		return result;
	}
	
  private byte[] chunkEncrypt(byte[] text, Key key) {
    // Returns null if the cipher throws; the caller's write of that null then throws too, so the
    // whole encrypt or decrypt fails.
    byte[] cipherText = null;
    
    try {
      Cipher cipher = getCipher();
      // encrypt the plain text using the public key
      cipher.init(Cipher.ENCRYPT_MODE, key);
      cipherText = cipher.doFinal(text);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    return cipherText;
  }

  private byte[] chunkDecrypt(byte[] text, Key key) {
    byte[] decryptedText = null;
    
    try {
      Cipher cipher = getCipher();
      // decrypt the text using the private key
      cipher.init(Cipher.DECRYPT_MODE, key);
      decryptedText = cipher.doFinal(text);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return decryptedText;
  }
  
  private Cipher getCipher() throws Exception {
  	if (cipher == null)
  		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
  	
  	return cipher;
  }
  
  
  /**
   * Returns false both for a signature that does not match and for any exception, such as a null
   * key.
   */
  public boolean check(PublicKey contactKey, byte[] data, byte[] messageSignature) {
  	boolean result = false;
  	
  	try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(contactKey);
			sig.update(data);
			result = sig.verify(messageSignature);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
  	
  	return result;
  }
  
  public PublicKey key(byte[] contactKeyByte) throws Exception {
		return KeyFactory.getInstance(ALG).generatePublic(new X509EncodedKeySpec(contactKeyByte));
  }
  
  /**
   * Returns null when signing throws, for example if no key pair has been loaded or created.
   */
  public byte[] sign(byte[] data) {
  	byte[] result = null;
  			
  	try {
			Signature rsa = Signature.getInstance("SHA1withRSA");
			rsa.initSign(privateKey);
			rsa.update(data);
			result = rsa.sign();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
  	
  	return result;
  }
  
  public long getUserId() {
  	return settings.getLong("UserId");
  }
}
