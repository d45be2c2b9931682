/*
 * Base for the app's screens: settings made in onCreate, text of views by id, background jobs, and
 * the action bar's home item, which closes the screen.
 */
package org.calretro.common;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class BaseActivity extends SherlockActivity {
	protected Settings settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings(this);
	}
	
	protected String getCtrlText(int id) {
		return ((TextView)findViewById(id)).getText().toString();
	}
	
	protected void setCtrlText(int id, String text) {
		((TextView)findViewById(id)).setText(text);
	}
	
	protected void execute(JobRunner.Job job) {
		new JobRunner().execute(job);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
