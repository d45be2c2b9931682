/*
 * Holds the app-wide settings, the SQLite-backed Store and the WebClient, and coordinates sending
 * and receiving messages through them. Outgoing messages are first written to the store as unsent.
 * A background pass then uploads each unsent message and marks the ones that succeed as sent. A
 * second background pass, started when the network comes up or a push arrives, pulls incoming
 * messages, stores them, and either refreshes observers or posts a system notification. GCM
 * registration callbacks set the connected flag, tell the client, and persist "UserConnected" so
 * that boot and network events can reconnect later.
 */
package org.calretro.messenger;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.calretro.common.Settings;
import org.calretro.messenger.db.Contact;
import org.calretro.messenger.db.Message;
import org.calretro.messenger.db.Store;
import org.calretro.messenger.web.WebClient;

public class MessengerApp extends Application {
	
	/**
	 * Screens implement this; onRefesh fires when stored data changes, onDisconnected fires after
	 * unregistering.
	 */
	public static interface Observer {
		void onRefesh();
		void onDisconnected();
	}
	
	private Settings settings;
	/**
	 * Refresh observers and login observers live in separate sets, each locked on itself, because
	 * worker threads notify them while the UI thread adds and removes.
	 */
	private Set<Observer> observers = new HashSet<Observer>();
	private Set<Observer> loginObservers = new HashSet<Observer>();
	
	private WebClient client = new WebClient();
	private Store store = new Store();
	
	/**
	 * Set true by onRegister and false by onUnregister on the calling thread, before the
	 * background work runs; it is not persisted, unlike "UserConnected".
	 */
	boolean connected = false;
	
	public void addObserver(Observer receiver) {
		synchronized (observers) {
			observers.add(receiver);
		}
	}
	
	public void removeObserver(Observer receiver) {
		synchronized (observers) {
			observers.remove(receiver);
		}
	}
	
	public void notifyAllObservers() {
		synchronized (observers) {
			for (Observer observer : observers) {
				observer.onRefesh();
			}
		}
	}
	
	public void addLoginObserver(Observer receiver) {
		synchronized (loginObservers) {
			loginObservers.add(receiver);
		}
	}
	
	public void removeLoginObserver(Observer receiver) {
		synchronized (loginObservers) {
			loginObservers.remove(receiver);
		}
	}
	
	public void notifyAllLoginObservers() {
		synchronized (loginObservers) {
			for (Observer observer : loginObservers) {
				observer.onDisconnected();
			}
		}
	}
	
	/**
	 * Each call starts a new thread; the sender and receiver passes are synchronized, so a second
	 * trigger waits for the pass that is running.
	 */
	private void exec(Runnable runnable) {
		new Thread(runnable).start();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Settings and store must exist before client.init, which receives both; loadIdentity runs
		// only after the client is initialised.
		settings = new Settings(this);
		store.init(this);
		
		// The platform ANDROID_ID is handed to the client as the device id.
		String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		client.init(store, settings, deviceId);
		
		loadIdentity();
	}

	@Override
	public void onTerminate() {
		client.uninit();
		store.uninit();
		super.onTerminate();
	}
	
	public void createIdentity() {
		// Once the relay has given the user an id, stores the user's own identity as a contact so
		// sendContact can later read back its name and public key.
		if (client.createIdentity())
			getStore().addContact(client.getUserId(), "", client.getPublicKey().getEncoded());
	}
	
	public void loadIdentity() {
		client.loadIdentity();
	}
	
	public boolean isConnected() { return connected; }
	
	/**
	 * A checkDevice failure is only logged, so registration is still attempted;
	 * GCMRegistrar.register completes asynchronously and its outcome reaches onRegister.
	 */
	public void connect() {
		try {
			GCMRegistrar.checkDevice(this);
		} catch (Exception ex) {
			System.err.println(ex.toString());
		}
		
		GCMRegistrar.checkManifest(this);
		
		// Being registered already only logs; registration is requested again either way.
		if (GCMRegistrar.isRegisteredOnServer(this)) {
			System.out.println("already registered.");
		}
		
		GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	}
	
	public void disconnect() {
		try {
			GCMRegistrar.checkDevice(this);
		} catch (Exception ex) {
			System.err.println(ex.toString());
		}
		
		GCMRegistrar.checkManifest(this);
		
		GCMRegistrar.unregister(this);
	}
	
	/**
	 * Reconnects only if the user had chosen to connect and is not connected now; the outbox and
	 * inbox passes run whether or not that happens.
	 */
	public void onNetworkConnected() {
		if (!isConnected() && settings.getBoolean("UserConnected"))
			connect();

		sendUnsentMessages();
		receiveIncomingMessages();
	}
	
	public void onBootCompleted() {
		if (!isConnected() && settings.getBoolean("UserConnected"))
			connect();
	}
	
	public Store getStore() { return store; }
	
	/**
	 * The message is stored before upload, so if the upload fails it stays unsent and the next
	 * sender pass retries it.
	 */
	public void send(final Message message) {
		getStore().addMessage(message);
		notifyAllObservers();
		sendUnsentMessages();
	}
	
	public void sendText(Contact contact, String text) {
		send(Message.text(client.getUserId(), contact.getUserId(), text));				
	}
	
