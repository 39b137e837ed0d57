package nordezo.zx81;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Preferences are kept in a properties file in the user.dir directory. If user.dir is null,
 * nothing is loaded and save() writes nothing.
 */
public class Preferences {
	private Properties mProperties;
	private String mFileHeader;
	private File mPreferencesFile;
	private long mLastSaveTime = 0;
	private Set mListeners = new HashSet();
	
	
	public Preferences(String fileName, String fileHeader) throws IOException {
		mFileHeader = fileHeader;
		mProperties = new Properties();
		String userDir = System.getProperty("user.dir");
		if (userDir != null) {
			mPreferencesFile = new File(userDir, fileName);
			if (mPreferencesFile.exists()) {
				FileInputStream fis = new FileInputStream(mPreferencesFile);
				mProperties.load(fis);
				fis.close();
			}
		}
	}
	
	
	// GET Methods.
	
	/**
	 * Get the value of a named preference.
	 * @param key The name of the preference.
	 * @param defaultValue The value to return if the preference is not set.
	 * @return The value of the preference.
	 */
	public String get(String key, String defaultValue) {
		return mProperties.getProperty(key, defaultValue);
	}
	
	/**
	 * Get the value of a named preference.
	 * @param key The name of the preference.
	 * @param defaultValue The value to return if the preference is not set.
	 * @return The value of the preference.
	 */
	public boolean get(String key, boolean defaultValue) {
		// Only "true" counts, after trimming and matching case. "True" or "yes" reads as false.
		return mProperties.getProperty(key, defaultValue + "").trim().equals("true");
	}
	
	/**
	 * Get the value of a named preference.
	 * @param key The name of the preference.
	 * @param defaultValue The value to return if the preference is not set.
	 * @return The value of the preference.
	 */
	public int get(String key, int defaultValue) {
		try {
			// A missing key parses the default's own text. A stored value that cannot be parsed
			// returns the default, and a warning is printed only if that value is non-empty.
			return Integer.parseInt(mProperties.getProperty(key, defaultValue + ""));
		} catch (NumberFormatException exc) {
			if (mProperties.getProperty(key) != null && mProperties.getProperty(key).length() > 0)
				System.err.println("Error: property " + key + " value " + mProperties.getProperty(key) + 
						" should be an integer");
			return defaultValue;
		}
	}
	
	/**
	 * Get the value of a named preference.
	 * @param key The name of the preference.
	 * @param defaultValue The value to return if the preference is not set.
	 * @return The value of the preference.
	 */
	public float get(String key, float defaultValue) {
		try {
			return Float.parseFloat(mProperties.getProperty(key, defaultValue + ""));
		} catch (NumberFormatException exc) {
			if (mProperties.getProperty(key) != null && mProperties.getProperty(key).length() > 0)
				System.err.println("Error: property " + key + " value " + mProperties.getProperty(key) + 
						" should be a floating point number");
			return defaultValue;
		}
	}
	
	/**
	 * Get the value of a named preference.
	 * @param key The name of the preference.
	 * @param defaultValue The value to return if the preference is not set.
	 * @return The value of the preference.
	 */
	public File get(String key, File defaultValue) {
		// defaultValue must not be null, because getAbsolutePath() is called even when the key is
		// set.
		return new File(mProperties.getProperty(key, defaultValue.getAbsolutePath()));
	}
	
	
	// SET Methods.
	
	/**
	 * Set the value of a named preference.
	 * @param key The name of the preference.
	 * @param value The value to set the preference to.
	 * @return False if saving the preferences failed, otherwise true.
	 */
	public boolean set(Object source, String key, String value) {
		String current = mProperties.getProperty(key);
		// value must not be null. An unchanged value returns true without saving or notifying
		// listeners.
		if (value.equals(current))
			return true;
		mProperties.setProperty(key, value);
		try {
			// Within 10 seconds of the last save this writes nothing. The change then lives only
			// in memory until a later save, yet listeners are still notified.
			save(false);
		} catch (IOException exc) {
			exc.printStackTrace();
			// The new value stays set in memory, but listeners are not notified.
			return false;
		}
		firePreferenceUpdateEvent(source, key);
		return true;
	}
	
	/**
	 * Set the value of a named preference.
	 * @param key The name of the preference.
	 * @param value The value to set the preference to.
	 */
	public void set(Object source, String key, boolean value) {
		set(source, key, value + "");
	}
	
	/**
	 * Set the value of a named preference.
	 * @param key The name of the preference.
	 * @param value The value to set the preference to.
	 */
	public void set(Object source, String key, int value) {
		set(source, key, value + "");
	}
	
	/**
	 * Set the value of a named preference.
	 * @param key The name of the preference.
	 * @param value The value to set the preference to.
	 */
	public void set(Object source, String key, float value) {
		set(source, key, value + "");
	}
	
	
	// SAVE Method.
	
	/**
	 * Save the preferences to the preferences file.
	 * @param force To force saving immediately.
	 * 
	 * If this is false and the preferences were saved within the last 10 seconds, 
	 * then the preferences will not be saved.
	 */
	public void save(boolean force) throws IOException {
		if (mPreferencesFile != null) {
			long currentTime = System.currentTimeMillis();
			// For example, after a save at 5000 ms a call at 12000 ms is skipped, while one at
			// 16000 ms writes the file.
			if (force || mLastSaveTime == 0 || (currentTime - mLastSaveTime > 10000)) {
				// Copy to TreeMap for sorting:
				TreeMap tm = new TreeMap();
				tm.putAll(mProperties);
				
				PrintWriter writer = new PrintWriter(new FileWriter(mPreferencesFile));
				writer.println("# " + mFileHeader);
				writer.println("# " + new Date().toString());
		    	Iterator i = tm.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry e = (Map.Entry)i.next();
					// Backslashes are doubled so that Properties.load reads them back as written.
					// For example, a\b is stored as a\\b.
					writer.println(e.getKey() + "=" + ((String)e.getValue()).replaceAll("\\\\", "\\\\\\\\"));
				}
				writer.flush();
				writer.close();
				// The time is updated only after a completed write, so a failed write does not
				// delay the next attempt.
				mLastSaveTime = currentTime;
			}
		}
	}
	
	
	// Listener methods.
	public void addPreferenceListener(PreferenceListener l) {
		mListeners.add(l);
	}
	
	public void removePreferenceListener(PreferenceListener l) {
		mListeners.remove(l);
	}
	
	public void firePreferenceUpdateEvent(Object source, String key) {
		// The set's order is unspecified. A listener that adds or removes listeners from inside
		// this callback causes a ConcurrentModificationException.
		Iterator i = mListeners.iterator();
		while (i.hasNext())
			((PreferenceListener)i.next()).preferenceUpdated(source, key);
	}
}
