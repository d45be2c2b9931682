/*
 * A single message: sender and recipient ids, a type code, raw payload bytes, sent and read flags,
 * and a millisecond timestamp. The factories build outgoing messages with sent=false and
 * read=true, so they wait for upload and never count as unread.
 */
package org.calretro.messenger.db;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * These type codes are what the store writes to the messages.type column.
	 */
	public static final int Text = 0;
	public static final int Image = 1;
	public static final int Contact = 2;
	
	/**
	 * Stays 0 for messages built with the constructor without an id. Only rows read back from
	 * Store carry the database id, which markAsSent and deleteMessage match on.
	 */
	private long id;
	private long from;
	private long to;
	private int type;
	private byte[] data;
	private long time;
	/**
	 * Decoded lazily on the first getBitmap call, and only for Image messages, then cached; other
	 * types return null.
	 */
	private transient Bitmap bitmap;
	private boolean sent;
	private boolean read;
	
	public Message(long id, long from, long to, int type, byte[] data, boolean sent, boolean read, long time) {
		this.id = id;
		this.from = from;
		this.to = to;
		this.type = type;
		this.data = data;
		this.time = time;
		this.sent = sent;
		this.read = read;
	}
	
	public Message(long from, long to, int type, byte[] data, boolean sent, boolean read, long time) {
		this.from = from;
		this.to = to;
		this.type = type;
		this.data = data;
		this.time = time;
		this.sent = sent;
		this.read = read;
	}
	
	public long getId() { return id; }
	public byte[] getData() { return data; }
	public Bitmap getBitmap() {
		if (bitmap == null && type == Image)
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap;
	}
	public long getFrom() { return from; }
	public long getTo() { return to; }
	public int getType() { return type; }
	public long getTime() { return time; }
	
	public boolean isContact() { return type == Contact; }
	public boolean isImage() { return type == Image; }
	public boolean isText() { return type == Text; }
	public boolean isRead() { return read; }
	public boolean isSent() { return sent; }
	
	/**
	 * Packs name, userId and the Base64 public key as JSON bytes; the receiver accepts the card
	 * only when userId equals the message's sender.
	 */
	public static Message contact(long fromId, String fromName, byte[] fromPublic, long toId) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("name", fromName);
		jo.put("userId", fromId);
		jo.put("publicKey", Base64.encodeToString(fromPublic, Base64.DEFAULT));
		byte[] data = jo.toString().getBytes();
		return new Message(fromId, toId, Message.Contact, data, false, true, System.currentTimeMillis());	
	}
	
	public static Message text(long from, long to, String text) {
		return new Message(from, to, Message.Text, text.getBytes(), false, true, System.currentTimeMillis());
	}
}