	/**
	 * The whole file is read into memory; any failure is only printed, and nothing is stored or
	 * sent.
	 */
	public void sendImage(Contact contact, String fileName) {
		try {
			RandomAccessFile raf = new RandomAccessFile(fileName, "r");
			
			byte[] data = new byte[(int) raf.length()];
			raf.read(data);
			raf.close();
			
			Message message = new Message(client.getUserId(), contact.getUserId(), Message.Image, data, false, true, System.currentTimeMillis());
			send(message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Needs the user's own contact row written by createIdentity; if it is missing, self is null,
	 * and the resulting exception is caught and printed with nothing sent.
	 */
	public void sendContact(long to) {
		try {
			Contact self = getStore().getContact(client.getUserId());
			Message message = Message.contact(self.getUserId(), self.getName(), self.getPublicKey(), to);
			send(message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void onRegister(final String regId) {
		connected = true;
		
		exec(new Runnable() { public void run() {
			client.connect(regId);
			settings.setBoolean("UserConnected", true);
			notifyAllObservers();
		}});
	}
	
	public void onUnregister(final String regId) {
		connected = false;
		
		exec(new Runnable() { public void run() {
			client.disconnect(regId);
			settings.setBoolean("UserConnected", false);
			notifyAllLoginObservers();
		}});
	}
	
	public void onPush() {
		receiveIncomingMessages();
	}

	/**
	 * run is synchronized on this single Runnable, so overlapping triggers queue up. Contact cards
	 * are addressed by raw id because the recipient may not be stored yet. Other messages need the
	 * stored Contact. Only messages that were uploaded get marked sent; the rest stay unsent for
	 * the next pass.
	 */
	private Runnable messageSender = new Runnable() { public synchronized void run() {
		List<Message> messages = store.getUnsentMessages();
		for (Message message : messages) {
			boolean uploaded = false;
			if (message.isContact()) {
				uploaded = client.send(message.getTo(), message);
			} else {
				Contact contact = store.getContact(message.getTo());
				uploaded = client.send(contact, message);
			}
			
			if (uploaded) {
				store.markAsSent(message);
				notifyAllObservers();
			}
		}
	}};
	
	private Runnable messageReceiver = new Runnable() { public synchronized void run() {
		Message message;
		
		// Drains every pending message in one pass; a notification is shown only when no screen is
		// observing and the sender is a stored contact.
		while ((message = client.receive()) != null) {
			
			Contact contact = getContact(message);
			getStore().addMessage(message);

			if (observers.size() == 0 && contact != null) {
				final String text = getText(message);
				
				// The Contact travels as a Serializable extra, so MessagesActivity opens on that
				// sender's conversation.
				final Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
				intent.putExtra("Contact", contact);
				showNotification(contact, text, intent);
			} else {
				notifyAllObservers();
			}
			
		}
	}};
	
	private void sendUnsentMessages() {
		exec(messageSender);
	}
	
	private void receiveIncomingMessages() {
		exec(messageReceiver);
	}
	
	/**
	 * Returns the stored sender if there is one. If the sender is unknown and the message is a
	 * contact card, it stores the card's sender, but only when the card's userId matches the
	 * message's sender. Example: from=42 with card userId 42 is added; from=42 with card userId 7
	 * is ignored. In that case, or on a parse error, the result is null and no notification is
	 * shown.
	 */
	private Contact getContact(Message message) {
		Contact contact = store.getContact(message.getFrom());
		if (contact == null && message.isContact()) {
			try {
				JSONObject jo = new JSONObject(new String(message.getData()));
				String name = jo.getString("name");
				long userId = jo.getLong("userId");
				if (userId == message.getFrom()) {
					byte[] publicKey = Base64.decode(jo.getString("publicKey"), Base64.DEFAULT);
					store.addContact(userId, name, publicKey);	
					contact = store.getContact(userId);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return contact;
	}
	
	/**
	 * Contact cards and images show fixed resource strings; text payloads are decoded with the
	 * platform default charset.
	 */
	public String getText(Message message) {
		final String text;
		if (message.isContact()) {
			text = getString(R.string.app_contact_request);
		} else if (message.isImage()) {
			text = getString(R.string.app_binary);
		} else {
			text = new String(message.getData());
		}
		return text;
	}
	
	/**
	 * An unnamed contact is titled by its id in base 36, e.g. 1295 gives "[zz]".
	 */
	private void showNotification(Contact contact, String text, Intent intent) {
		String title = contact.getName();
		if (title == null || title.length() == 0) {
			title = "[" + Long.toString(contact.getUserId(), 36) + "]";
		}
		
		// The contact id, cast to int, is both the request code and the notification id, so a
		// newer message from the same contact replaces its earlier notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)contact.getUserId(), intent, 0);
		NotificationCompat.Builder builder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.icon_user)
		        .setContentTitle(title)
		        .setContentText(text)
		        .setContentIntent(pendingIntent)
		        .setAutoCancel(true);
		

		Notification notif = builder.build();
		// Sound and vibration are added to the built notification's defaults.
		notif.defaults |= Notification.DEFAULT_SOUND;
		notif.defaults |= Notification.DEFAULT_VIBRATE;

		NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifMgr.notify((int)contact.getUserId(), notif);
	}
}
