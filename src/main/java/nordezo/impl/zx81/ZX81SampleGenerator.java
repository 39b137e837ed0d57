/*
 * Turns ZX81 program bytes into an 8-bit signed mono audio sample, which can be played on a sound
 * line or saved as an audio file. Each constructor fills three arrays indexed by program: the data
 * bytes, the name bytes (cut to 127) and the pause after each program in milliseconds.
 * convertToSample sizes one buffer for everything and writes, for each program, its name and then
 * its data through writeByte and writeBit. Silence is left as the buffer's zero bytes: the leader,
 * the gap after every bit, the pauses and the trailer. play and write both call convertToSample
 * and differ only in where the bytes go.
 */
package nordezo.impl.zx81;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import sinclair.basic.ZX81Translate;

import nordezo.SampleGenerator;
import nordezo.zx81.PFile;
import nordezo.zx81.TZXZX81Block;

/**
 * Class that can generate a sound sample for a sequence of ZX81 program bytes.
 */
public class ZX81SampleGenerator implements SampleGenerator
{
	private byte[][] mProgramBytes;
	/**
	 * Pause in milliseconds after each program; it may be shorter than mProgramBytes, as with the
	 * PFile constructor's empty array, so programs past its end get no pause.
	 */
	private int[] mProgramGaps;
	private byte[][] mProgramNameBytes;
	
	private static final double DEFAULT_SAMPLE_RATE = 22050.0;
	/**
	 * Samples per sine cycle at DEFAULT_SAMPLE_RATE; other rates scale it by sampleRate / 22050.
	 */
	private static final int WAVE_LENGTH = 7;
	private static final int WAVE_AMPLITUDE = 127;
	private static double WAVE_ANGLE = 2 * Math.PI / WAVE_LENGTH;
	
	/**
	 * Silent samples after every bit, plus silent samples before the first program and after the
	 * last, all counted at the default rate and scaled by the rate multiplier.
	 */
	private int mBitGap = 26;
	private int mLeader = 5000;
	private int mTrailer = 500;
	
	public ZX81SampleGenerator(PFile programFile,String programName) {
		mProgramBytes = new byte[1][];
		mProgramBytes[0] = programFile.getBytes();
		mProgramGaps = new int[0];
		mProgramNameBytes = new byte[1][];
		mProgramNameBytes[0] = getZX81ProgramName(programName);
	}
	
	/**
	 * Cuts the name to 127 characters and maps each one through ZX81Translate; a character it
	 * cannot map (result -1) makes the whole name rejected with IllegalArgumentException.
	 */
	private byte[] getZX81ProgramName(String programName) {
		byte[] zx81ProgramName = new byte[Math.min(127,programName.length())];
		for (int i=0;i < zx81ProgramName.length;i++) {
			int c = ZX81Translate.translateASCIIToZX81(programName.charAt(i));
			if (c == -1)
				throw new IllegalArgumentException("Error: program name contains invalid characters: " + programName);
			zx81ProgramName[i] = (byte)c;
		}
		return zx81ProgramName;
	}
	
	/**
	 * Creates a ZX81SampleGenerator object for the given program bytes, program names and gaps.
	 */
	public ZX81SampleGenerator(byte[][] programBytes,byte[][] programNameBytes,int[] programGaps) {
		mProgramBytes = programBytes;
		mProgramGaps = programGaps;
		mProgramNameBytes = programNameBytes;
		checkProgramNameBytes();
	}
	
	/**
	 * Creates a ZX81SampleGenerator object for the given list of TZXZX81Block objects
	 * 
	 * @see nordezo.zx81.TZXZX81Block
	 */
	public ZX81SampleGenerator(List blocks) {
		mProgramBytes = new byte[blocks.size()][];
		mProgramGaps = new int[blocks.size()];
		mProgramNameBytes = new byte[blocks.size()][];
		for (int i=0;i < blocks.size();i++) {
			TZXZX81Block block = (TZXZX81Block)blocks.get(i);
			mProgramBytes[i] = block.getBytes();
			mProgramGaps[i] = block.getPause();
			mProgramNameBytes[i] = block.getProgramNameBytes();
		}
		checkProgramNameBytes();
	}
	
	/**
	 * Cuts any name over 127 bytes down to its first 127, so the array-based constructors meet the
	 * same limit as getZX81ProgramName.
	 */
	private void checkProgramNameBytes() {
		for (int i=0;i < mProgramNameBytes.length;i++)
			if (mProgramNameBytes[i].length > 127) {
				byte[] zapName = new byte[127];
				System.arraycopy(mProgramNameBytes[i],0,zapName,0,127);
				mProgramNameBytes[i] = zapName;
			}		
	}
	
	/**
	 * Builds the whole sample first, then writes it in one call; drain blocks until the line has
	 * played it all, and the finally clause closes the line even if the gain control lookup or the
	 * write throws.
	 */
	public void play(float sampleRate,boolean squareWave) throws LineUnavailableException {
		AudioFormat outDataFormat = new AudioFormat(sampleRate, 8, 1, true, true);
		DataLine.Info dataInfo = new DataLine.Info(SourceDataLine.class, outDataFormat);
		
		byte[] sample = convertToSample(sampleRate,squareWave);
		SourceDataLine sdl = (SourceDataLine)AudioSystem.getLine(dataInfo);
		sdl.open(outDataFormat,10000); 
		try {
			FloatControl gain = (FloatControl) sdl.getControl(FloatControl.Type.MASTER_GAIN);
			gain.setValue(gain.getMaximum() - 0.01F);	
			sdl.start();
			sdl.write(sample,0,sample.length); 
			sdl.drain(); 
			sdl.stop(); 
		} finally {
			sdl.close();
		}
	}
	
