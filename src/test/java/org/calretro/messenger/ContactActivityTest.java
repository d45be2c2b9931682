/*
 * Checks the contact screen for the user's own profile and for another contact. Each test builds
 * the screen with the stored contact as a serializable extra. The own profile offers disconnect,
 * QR and sharing, while another contact's profile hides those actions and lets the name be edited
 * and saved.
 */
package org.calretro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactActivityTest extends MessengerTest {

   /**
    * Reads the contact from the store at call time, so the extra holds its current name and key.
    */
   private ContactActivity open(long userId) {
      Intent intent = new Intent(app, ContactActivity.class).putExtra(ContactActivity.Contact, app.getStore().getContact(userId));
      return Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
   }

   @Test public void disconnectForgetsPushAndReopensWelcome() throws Exception {
      long userId = createUser();
      app.connect();
      // Connecting starts a service that the test runs itself; once it has, the relay holds one
      // push id for the user.
      runStartedService();
      waitFor(() -> settings.getBoolean(Constants.UserConnected));
      assertEquals(1, relay.pushIds(userId).size());

      final ContactActivity activity = open(userId);
      assertEquals(View.VISIBLE, activity.findViewById(R.id.actions2).getVisibility());
      // Disconnect also goes through a started service, so that service is run before waiting for
      // the screen to start the next one.
      activity.onClickDisconnect(null);
      runStartedService();
      waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      assertTrue(activity.isFinishing());

      assertFalse(settings.getBoolean(Constants.UserConnected));
      assertTrue(relay.pushIds(userId).isEmpty());
      assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
   }

   @Test public void profileShowsIdAndSavesEditedName() {
      long userId = createUser();
      app.getStore().addContact(361, "Bob", app.getStore().getContact(userId).getPublicKey());
      ContactActivity activity = open(361);
      // 361 shows as "a1", its id in base 36 (10*36+1).
      assertEquals("a1", ((TextView) activity.findViewById(R.id.userId)).getText().toString());
      EditText name = (EditText) activity.findViewById(R.id.userName);
      assertEquals("Bob", name.getText().toString());
      assertEquals(View.GONE, activity.findViewById(R.id.actions).getVisibility());

      name.setText("Robert");
      // The edited name must reach the store and the screen must close.
      shadowOf(activity).clickMenuItem(1); // save
      assertEquals("Robert", app.getStore().getContact(361).getName());
      assertTrue(activity.isFinishing());
   }

   @Test public void ownProfileShowsQrAndSharesId() throws Exception {
      long userId = createUser();
      ContactActivity activity = open(userId);
      click(activity, R.string.app_show_qr);
      Intent qr = shadowOf(activity).getNextStartedActivity();
      assertEquals("com.google.zxing.client.android.ENCODE", qr.getAction());
      // The QR payload is JSON whose userId is the user's own id.
      assertEquals(userId, new JSONObject(qr.getStringExtra("ENCODE_DATA")).getLong("userId"));

      click(activity, R.string.app_share_id);
      Intent share = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, share.getAction());
      // The shared text is the app_share_format string filled with the id in base 36.
      assertEquals(activity.getString(R.string.app_share_format, Long.toString(userId, 36)), share.getStringExtra(Intent.EXTRA_TEXT));
   }
}
