/*
 * Checks the app's receiving side and its resend after the network comes back. A push runs the GCM
 * service on a receive intent, which fetches the user's relay queue. The tests check that contact
 * requests and texts are stored and notified per contact, that an open screen refreshes instead of
 * notifying, that unknown senders and bad messages don't block later ones, and that a stored
 * unsent message is sent when connectivity returns.
 */
package org.calretro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import java.util.List;

import org.calretro.messenger.db.Contact;
import org.calretro.messenger.db.Message;
import org.calretro.messenger.web.GCMIntentService;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessengerAppTest extends MessengerTest {

   private void push() {
      // Starts the service as a GCM receive broadcast would, without a real push.
      Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")).create().startCommand(0, 1);
   }

   /** The contact whose conversation the contact's notification opens. */
   private static long opened(NotificationManager manager, long contactId) {
      // Each contact's notification uses the contact's id, cast to int, as its notification id.
      Notification notification = shadowOf(manager).getNotification((int) contactId);
      Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(MessagesActivity.class.getName(), intent.getComponent().getClassName());
      return ((Contact) intent.getSerializableExtra(MessagesActivity.Contact)).getUserId();
   }

   @Test public void pushStoresRequestAndTextAndNotifies() throws Exception {
      long userId = createUser();
      Party bob = new Party("Bob", userId);
      // Bob first asks to be a contact, then sends a text sealed for the user's stored contact.
      bob.client.send(userId, Message.contact(bob.userId, "Bob", bob.contact().getPublicKey(), userId));
      bob.client.send(bob.store.getContact(userId), Message.text(bob.userId, userId, "hello"));
      push();

      final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      // One notification for Bob, showing his latest text, covers both messages.
      waitFor(() -> shadowOf(manager).size() == 1 && "hello".equals(
            shadowOf(manager).getNotification((int) bob.userId).extras.getCharSequence(Notification.EXTRA_TEXT)));
      List<Message> messages = app.getStore().getMessages(bob.contact());
      assertTrue(messages.get(0).isContact());
      assertEquals("hello", new String(messages.get(1).getData()));
      assertEquals("Bob", app.getStore().getContact(bob.userId).getName());

      assertEquals(bob.userId, opened(manager, bob.userId));
      // A second sender gets a notification of its own, so two are shown.
      Party carol = new Party("Carol", userId);
      carol.client.send(userId, Message.contact(carol.userId, "Carol", carol.contact().getPublicKey(), userId));
      push();
      waitFor(() -> shadowOf(manager).size() == 2);
      assertEquals(carol.userId, opened(manager, carol.userId));

      // With a screen open the list refreshes instead.
      manager.cancelAll();
      // With the contact list open, a new message updates its first row and raises no
      // notification.
      final ContactsActivity activity = Robolectric.setupActivity(ContactsActivity.class);
      bob.client.send(bob.store.getContact(userId), Message.text(bob.userId, userId, "again"));
      push();
      waitFor(() -> "again".equals(new String(((Contact) ((ListView) activity.findViewById(R.id.listContacts)).getAdapter().getItem(0)).getLastMessage().getData())));
      assertEquals(0, shadowOf(manager).size());
   }

   @Test public void messageFromDeletedContactDoesNotStopTheInbox() throws Exception {
      final long userId = createUser();
      Party bob = new Party("Bob", userId);
      app.getStore().addContact(bob.userId, "Bob", bob.contact().getPublicKey());
      bob.client.send(bob.store.getContact(userId), Message.text(bob.userId, userId, "one"));
      push();
      final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      waitFor(() -> shadowOf(manager).size() == 1);

      // Bob is deleted, so the next two messages come from a sender the user no longer knows.
      app.getStore().deleteContact(bob.contact());
      bob.client.send(bob.store.getContact(userId), Message.text(bob.userId, userId, "two"));
      bob.client.send(bob.store.getContact(userId), Message.text(bob.userId, userId, "three"));
      push();
      // Passes only when both messages are taken off the relay queue despite the unknown sender.
      waitFor(() -> relay.queue(userId).isEmpty());
   }

   @Test public void badMessagesAreDroppedAndLaterOnesArrive() throws Exception {
      final long userId = createUser();
      Party bob = new Party("Bob", userId);
      app.getStore().addContact(bob.userId, "Bob", bob.contact().getPublicKey());
      bob.client.send(bob.store.getContact(userId), Message.text(bob.userId, userId, "hello"));
      relay.queue(userId).get(0).body[10] ^= 1; // the signature
      // Sealed for a key that the user doesn't hold.
      bob.client.send(new Contact(userId, "", bob.contact().getPublicKey()), Message.text(bob.userId, userId, "lost"));
      // Of the three queued messages only this last one can be read.
      bob.client.send(bob.store.getContact(userId), Message.text(bob.userId, userId, "again"));
      push();
      // Each push removes one message, bad or good: the queue goes from three to two, then to one.
      waitFor(() -> relay.queue(userId).size() == 2);
      push();
      waitFor(() -> relay.queue(userId).size() == 1);
      push();
      // The two bad messages are dropped, so only "again" is stored.
      waitFor(() -> app.getStore().getMessages(bob.contact()).size() == 1);
      assertEquals("again", new String(app.getStore().getMessages(bob.contact()).get(0).getData()));
   }

   @Test public void networkBackSendsWhatFailedWhileRelayWasDown() throws Exception {
      long userId = createUser();
      Party bob = new Party("Bob", userId);
      app.getStore().addContact(bob.userId, "Bob", bob.contact().getPublicKey());
      // With the relay stopped the send fails and the message stays unsent.
      relay.stop();
      app.sendText(bob.contact(), "hi");
      Thread.sleep(1000);
      assertEquals(1, app.getStore().getUnsentMessages().size());

      // startRelay also points the server property at the new relay, which the next post reads.
      startRelay();
      // The connectivity broadcast must lead the app to send the unsent message to the new relay.
      app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      waitFor(() -> app.getStore().getUnsentMessages().isEmpty());
      assertEquals(1, relay.queue(bob.userId).size());
   }
}
