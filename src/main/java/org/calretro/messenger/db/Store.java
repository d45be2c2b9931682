/*
 * SQLite storage for contacts and messages, opened by init and closed by uninit; every query uses
 * m_db, so init must succeed first. A contact's conversation is every message whose fromId or toId
 * equals the contact's id, which covers both directions. Contact rows have no unique key, and
 * addContact's existence check is what keeps ids from repeating.
 */
package org.calretro.messenger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class Store {

	public static final String DATABASE_NAME = "messenger";
	private static final int DATABASE_VERSION = 1;
	private DBHelper helper;
	private SQLiteDatabase m_db;

	private class DBHelper extends SQLiteOpenHelper
	{
	     /**
	      * Schema version 1; onUpgrade drops both tables, so raising the version deletes all
	      * contacts and messages.
	      */
	     DBHelper(Context context) {super(context, DATABASE_NAME, null, DATABASE_VERSION);}

	     @Override
	     public void onCreate(SQLiteDatabase db) {
	    	 db.execSQL("CREATE TABLE contacts (userId INT8, name VARCHAR(256), publicKey BLOB)");
	    	 db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT," +
	    			"fromId INT8, toId INT8, type INTEGER, data BLOB, sent TINYINT, read TINYINT, time INTEGER" +
	    			")");
	     }

	     @Override
	     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	 db.execSQL("DROP TABLE IF EXISTS messages");
	    	 db.execSQL("DROP TABLE IF EXISTS contacts");
	    	 onCreate(db);
	     }
	}
	
	/**
	 * If opening fails, the helper is closed and m_db stays unset, so later calls will fail.
	 */
	public void init(Context context) {
		try {
			helper = new DBHelper(context);
			m_db = helper.getWritableDatabase();
		} catch (Exception e) {
			if (m_db != null)
				m_db.close();
			helper.close();
		}
	}
	
	public void uninit() {
		if(m_db != null) {
			m_db.close();
			m_db = null;
		}
	}
	
	public List<Message> getMessages(Contact contact) {
		List<Message> messages = new ArrayList<Message>();
		
		String where = "fromId" + "=" + contact.getUserId() + " or " + "toId" + "=" + contact.getUserId();
		Cursor cursor = m_db.query(
				"messages",
				new String [] { "id", "fromId", "toId", "type", "data", "sent", "read", "time" }, where,
				null, null, null, "time ASC");
		
		while (cursor.moveToNext()) {
			Message message = getMessage(cursor);
			messages.add(message);
		}
		cursor.close();		
		
		return messages;
	}
	
	/**
	 * Oldest first, so the sender pass uploads in creation order.
	 */
	public List<Message> getUnsentMessages() {
		List<Message> messages = new ArrayList<Message>();
		
		String where = "sent = 0";
		Cursor cursor = m_db.query(
				"messages",
				new String [] { "id", "fromId", "toId", "type", "data", "sent", "read", "time" }, where,
				null, null, null, "time ASC");
		
		while (cursor.moveToNext()) {
			Message message = getMessage(cursor);
			messages.add(message);
		}
		cursor.close();		
		
		return messages;
	}
	
	/**
	 * Newest first; only the first row is read, and the result is null when the contact has no
	 * messages.
	 */
	public Message getLastMessage(Contact contact) {
		String where = "fromId" + " = " + contact.getUserId() + " or " + "toId" + "=" + contact.getUserId();
		Cursor cursor = m_db.query(
				"messages",
				new String [] { "id", "fromId", "toId", "type", "data", "sent", "read", "time" }, where,
				null, null, null, "time DESC");
		
		Message message = null;
		if (cursor.moveToNext()) {
			message = getMessage(cursor);
		}
		cursor.close();		
		
		return message;
	}

	/**
	 * Column positions follow the projection used by the three message queries. Any nonzero flag
	 * value reads as true.
	 */
	private Message getMessage(Cursor cursor) {
		int id = cursor.getInt(0);
		long from = cursor.getLong(1);
		long to = cursor.getLong(2);
		int type = cursor.getInt(3);
		byte[] data = cursor.getBlob(4);
		boolean sent = (cursor.getInt(5) == 0 ? false : true);
		boolean read = (cursor.getInt(6) == 0 ? false : true);
		long time = cursor.getLong(7);
		return new Message(id, from, to, type, data, sent, read, time);
	}
	
	/**
	 * Only incoming messages (fromId) are marked read; outgoing ones are already read=true from
	 * the factories.
	 */
	public void markAllAsRead(Contact contact) {
		final String sql = String.format("UPDATE messages SET read = 1 where fromId = %d", contact.getUserId());
		m_db.execSQL(sql);
	}
	
	public void markAsSent(Message message) {
		final String sql = String.format("UPDATE messages SET sent = 1 where id = %d", message.getId());
		m_db.execSQL(sql);
	}
	
	/**
	 * The id is left out so AUTOINCREMENT assigns it; the Message passed in keeps id 0.
	 */
	public void addMessage(Message message) {
		final String sql = "INSERT INTO messages (fromId, toId, type, data, sent, read, time) VALUES (?, ?, ?, ?, ?, ?, ?)";
		SQLiteStatement stmt = m_db.compileStatement(sql);
		stmt.clearBindings();
		stmt.bindLong(1, message.getFrom());
		stmt.bindLong(2, message.getTo());
		stmt.bindLong(3, message.getType());
		stmt.bindBlob(4, message.getData());
		stmt.bindLong(5, message.isSent() ? 1 : 0);
		stmt.bindLong(6, message.isRead() ? 1 : 0);
		stmt.bindLong(7, message.getTime());
		stmt.executeInsert();
		stmt.close();
	}
	
	public void deleteMessage(Message message) {
		final String sql = String.format("DELETE FROM messages WHERE id = %d", message.getId());
		m_db.execSQL(sql);
	}
	
	public void deleteMessages(Contact contact) {
		final String sql = String.format("DELETE FROM messages WHERE fromId = %d or toId = %d", contact.getUserId(), contact.getUserId());
		m_db.execSQL(sql);
	}
	
	/**
	 * For a duplicate id, the first row wins, and the name and key given later are ignored.
	 */
	public void addContact(long userId, String name, byte[] publicKey) {
		if (getContact(userId) == null) {
			final String sql = "INSERT INTO contacts (userId, name, publicKey) VALUES (?, ?, ?)";
			SQLiteStatement stmt = m_db.compileStatement(sql);
			stmt.clearBindings();
			stmt.bindLong(1, userId);
			stmt.bindString(2, name);
			stmt.bindBlob(3, publicKey);
			stmt.executeInsert();
			stmt.close();
		}
	}
	
	/**
	 * Matches on the same userId it writes, so only name and key actually change.
	 */
	public void updateContact(Contact contact) {
		final String sql = "UPDATE contacts set userId=?, name=?, publicKey=? where userId=?";
		SQLiteStatement stmt = m_db.compileStatement(sql);
		stmt.clearBindings();
		stmt.bindLong(1, contact.getUserId());
		stmt.bindString(2, contact.getName());
		stmt.bindBlob(3, contact.getPublicKey());
		stmt.bindLong(4, contact.getUserId());
		stmt.executeUpdateDelete();
		stmt.close();
	}
	
	public void deleteContact(Contact contact) {
		final String sql = "DELETE FROM contacts WHERE userId = " + contact.getUserId();
		m_db.execSQL(sql);
	}
	
	/**
	 * The id in the result is the argument, since only name and key are selected; if several rows
	 * match, the last one read is returned.
	 */
	public Contact getContact(final long userId) {
		String where = "userId = " + userId;
		Cursor cursor = m_db.query(
				"contacts",
				new String [] { "name", "publicKey" },
				where,
				null, null, null, null);
		
		Contact contact = null;
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			byte[] publicKey = cursor.getBlob(1);
			contact = new Contact(userId, name, publicKey);
		}
		cursor.close();
		
		return contact;
	}
	
	/**
	 * Excludes the user's own id and runs one extra getLastMessage query per contact to fill its
	 * lastMessage.
	 */
	public List<Contact> getContactsWithLastMessageExcept(final long selfId) {
		List<Contact> contacts = new ArrayList<Contact>();
		
		final String sql = "SELECT userId, name, publicKey from contacts where contacts.userId <> " + selfId;
		Cursor cursor = m_db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			long userId = cursor.getLong(0);
			String name = cursor.getString(1);
			byte[] publicKey = cursor.getBlob(2);
			
			Contact contact = new Contact(userId, name, publicKey);
			
			final Message message = getLastMessage(contact);
			contact.setLastMessage(message);
			
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}
}
