/*
 * First screen. It reads the stored UserId and "UserConnected" to decide whether to jump to the
 * contact list, offer a connect button, or offer identity creation. Button actions run through the
 * inherited execute: the work in doWork, then the UI step in doUIAfter.
 */
package org.calretro.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.calretro.common.JobRunner;

public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		app.loadIdentity();
		refreshUI();
	}
	
	/**
	 * Moves on only when an identity exists and the user chose to connect. finish() removes this
	 * screen, so going back does not return here.
	 */
	private boolean continueToContacts() {
		if (settings.getLong("UserId") != 0 &&
						settings.getBoolean("UserConnected")) {
			if (!app.isConnected())
				app.connect();
			startActivity(new Intent(getApplicationContext(), ContactsActivity.class));
			finish();
			return true;
		} else
			return false;
	}

	@Override
	public void refreshUI() {
		if (continueToContacts())
			return;
		
		// An existing id without the connected flag shows the connect button; with no id, the
		// create button shows.
		if (settings.getLong("UserId") != 0) {
			findViewById(R.id.create).setVisibility(View.GONE);
			findViewById(R.id.connect).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.create).setVisibility(View.VISIBLE);
			findViewById(R.id.connect).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Disconnect events need no handling on this screen.
	 */
	@Override public void onDisconnected() { }

	public void onClickConnect(View view) {
		execute(new JobRunner.Job() {
			@Override public void doWork() {
				app.connect();
			}
			
			@Override public void doUIAfter() {
				// "UserConnected" is set only after registration completes in onRegister's worker,
				// so this check can still fail and leave the user on this screen.
				continueToContacts();
			}
		});
	}
	
	public void onClickImport(View view) {
		Toast.makeText(this, "Not implemented", Toast.LENGTH_SHORT).show();
	}
	
	public void onClickCreate(View view) {
		execute(new JobRunner.Job() {
			@Override public void doWork() {
				app.createIdentity();
			}

			@Override public void doUIAfter() {
				// If it cannot move on, the buttons are redrawn from whatever UserId is now
				// stored.
				if (!continueToContacts())
					refreshUI();
			}
		});
	}
}
