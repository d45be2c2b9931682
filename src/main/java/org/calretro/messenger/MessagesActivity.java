/*
 * Conversation screen for one contact, passed as a serialized extra. Each refresh loads the
 * messages, scrolls to the newest, marks them read and picks the bottom panel. That panel is the
 * text box when talking is allowed, or accept and reject buttons while the contact's request is
 * unanswered. Text goes out via app.sendText, gallery photos via app.sendImage, and accepting
 * sends the user's own contact back.
 */
package org.calretro.messenger;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import org.calretro.messenger.db.Contact;
import org.calretro.messenger.db.Message;

public class MessagesActivity extends BaseActivity implements TextView.OnEditorActionListener {
   public static final String Contact = "Contact";         
   private static final int MENU_PHOTO = 1;
   private static final int MENU_DELETE = 2;   
      
   private ListView list;
   private MessagesListAdapter adapter;
   /**
    * Recomputed on every refreshUI and read by onCreateOptionsMenu, which leaves out the photo
    * item while a request awaits an answer.
    */
   private boolean needsToReciprocate;   
   
   private Contact contact;
   
   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_messages);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      
      contact = (Contact)getIntent().getSerializableExtra(Contact);
      adapter = new MessagesListAdapter(this, getOwnUserId());
      
      list = (ListView)findViewById(R.id.listMessages); 
      list.setAdapter(adapter); 
      list.setEmptyView(findViewById(R.id.noMessages));
      
      registerForContextMenu(list);
      
      String name = contact.getName();
      // Unnamed contacts get their base-36 id in brackets as the title, e.g. id 361 shows "[a1]".
      if (name == null || name.length() == 0){
    	  name = "[" + Long.toString(contact.getUserId(), 36) + "]";
      }
      setTitle(name);
      
      TextView text = (TextView) findViewById(R.id.reply);
      text.setOnEditorActionListener(this);
      
      refreshUI();
   }
   
   /**
    * True only when the newest message is a contact message from this contact and the one before
    * it is not a contact message from the user. For example, [user text, contact request] gives
    * true, [user request, contact request] gives false, and an empty list gives false.
    */
   private boolean needsToReciprocate(List<Message> messages) {
      boolean result = false;
      if (messages.size() > 0) {
         Message last = messages.get(messages.size() - 1);         
         boolean lastFromContact = (last.getFrom() == contact.getUserId() && last.isContact());
         boolean contactFromMe = false;
         if (messages.size() > 1) {
            Message previous = messages.get(messages.size() - 2);
            contactFromMe = (previous.getFrom() == getOwnUserId() && previous.isContact());
         }
         if (lastFromContact && ! contactFromMe)
            result = true;
      }
      return result;
   }

   @Override public void refreshUI() {
      List<Message> messages = getStore().getMessages(contact);
      needsToReciprocate = needsToReciprocate(messages);
      if (needsToReciprocate) {         
         findViewById(R.id.send_container).setVisibility(View.GONE);
         findViewById(R.id.contact_container).setVisibility(View.VISIBLE);
      } else {
         findViewById(R.id.send_container).setVisibility(View.VISIBLE);
         findViewById(R.id.contact_container).setVisibility(View.GONE);
      }
      adapter.setItems(messages);
      // Posted so the jump to the newest row runs after the list has taken in the new items.
      list.post(new Runnable() {
          @Override public void run() {
              list.setSelection(list.getCount() - 1);
          }
      });
      // Marking read comes after display, on every refresh, including those fired while the screen
      // is open.
      getStore().markAllAsRead(contact);
   }      
   
   public void onClickSend(View view) {
      String message = getCtrlText(R.id.reply);
      // Empty input sends nothing; the box is cleared only after a message is handed to the app.
      if (message.length() > 0) {
         app.sendText(contact, message);
         setCtrlText(R.id.reply, "");
      }
   }
   
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      if (!needsToReciprocate) {
    	  MenuItem item = menu.add(0, MENU_PHOTO, 0, getString(R.string.app_photo));
    	  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	  item.setIcon(R.drawable.icon_photo);
      }
      return super.onCreateOptionsMenu(menu);
   }
   
   private void onSendPhoto() {
      Intent intent = new Intent(
              Intent.ACTION_PICK, 
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI);        
      startActivityForResult(intent, MENU_PHOTO);
   }
   
   @Override public boolean onOptionsItemSelected(MenuItem item) {
	   switch (item.getItemId()) {
	   case MENU_PHOTO:
		   onSendPhoto();
		   break;
	   }
	   return super.onOptionsItemSelected(item);
   }
   
   /**
    * Only a successful pick for the photo request is handled; cancelling or an empty result sends
    * nothing.
    */
   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   if (resultCode == RESULT_OK && requestCode == MENU_PHOTO) {
		   if (data != null) {
			   onPhotoSelected(getPath(data.getData()));
		   }
	   }
   }
   
   /**
    * Resolves the picked content Uri to a file path by reading the DATA column of the first row,
    * which sendImage receives.
    */
   private String getPath(Uri uri) {
	   String[] projection = { MediaStore.Images.Media.DATA };
	   Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
	   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	   cursor.moveToFirst();
	   String path = cursor.getString(column_index);
	   cursor.close();
	   return path;
   }
   
   private void onPhotoSelected(String path) {
	   app.sendImage(contact, path);
   }

   public void onClickReject(View view) {
      getStore().deleteMessages(contact);
      getStore().deleteContact(contact);
      finish();
   }
   
   /**
    * After answering the request, the menu is invalidated so the photo item can return, and
    * refreshUI recomputes needsToReciprocate from the stored messages, which the rebuilt menu
    * reads.
    */
   public void onClickAccept(View view) {
      app.sendContact(contact.getUserId());
      invalidateOptionsMenu();
      refreshUI();
   }
   
   @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      menu.add(0, MENU_DELETE, 0, R.string.app_delete_message);
   }
   
   @Override public boolean onContextItemSelected(android.view.MenuItem item) {
      AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      switch (item.getItemId()) {
         case MENU_DELETE: {
            Message message = adapter.getItem(acmi.position);
            getStore().deleteMessage(message);
            refreshUI();
            break;
         }
      }
      return super.onContextItemSelected(item);
   }
   
   /**
    * The keyboard's send action reuses the send-button path; the view argument is unused there, so
    * null is passed.
    */
   @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    boolean handled = false;
	    if (actionId == EditorInfo.IME_ACTION_SEND) {
	        onClickSend(null);
	        handled = true;
	    }
	    return handled;
   }

   
}
