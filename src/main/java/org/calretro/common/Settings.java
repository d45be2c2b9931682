/*
 * The app's settings over the default SharedPreferences. Reads give "", 0 or false for a key that
 * was never set, and every write is committed at once.
 */
package org.calretro.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
	private SharedPreferences preferences;
	
	public Settings(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public String getString(String key) { return preferences.getString(key, ""); }
	public long getLong(String key) { return preferences.getLong(key, 0); }
	public boolean getBoolean(String key) { return preferences.getBoolean(key, false); }
	
	public void setString(String key, String value) { preferences.edit().putString(key, value).commit(); }
	public void setLong(String key, long value) { preferences.edit().putLong(key, value).commit(); }
	public void setBoolean(String key, boolean value) { preferences.edit().putBoolean(key, value).commit(); }
}
