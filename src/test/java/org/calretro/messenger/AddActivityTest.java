/*
 * Checks the add-contact screen through Robolectric against the local relay. Typing an id and
 * pressing OK should relay a contact request, while empty or unparsable input leaves the screen
 * open and sends nothing. Scanning should start the barcode scanner, stay open on a bad result and
 * store the contact from a good one.
 */
package org.calretro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.calretro.messenger.db.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import relay.RelayServer;

public class AddActivityTest extends MessengerTest {

   @Test public void okSendsRequestToTypedIdAndIgnoresEmpty() throws Exception {
      long userId = createUser();
      AddActivity activity = Robolectric.setupActivity(AddActivity.class);
      // OK with the box still empty must neither close the screen nor queue a message.
      click(activity, R.string.app_ok);
      assertFalse(activity.isFinishing());
      assertTrue(app.getStore().getUnsentMessages().isEmpty());
      ((EditText) activity.findViewById(R.id.userId)).setText("a-1");
      // "a-1" is not a valid base-36 number, so it too must be ignored.
      click(activity, R.string.app_ok);
      assertFalse(activity.isFinishing());
      assertTrue(app.getStore().getUnsentMessages().isEmpty());

      ((EditText) activity.findViewById(R.id.userId)).setText("a1");
      click(activity, R.string.app_ok);
      assertTrue(activity.isFinishing());
      assertEquals(activity.getString(R.string.app_request_sent), ShadowToast.getTextOfLatestToast());
      // "a1" in base 36 is 10*36+1 = 361, the relay queue the request must reach.
      waitFor(() -> relay.queue(361).size() == 1);
      RelayServer.Queued request = relay.queue(361).get(0);
      assertEquals(userId, request.from);
      assertEquals(Message.Contact, request.type);
      // The JSON starts after the body's first 256 bytes and names the sender as the contact to
      // add.
      assertEquals(userId, new JSONObject(new String(request.body, 256, request.body.length - 256)).getLong("userId"));
   }

   @Test public void scanAddsScannedContactAndBadResultStays() throws Exception {
      long userId = createUser();
      byte[] key = app.getStore().getContact(userId).getPublicKey();
      AddActivity activity = Robolectric.setupActivity(AddActivity.class);
      click(activity, R.string.app_scan);
      Intent scan = shadowOf(activity).getNextStartedActivity();
      assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

      // Text that isn't contact JSON must show the parse error in a toast and keep the screen
      // open.
      shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a contact"));
      assertFalse(activity.isFinishing());
      assertTrue(ShadowToast.getTextOfLatestToast().contains("JSONException"));

      // The text that the own profile's show QR hands the scanner.
      String scanned = new String(Message.contact(7, "Carol", key, 0L).getData(), "ISO-8859-1");
      // ISO-8859-1 maps each byte to one char, so the scanned text carries the contact data byte
      // for byte.
      shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
      assertEquals("Carol", app.getStore().getContact(7).getName());
      assertTrue(activity.isFinishing());
   }
}