	/**
	 * Writes WAVE unless the file's extension, compared without case, matches a type AudioSystem
	 * can write for this stream; for example "out.aiff" selects AIFF when that type is offered,
	 * and a name with no dot stays WAVE.
	 */
	public void write(float sampleRate,boolean squareWave,File outFile) throws IOException {
		AudioFormat outDataFormat = new AudioFormat(sampleRate, 8, 1, true, true);
		byte[] sample = convertToSample(sampleRate,squareWave);
		ByteArrayInputStream bais = new ByteArrayInputStream(sample);
		AudioInputStream ais = new AudioInputStream(
			bais, outDataFormat, sample.length);
		AudioFileFormat.Type fileType = AudioFileFormat.Type.WAVE;
		
		int lastDotPos = outFile.getName().lastIndexOf(".");
		if (lastDotPos != -1) {
			String extension = outFile.getName().substring(lastDotPos + 1);
			AudioFileFormat.Type types[] = AudioSystem.getAudioFileTypes(ais);
			for (int i=0;i < types.length;i++)
				if (extension.equalsIgnoreCase(types[i].getExtension())) {
					fileType = types[i];
					break;
				}
		}	
		AudioSystem.write(ais,fileType,outFile);
	}
	
	/**
	 * Sends the 8 bits most significant first; after each bit the offset skips mBitGap *
	 * rateMultiplier samples, left as zero silence, and the cast truncates the gap at each step.
	 */
	private int writeByte(byte[] buf,int offset,int val,double rateMultiplier,boolean squareWave) {
		int x = 128;
		while (x > 0) {
			offset = writeBit(buf,offset,val & x,rateMultiplier,squareWave);
			x >>= 1;
			offset = (int)(offset + mBitGap * rateMultiplier);
		}
		return offset;
	}
	
	/**
	 * A 1 bit is 9 sine cycles and a 0 bit is 4; the float counter runs ceil(WAVE_LENGTH *
	 * rateMultiplier) samples per cycle, so at 44100 Hz (multiplier 2) a cycle is 14 samples and a
	 * 1 bit 126. Square mode keeps only the sign, giving -127, 0 or 127.
	 */
	private int writeBit(byte[] buf,int offset,int bitVal,double rateMultiplier,boolean squareWave) {
		int numWaves = bitVal != 0?9:4;
		for (int x=0;x < numWaves;x++)
			for (float i=0;i < WAVE_LENGTH * rateMultiplier;i++) {
				byte val = (byte)(Math.sin((WAVE_ANGLE * i)/rateMultiplier) * WAVE_AMPLITUDE);
				if (squareWave)
					buf[offset++] = (byte)((val < 0) ? -WAVE_AMPLITUDE:(val > 0?WAVE_AMPLITUDE:0));
				else
					buf[offset++] = val;
			}
		return offset;
	}
	
	/**
	 * First counts every 1 and 0 bit in names and data, and sums the pauses, to size the buffer;
	 * the second loop then fills it, so the counting loop must match what is written.
	 */
	public byte[] convertToSample(double sampleRate,boolean squareWave) throws IllegalArgumentException {
		int numOne = 0;
		int numZero = 0;
		
		int gaps = 0;
		for (int j=0;j < mProgramBytes.length;j++) {
			for (int i=0;i < mProgramBytes[j].length;i++) {
				int val = mProgramBytes[j][i];
				int x = 128;
				while (x > 0) {
					if ((val & x) != 0)
						numOne++;
					else
						numZero++;
					x >>= 1;
				}
			}
			
			if (j < mProgramGaps.length)
				gaps += mProgramGaps[j];
			
			for (int i=0;i < mProgramNameBytes[j].length;i++) {
				int val = mProgramNameBytes[j][i];
				int x = 128;
				while (x > 0) {
					if ((val & x) != 0)
						numOne++;
					else
						numZero++;
					x >>= 1;
				}
			}
		}
			
		double multiplier = sampleRate / DEFAULT_SAMPLE_RATE;
		// Bit waves take ceil(7m) samples per cycle, and bit gaps, leader and trailer take m
		// samples per unit; pauses turn milliseconds into samples. At 22050 Hz one data byte 0xFF
		// costs 7*72 + 8*26 = 712 samples.
		byte[] buf = new byte[(int)(
				Math.ceil(WAVE_LENGTH * multiplier) * (numOne * 9 + numZero * 4) + ((numOne + numZero) * mBitGap +
				mLeader + mTrailer) * multiplier + gaps * sampleRate / 1000 )];
		
		// Writing starts past the leader, so the sample opens with mLeader * multiplier samples of
		// silence.
		int offset = (int)(multiplier * mLeader);
		for (int j=0;j < mProgramBytes.length;j++) {
			// the last character of the program name has its top bit set
			for (int i=0;i < mProgramNameBytes[j].length;i++) {
				int val = mProgramNameBytes[j][i];
				if (i==mProgramNameBytes[j].length - 1)
					val |= 0x80;
				else
					val &=0x7F;
				offset = writeByte(buf,offset,val,multiplier,squareWave);
			}
		
			for (int i=0;i < mProgramBytes[j].length;i++) {
				offset = writeByte(buf,offset,mProgramBytes[j][i],multiplier,squareWave);
			}
			
			// The pause becomes silence by advancing the offset; a 500 ms pause at 22050 Hz skips
			// 11025 samples.
			if (j < mProgramGaps.length) {
				int g = (int)(mProgramGaps[j] * sampleRate / 1000);
				offset += g;
			}
		}
		return buf;
	}
}
