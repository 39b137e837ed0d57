/*
 * Reads tape-conversion debug switches and a start/end range from Preferences, and opens a log
 * writer only when at least one of the three switches is on.
 */
package nordezo.zx81;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DebugLevels {
	public PrintWriter mWriter;
	public boolean mDebugWave;
	public boolean mDebugBit;
	public boolean mDebugByte;
	public int mStart;
	public int mEnd;
	
	public DebugLevels(Preferences prefs) throws IOException {
		mDebugWave = prefs.get("TapeConverter.debugWave", false);
		mDebugBit = prefs.get("TapeConverter.debugBit", false);
		mDebugByte = prefs.get("TapeConverter.debugByte", false);
		mStart = prefs.get("TapeConverter.debugStart", 0);
		mEnd = prefs.get("TapeConverter.debugEnd", 999999999);
		
		// mWriter stays null unless a flag is set; the FileWriter is opened without append, so an
		// existing log is overwritten.
		if (mDebugWave || mDebugBit || mDebugByte) {
			File f = new File(prefs.get("TapeConverter.debugFile", "ZTCDebug.log"));
			mWriter = new PrintWriter(new FileWriter(f));
		}
	}
}
