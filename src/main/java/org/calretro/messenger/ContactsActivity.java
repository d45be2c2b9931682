/*
 * Main contact list: it shows every stored contact except the user, each with its last message,
 * and reloads on resume and on app refresh notifications. Tapping a row opens that conversation. A
 * long press offers the profile, deleting the conversation's messages, or deleting the contact.
 * The action bar opens the user's own profile or the add-contact screen.
 */
package org.calretro.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;

import org.calretro.messenger.db.Contact;

public class ContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
   /**
    * Ids 1 and 2 belong to the action bar and 3 to 5 to the context menu, so every choice maps to
    * exactly one case.
    */
   private static final int MENU_ADD = 1;
   private static final int MENU_USER = 2;
   private static final int MENU_PROFILE = 3;
   private static final int MENU_DEL_USER = 4;
   private static final int MENU_DEL_MESS = 5;
   
   private ContactsListAdapter adapter;     

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_contacts);
      
      adapter = new ContactsListAdapter(this);
      
      ListView list = (ListView)findViewById(R.id.listContacts);
      list.setAdapter(adapter);
      list.setOnItemClickListener(this);
      list.setEmptyView(findViewById(R.id.noContacts));
      
      registerForContextMenu(list);
   }   

   @Override public void refreshUI() {
      refreshContactsList();      
   }
   
   /**
    * The base onResume registers the observer first, then the list is reloaded so changes made
    * while paused, such as a contact added in AddActivity, show up.
    */
   @Override protected void onResume() {
      super.onResume();
      refreshUI();
   }
   
   private void refreshContactsList() {         
      // The user's own contact is left out here; it is only reached through the action-bar user
      // item.
      adapter.setItems(getStore().getContactsWithLastMessageExcept(getOwnUserId()));
   }
   
   @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Contact contact = adapter.getItem(position);
      Intent intent = new Intent(this, MessagesActivity.class);
      intent.putExtra(MessagesActivity.Contact, contact);
      startActivity(intent);
   }
      
   @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      menu.add(0, MENU_PROFILE, 0, R.string.app_user);
      menu.add(0, MENU_DEL_MESS, 0, R.string.app_delmess);
      menu.add(0, MENU_DEL_USER, 0, R.string.app_delcontact);
   }
   
   @Override public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      // The row is looked up before the switch so all three actions act on the long-pressed
      // contact.
      Contact contact = adapter.getItem(acmi.position);
      switch (item.getItemId()) {
         case MENU_PROFILE:
            Intent intent = new Intent(this, ContactActivity.class);
            intent.putExtra(ContactActivity.Contact, contact);
            startActivity(intent);
            break;
         case MENU_DEL_USER:
            getStore().deleteContact(contact);
            break;
         case MENU_DEL_MESS:
            getStore().deleteMessages(contact);
            break;
      }
      // Reloads after any choice, so deleted contacts or messages leave the list at once; for the
      // profile choice it merely repeats the load.
      refreshUI();
      return super.onContextItemSelected(item);
   }
   
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      com.actionbarsherlock.view.MenuItem item = menu.add(0, MENU_USER, 0, getString(R.string.app_user));
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      item.setIcon(R.drawable.icon_user);
      
      item = menu.add(0, MENU_ADD, 0, getString(R.string.app_adduser));
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      item.setIcon(R.drawable.icon_add);
      
      return super.onCreateOptionsMenu(menu);
   }
   
   @Override public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
      switch (item.getItemId()) {
         case MENU_ADD:
            Intent intent = new Intent(this, AddActivity.class);
            startActivity(intent);
            break;
         case MENU_USER:
            intent = new Intent(this, ContactActivity.class);
            // Loading the user's own contact makes ContactActivity show its QR, share and
            // disconnect panels.
            intent.putExtra(ContactActivity.Contact, getStore().getContact(getOwnUserId()));
            startActivity(intent);
            break;
      }
      return super.onOptionsItemSelected(item);
   }
   
}
