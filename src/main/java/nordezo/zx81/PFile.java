/*
 * Holds the bytes of a ZX81 .P image, read from a file or taken from an array, and finds its
 * regions through the D_FILE, VARS and E_LINE system variables stored in it. initialize turns
 * these into offsets that split the array into consecutive ranges: program, then display, then
 * variables. Each list method passes its range to a ZX81Basic or ZX81SysVars formatter and returns
 * the text, printing it if asked. Sample writing and playback hand this object to a new
 * ZX81SampleGenerator on each call.
 */
package nordezo.zx81;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.LineUnavailableException;

import sinclair.basic.ZX81Basic;
import sinclair.basic.ZX81SysVars;

import nordezo.SampleGenerator;
import nordezo.impl.zx81.ZX81SampleGenerator;

/**
 * Represents a ZX81 .P file.
 */

public class PFile {

	/**
	 * The array-taking constructor keeps the caller's array itself, so later changes to it are
	 * seen here.
	 */
	private byte[] mFileBytes;
	private int mVarsOffset;
	private int mProgramOffset;
	private int mVarsEndOffset;
	private int mDisplayOffset;
	/**
	 * Equals the E_LINE offset; write and getBytes clamp to mFileBytes.length in case this is
	 * larger than the array.
	 */
	private int mLength;
	private String mProgramName;
	
	
	public PFile(File file, String programName) throws IOException {
		mProgramName = programName;
		FileInputStream fis = new FileInputStream(file);
		mFileBytes = new byte[fis.available()];
		fis.read(mFileBytes);
		fis.close();
		initialize();
	}
	
	public PFile(byte[] fileBytes, String programName) {
		mFileBytes = fileBytes;
		mProgramName = programName;
		initialize();
	}
	
	private void initialize() {
		// The program offset is the fixed distance from SAVE_START to END and is not read from the
		// file.
		mProgramOffset = ZX81SysVars.END - ZX81SysVars.SAVE_START;
		// System variables D_FILE, VARS and E_LINE.
		mDisplayOffset = ZX81SysVars.getVariableValueOffset(mFileBytes, ZX81SysVars.D_FILE, 2);
		mVarsOffset = ZX81SysVars.getVariableValueOffset(mFileBytes, ZX81SysVars.VARS, 2);
		mVarsEndOffset = ZX81SysVars.getVariableValueOffset(mFileBytes, ZX81SysVars.E_LINE, 2);
		// A negative D_FILE result is replaced by VARS, so the program runs up to the variables
		// and the display range [VARS, VARS) is empty.
		if (mDisplayOffset < 0)
			mDisplayOffset = mVarsOffset;
		mLength = mVarsEndOffset;
	}
	
    public void list(boolean outputSystem, boolean outputVariables, boolean outputDisplay, boolean dumpNumberValues) {
    	
    	if (mProgramName != null)
    		System.out.println("Program name: '" + mProgramName + "'");
    	if (outputSystem)
    		listSystemVariables(true);
    	
    	listProgram(true, dumpNumberValues);
    	
    	if (outputDisplay)
    		listDisplay(true);
    	
    	if (outputVariables)
    		listVariables(true);
    }
    
    public String listSystemVariables(boolean print) {
		StringBuffer sb = new StringBuffer();
		sb.append("System variables:\n");
		ZX81SysVars.dumpSystemVariables(mFileBytes, 0, ZX81SysVars.SAVE_START, sb);
		String result = sb.toString();
		if (print)
			System.out.println(sb);
		return result;
    }
    
    public String listProgram(boolean print, boolean dumpNumberValues) {
		StringBuffer sb = new StringBuffer();
		sb.append("Basic program:\n");
		// The program is listed up to the display start, which is why the D_FILE fallback above
		// matters.
		ZX81Basic.dumpProgramLines(mFileBytes, mProgramOffset, mDisplayOffset, dumpNumberValues, sb);
		String result = sb.toString();
		if (print)
			System.out.println(sb);
		return result;
    }
    
    public String listDisplay(boolean print) {
		StringBuffer sb = new StringBuffer();
		sb.append("Display:\n");
		
		ZX81Basic.dumpDisplay(mFileBytes, mDisplayOffset, mVarsOffset, sb);
		String result = sb.toString();
		if (print)
			System.out.println(sb);
		return result;
    }
    
    public String listVariables(boolean print) {
		StringBuffer sb = new StringBuffer();
		sb.append("Variables:\n");
		
		ZX81Basic.dumpVariables(mFileBytes, mVarsOffset, mVarsEndOffset, sb);
		String result = sb.toString();
		if (print)
			System.out.println(sb);
		return result;
    }
    
    public int getTotalFileLength() {
    	return mLength;
    }
    
    public int getProgramEndOffset() {
    	return mDisplayOffset;
    }
    
    public int getDisplayEndOffset() {
    	return mVarsOffset;
    }
    
    public void write(OutputStream output) throws IOException {
    	// Writes at most mLength bytes and never reads past the end of the array.
    	output.write(mFileBytes, 0, Math.min(mLength, mFileBytes.length));
    }
    
    public byte getByte(int index) {
    	return mFileBytes[index];
    }
    
    public byte[] getBytes() {
		// The result always has mLength bytes; e.g. with mLength 100 and a 90-byte array, the last
		// 10 bytes stay zero.
		byte[] result = new byte[mLength];
		System.out.println("Length = " + mLength + " filebytes = " + mFileBytes.length);
		System.arraycopy(mFileBytes, 0, result, 0, Math.min(mLength, mFileBytes.length));
		return result;
    }
    
    /**
     * @param sampleFile The file to write the sample to.
     */
    public void writeSampleToFile(float frequency, File sampleFile, boolean squareWave) throws IOException {
		SampleGenerator gen = new ZX81SampleGenerator(this, mProgramName);
		gen.write(frequency, squareWave, sampleFile);
    }
    
    /**
	 * @throws LineUnavailableException
     */
    public void play(float frequency, boolean squareWave) throws LineUnavailableException {
		SampleGenerator gen = new ZX81SampleGenerator(this, mProgramName);
    	gen.play(frequency, squareWave);
    }
 }
