/*
 * Shows one contact's base-36 id and editable name, passed in as a serialized Contact extra, and
 * saves name edits from the action-bar button. When the contact is the signed-in user, hidden
 * action panels appear for showing a QR identity, sharing the id and disconnecting. Disconnecting
 * from here also reopens the welcome screen.
 */
package org.calretro.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONException;
import org.calretro.messenger.db.Contact;
import org.calretro.messenger.db.Message;

public class ContactActivity extends BaseActivity {
   public static final String Contact = "Contact";			   
   private static final int MENU_ACCEPT = 1;
   
   private Contact contact;
   
   /**
    * Set only by onClickDisconnect, so onDisconnected can tell a disconnect started on this screen
    * from one fired by the app elsewhere.
    */
   private boolean hasDisconnected;

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_contact);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      
      contact = (Contact)getIntent().getSerializableExtra(Contact);
      setCtrlText(R.id.userName, contact.getName());
      
      refreshUI();
   }
   
   public void onClickShowQR(View view){
      try {
         Contact me = getStore().getContact(getOwnUserId());
         // Builds the user's contact message from id, name and public key, then maps its bytes
         // one-to-one into characters via ISO-8859-1 for the ZXing encoder; the scan in
         // AddActivity maps them back the same way.
         String data = new String(Message.contact(getOwnUserId(), me.getName(), me.getPublicKey(), 0L).getData(), "ISO-8859-1");
         Intent identity = new Intent("com.google.zxing.client.android.ENCODE");
         identity.putExtra("ENCODE_TYPE", "TEXT_TYPE");
         identity.putExtra("ENCODE_SHOW_CONTENTS", false);
         identity.putExtra("ENCODE_DATA", data);
         startActivity(identity);
      } catch (JSONException ex) {
         ex.printStackTrace();
      } catch(Exception ex) {
         ex.printStackTrace();
         Toast.makeText(this, R.string.app_needs_zxing, Toast.LENGTH_LONG).show();
      }
   }
   
   public void onClickShareID(View view){
      // Base 36 gives the short form that AddActivity parses, e.g. 361 becomes "a1".
      String userId = Long.toString(getOwnUserId(), 36);
      String format = getString(R.string.app_share_format);
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_TEXT, String.format(format, userId));
      intent.setType("text/plain");
      startActivity(intent);
   }

   @Override public void refreshUI() {
      TextView txtId = (TextView)findViewById(R.id.userId);
      txtId.setText(Long.toString(contact.getUserId(), 36));
      txtId.setTextIsSelectable(true);
     // Only the user's own profile reveals the action panels; nothing here hides them again.
     if (contact.getUserId() == getOwnUserId()) {
        findViewById(R.id.actions).setVisibility(View.VISIBLE);
        findViewById(R.id.actions2).setVisibility(View.VISIBLE);
     }
   }
   
   public void onClickExport(View view) {
      Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show();
   }
   
   public void onClickDisconnect(View view) {
      hasDisconnected = true;
      app.disconnect();
   }
   
   /**
    * The base class always finishes; the welcome screen is opened only after a disconnect
    * requested here.
    */
   @Override public void onDisconnected() {
      super.onDisconnected();
      if (hasDisconnected) {
         startActivity(new Intent(this, WelcomeActivity.class));
      }
   }
   
   /**
    * The name comes from the edited field, and the store update uses the Contact copy from the
    * intent before the screen closes.
    */
   private void saveContact() {
      contact.setName(getCtrlText(R.id.userName));
      getStore().updateContact(contact);
      finish();
   }
   
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      com.actionbarsherlock.view.MenuItem item = menu.add(0, MENU_ACCEPT, 0, getString(R.string.app_save));
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      item.setIcon(R.drawable.icon_accept);
      return super.onCreateOptionsMenu(menu);
   }
   
   @Override public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
      switch (item.getItemId()) {
         case MENU_ACCEPT:
            saveContact();
            break;
      }
      return super.onOptionsItemSelected(item);
   }


}
