/*
 * Checks the contact list screen end to end: which contacts it lists and what each row shows, then
 * what a tap, each long-press menu item and each options menu item opens or changes. Rows are
 * built fresh from the adapter, so they reflect the data at that moment.
 */
package org.calretro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.calretro.messenger.db.Contact;
import org.calretro.messenger.db.Message;
import org.calretro.messenger.db.Store;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsActivityTest extends MessengerTest {

   /**
    * Passing null as the old view makes the adapter inflate a new row, so no recycled text can
    * leak in.
    */
   private static String row(ListView list, int position, int id) {
      return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
   }

   /**
    * Fails unless the next started screen is of that class, then returns the contact it was given.
    */
   private static Contact started(ContactsActivity activity, Class<?> screen) {
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(screen.getName(), intent.getComponent().getClassName());
      return (Contact) intent.getSerializableExtra(ContactActivity.Contact);
   }

   @Test public void listShowsOthersWithLastMessageAndActsOnPressedRow() throws Exception {
      long userId = createUser();
      Store store = app.getStore();
      byte[] key = store.getContact(userId).getPublicKey();
      store.addContact(2, "Bob", key);
      // Contact 3 has an empty name, and its only message is an image.
      store.addContact(3, "", key);
      store.addMessage(new Message(2, userId, Message.Text, "first".getBytes(), true, false, 1));
      store.addMessage(new Message(userId, 2, Message.Text, "last".getBytes(), true, true, 2));
      store.addMessage(new Message(3, userId, Message.Image, new byte[1], true, false, 3));

      ContactsActivity activity = Robolectric.setupActivity(ContactsActivity.class);
      ListView list = (ListView) activity.findViewById(R.id.listContacts);
      // The store holds three contacts but the list counts two: the user's own entry is left out.
      assertEquals(2, list.getCount());
      assertEquals("Bob", row(list, 0, R.id.name));
      assertEquals("last", row(list, 0, R.id.message));
      // An empty name shows the base-36 id in brackets, and an image message shows the app_binary
      // text.
      assertEquals("[3]", row(list, 1, R.id.name));
      assertEquals(activity.getString(R.string.app_binary), row(list, 1, R.id.message));

      shadowOf(list).performItemClick(0);
      assertEquals(2, started(activity, MessagesActivity.class).getUserId());
      longPress(list, 1, R.string.app_user);
      assertEquals(3, started(activity, ContactActivity.class).getUserId());
      longPress(list, 0, R.string.app_delmess);
      assertTrue(store.getMessages(store.getContact(2)).isEmpty());
      // With its messages gone, Bob's row shows an empty last message.
      assertEquals("", row(list, 0, R.id.message));
      longPress(list, 1, R.string.app_delcontact);
      assertEquals(1, list.getCount());
      assertEquals(null, store.getContact(3));

      shadowOf(activity).clickMenuItem(2); // user
      assertEquals(userId, started(activity, ContactActivity.class).getUserId());
      shadowOf(activity).clickMenuItem(1); // add
      started(activity, AddActivity.class);
   }
}
