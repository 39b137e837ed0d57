package nordezo.zx81;

import java.io.File;
import java.io.IOException;

/**
 * The program's preferences, seen from one source: the changes it makes are
 * reported to the listeners as coming from that source.
 */
public class PreferenceAccessor {
	private Preferences mPreferences;
	private Object mSource;
	
	/**
	 * @param preferences The program's preferences.
	 * @param source The object that uses them.
	 */
	public PreferenceAccessor(Preferences preferences, Object source) {
		mPreferences = preferences;
		mSource = source;
	}
	
	public String get(String key, String defaultValue) {
		return mPreferences.get(key, defaultValue);
	}
	
	public boolean get(String key, boolean defaultValue) {
		return mPreferences.get(key, defaultValue);
	}
	
	public int get(String key, int defaultValue) {
		return mPreferences.get(key, defaultValue);
	}
	
	public float get(String key, float defaultValue) {
		return mPreferences.get(key, defaultValue);
	}
	
	public File get(String key, File defaultValue) {
		return mPreferences.get(key, defaultValue);
	}
	
	public boolean set(String key, String value) {
		return mPreferences.set(mSource, key, value);
	}
	
	public void set(String key, boolean value) {
		mPreferences.set(mSource, key, value);
	}
	
	public void set(String key, int value) {
		mPreferences.set(mSource, key, value);
	}
	
	public void set(String key, float value) {
		mPreferences.set(mSource, key, value);
	}
	
	/**
	 * Save the preferences to the preferences file.
	 * @param force To force saving immediately.
	 */
	public void save(boolean force) throws IOException {
		mPreferences.save(force);
	}
	
	public void addPreferenceListener(PreferenceListener l) {
		mPreferences.addPreferenceListener(l);
	}
}
