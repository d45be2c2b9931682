/*
 * A user id with a display name and public key; the last message is a transient cache filled for
 * the contact list and is not carried when the contact is serialized, e.g. into an Intent extra.
 */
package org.calretro.messenger.db;

import java.io.Serializable;

public class Contact implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String name;
	private long userId;
	private byte[] publicKey;
	private transient Message lastMessage;
	
	public Contact(long userId, String name, byte[] publicKey) {
		this.name = name;
		this.userId = userId;
		this.publicKey = publicKey;
	}
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public byte[] getPublicKey() { return publicKey; }
	public long getUserId() { return userId; }
	
	public Message getLastMessage() { return lastMessage; }
	public void setLastMessage(Message lastMessage) { this.lastMessage = lastMessage; }
}
