/*
 * Talks to the messaging server through WebHttp.post for the local user, with Identity doing keys,
 * signing and encryption. init must run first, then createIdentity or loadIdentity. Outgoing
 * payloads are a 256-byte signature followed by the data; receive fetches one waiting message,
 * removes it from the server, then verifies and decrypts it. Contacts' public keys come from the
 * Store and are cached by user ID.
 */
package org.calretro.messenger.web;

import android.util.Base64;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.calretro.common.Settings;
import org.calretro.messenger.db.Contact;
import org.calretro.messenger.db.Message;
import org.calretro.messenger.db.Store;

public class WebClient {
	private Identity identity;
	private Settings settings;
	private String deviceId;
	private Store store;
	
	private Map<Long, PublicKey> publicKeys = new HashMap<Long, PublicKey>();
	
	private PublicKey getKey(long userId) {
		PublicKey key;
		if (!publicKeys.containsKey(userId)) {
			try {
				Contact contact = store.getContact(userId);
				key = identity.key(contact.getPublicKey());
				publicKeys.put(userId, key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// If the lookup threw, nothing was cached, so this returns null and the later signature
		// check returns false.
		key = publicKeys.get(userId);
		return key;
	}
	
	public void init(Store store, Settings settings, String deviceId) {
		identity = new Identity(settings);
		this.deviceId = deviceId;
		this.settings = settings;
		this.store = store;
	}
	
	public void uninit() {
		
	}
	
	/**
	 * The new keys are saved before registering, so a failed registration still leaves them in
	 * Settings; the reply must be JSON holding the new user ID under uid.
	 */
	public boolean createIdentity() {
		identity.create();
		
		try {
			String json = register();
			long userId = new JSONObject(json).getLong("uid");
			settings.setLong("UserId", userId);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public void loadIdentity() {
		identity.load();
	}
	
	public PublicKey getPublicKey() {
		return identity.getPublicKey();
	}
	
	public long getUserId() {
		return identity.getUserId();
	}
	
	public boolean send(long to, Message message) {
		boolean sent = true;
		
		try {
			byte[] data = message.getData();
			byte[] signature = identity.sign(data);
			// Layout is signature then plain data: with a 2048-bit key a 40-byte message becomes
			// 296 bytes.
			byte[] allData = new byte[signature.length + data.length];
			System.arraycopy(signature, 0, allData, 0, signature.length);
			System.arraycopy(data, 0, allData, signature.length, data.length);
			
			// a contact message carries the public key, so it is sent unencrypted
			String query = String.format("send/%d/%d/%d", getUserId(), to, Message.Contact);
			post(query, allData);
		} catch (Exception ex) {
			ex.printStackTrace();
			sent = false;
		}
		
		return sent;
	}
	
	public boolean send(Contact contact, Message message) {
		boolean sent = true;
		
		try {
			byte[] encrypted = identity.encrypt(message.getData(), contact);
			// The ciphertext, not the plain text, is signed, which lets receive verify before
			// decrypting.
			byte[] signature = identity.sign(encrypted);
			
			byte[] allData = new byte[signature.length + encrypted.length];
			System.arraycopy(signature, 0, allData, 0, signature.length);
			System.arraycopy(encrypted, 0, allData, signature.length, encrypted.length);
			
			String query = String.format("send/%d/%d/%d", getUserId(), contact.getUserId(), message.getType());
			post(query, allData);
		} catch (Exception ex) {
			ex.printStackTrace();
			sent = false;
		}
		
		return sent;
	}
	
	/**
	 * Takes one message per call: asks for the next message ID, fetches its content, removes it,
	 * then verifies and builds a Message; returns null when none waits or when any step fails.
	 */
	public Message receive() {
		Message message = null;
		
		try {
			String query = "receive/" + identity.getUserId();
			byte[] received = post(query);
			
			JSONObject json = new JSONObject(new String(received));
			// A result of 0 means no message is waiting.
			if (json.getInt("result") == 0)
				return null;
			
			long from = json.getLong("from");
			int messageid = json.getInt("messageid");
			int type = json.getInt("type");
			// The timestamp is the local arrival time, not a value read from the server reply.
			long timestamp = System.currentTimeMillis();
			
			query = "content/" + identity.getUserId() + "/" + messageid;
			byte[] fullData = post(query);
			// Removed once fetched, so a message that fails below can't block the ones after it.
			query = "remove/" + getUserId() + "/" + messageid;
			post(query);
			// The first 256 bytes are the sender's signature, matching the 2048-bit key size
			// Identity uses.
			byte[] signature = Arrays.copyOfRange(fullData, 0, 256);
			byte[] data = Arrays.copyOfRange(fullData, 256, fullData.length);
			
			if (type == Message.Contact) {
				// the message carries the sender's public key, so its signature is checked against that key
				PublicKey contactKey;
				JSONObject msg = new JSONObject(new String(data));
				byte[] contactKeyByte = Base64.decode(msg.getString("publicKey"), Base64.DEFAULT);
				contactKey = identity.key(contactKeyByte);
				
				if (identity.check(contactKey, data, signature))
					message = new Message(from, getUserId(), type, data, true, false, timestamp);
				else {
					message = null;
				}
				
			} else {
				if (identity.check(getKey(from), data, signature)) {
					// Only once the signature matches the sender's stored key is the payload
					// decrypted with the private key.
					byte[] text = identity.decrypt(data);
					message = new Message(from, getUserId(), type, text, true, false, timestamp);
				} else {
					message = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
			
		return message;
	}
	
	/**
	 * Sends the encoded public key as the body and returns the reply as text, or null on failure.
	 */
	private String register() {
		String result = null;
		try {
			result = new String(post("register/" + deviceId, getPublicKey().getEncoded()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public void connect(String registrationId) {
		try {
			// Reports this user's GCM registration ID to the server; failures are only logged.
			String query = "register_push/" + identity.getUserId() + "/" + registrationId;
			post(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	public void disconnect(String registrationId) {
		try {
			String query = "unregister_push/" + identity.getUserId() + "/" + registrationId;
			post(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	private byte[] post(String query, byte[] data) throws Exception {
		return WebHttp.post(query, data);
	}

	/**
	 * Requests without their own body send the signature of the query text as the body.
	 */
	private byte[] post(String query) throws Exception {
	  	return WebHttp.post(query, identity.sign(query.getBytes()));
	}
}
