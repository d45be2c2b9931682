/*
 * Checks the conversation screen with Bob, another relay user made on the same device. Tests cover
 * answering a contact request, sending text by button and keyboard, sending a picked photo,
 * marking messages read on opening and deleting one message. Sent messages are checked by letting
 * Bob's own client read them off the relay, which shows they arrive in a form Bob can decode.
 */
package org.calretro.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.calretro.messenger.db.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;

public class MessagesActivityTest extends MessengerTest {
   /**
    * Set by open, so every test must call open before using userId or bob.
    */
   private long userId;
   private Party bob;

   /** The user and Bob, who know each other, and the user's conversation with Bob. */
   private MessagesActivity open(Message... messages) {
      // The user is created before Bob, and Bob's party stores the user as a contact with the
      // user's public key.
      userId = createUser();
      bob = new Party("Bob", userId);
      app.getStore().addContact(bob.userId, "Bob", bob.contact().getPublicKey());
      for (Message message : messages)
         app.getStore().addMessage(message);
      Intent intent = new Intent(app, MessagesActivity.class).putExtra(MessagesActivity.Contact, bob.contact());
      return Robolectric.buildActivity(MessagesActivity.class, intent).setup().get();
   }

   /** The relay gives the user id 1 and Bob id 2. */
   private static Message message(long from, int type, String text, long time) {
      // The receiver is the other of ids 1 and 2: from 1 gives 3 - 1 = 2, and from 2 gives 3 - 2 =
      // 1.
      return new Message(from, 3 - from, type, text.getBytes(), true, false, time);
   }

   private static View row(MessagesActivity activity, int position) {
      ListView list = (ListView) activity.findViewById(R.id.listMessages);
      // A null old view makes the adapter build a new row for that position.
      return list.getAdapter().getView(position, null, list);
   }

   @Test public void acceptSendsOwnContactBack() throws Exception {
      MessagesActivity activity = open();
      // The request arrives after the screen opened, so refreshUI must run for the screen to swap
      // the send box for the request's buttons.
      app.getStore().addMessage(Message.contact(bob.userId, "Bob", bob.contact().getPublicKey(), userId));
      activity.refreshUI();
      assertEquals(View.GONE, activity.findViewById(R.id.send_container).getVisibility());
      click(activity, R.string.app_accept);
      assertEquals(View.VISIBLE, activity.findViewById(R.id.send_container).getVisibility());
      waitFor(() -> relay.queue(bob.userId).size() == 1);
      // Bob's client reads the answer off the relay, so it must be a contact message sent from the
      // user.
      Message answer = bob.client.receive();
      assertTrue(answer.isContact());
      assertEquals(userId, answer.getFrom());
   }

   @Test public void rejectDeletesContactAndMessages() throws Exception {
      MessagesActivity activity = open();
      app.getStore().addMessage(Message.contact(bob.userId, "Bob", bob.contact().getPublicKey(), userId));
      activity.refreshUI();
      click(activity, R.string.app_reject);
      assertTrue(activity.isFinishing());
      assertNull(app.getStore().getContact(bob.userId));
      assertTrue(app.getStore().getMessages(bob.contact()).isEmpty());
   }

   @Test public void requestAnsweringOwnRequestNeedsNoAnswer() throws Exception {
      // The user's request at time 1 is answered by Bob's at time 2, so no accept or reject is
      // offered and the send box shows.
      MessagesActivity activity = open(message(1, Message.Contact, "{}", 1), message(2, Message.Contact, "{}", 2));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.send_container).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.contact_container).getVisibility());
   }

   @Test public void sendButtonAndKeyboardRelayEncryptedText() throws Exception {
      MessagesActivity activity = open();
      EditText reply = (EditText) activity.findViewById(R.id.reply);
      // A send with the box empty must queue nothing; the final count of two shows it.
      click(activity, R.string.app_send);
      char[] longText = new char[600];
      Arrays.fill(longText, 'x');
      // A slow relay: uploads wait while the test holds it, so the two sends overlap.
      synchronized (relay) {
         reply.setText(new String(longText));
         click(activity, R.string.app_send);
         // The box is cleared at once, while the upload is still held up by the lock.
         assertEquals("", reply.getText().toString());
         reply.setText("again");
         reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
         // Gives both sends time to reach the relay while it is held.
         Thread.sleep(500);
      }
      waitFor(() -> app.getStore().getUnsentMessages().isEmpty());
      // A further pause lets any extra upload land before the exact count is checked.
      Thread.sleep(500);
      assertEquals(2, relay.queue(bob.userId).size());
      // Bob receives the two in the order they were sent.
      assertEquals(new String(longText), new String(bob.client.receive().getData()));
      assertEquals("again", new String(bob.client.receive().getData()));
      waitFor(() -> ((ListView) activity.findViewById(R.id.listMessages)).getCount() == 2);
      assertEquals("again", ((TextView) row(activity, 1).findViewById(R.id.text)).getText().toString());
   }

   @Test public void pickedPhotoIsRelayedAsImage() throws Exception {
      MessagesActivity activity = open();
      File file = File.createTempFile("photo", ".png");
      ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
      // The picked image's content URI is resolved through this cursor, whose DATA column holds
      // the temp file's path.
      Uri uri = Uri.parse("content://gallery/images/1");
      RoboCursor cursor = new RoboCursor();
      cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
      cursor.setResults(new Object[][] { { file.getPath() } });
      shadowOf(app.getContentResolver()).setCursor(uri, cursor);

      shadowOf(activity).clickMenuItem(1); // photo
      Intent pick = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_PICK, pick.getAction());
      // Returning the URI as the pick result makes the screen read and send that file.
      shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

      waitFor(() -> relay.queue(bob.userId).size() == 1);
      Message received = bob.client.receive();
      assertTrue(received.isImage());
      // The relayed data must equal the file's bytes exactly.
      assertArrayEquals(Files.readAllBytes(file.toPath()), received.getData());
      ImageView image = (ImageView) row(activity, 0).findViewById(R.id.image);
      assertEquals(View.VISIBLE, image.getVisibility());
      assertTrue(image.getDrawable() != null);
   }

   @Test public void openingMarksReadAndLongPressDeletesOneMessage() throws Exception {
      MessagesActivity activity = open(message(2, Message.Text, "one", 1), message(2, Message.Text, "two", 2));
      List<Message> messages = app.getStore().getMessages(bob.contact());
      // Both stored messages from Bob count as read once the screen has opened.
      assertTrue(messages.get(0).isRead() && messages.get(1).isRead());

      // Long-pressing the first row deletes only that message, leaving "two".
      longPress((ListView) activity.findViewById(R.id.listMessages), 0, R.string.app_delete_message);
      messages = app.getStore().getMessages(bob.contact());
      assertEquals(1, messages.size());
      assertEquals("two", new String(messages.get(0).getData()));
   }
}
