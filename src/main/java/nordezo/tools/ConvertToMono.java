package nordezo.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.ImageIcon;

import nordezo.gui.ProgressBar;

// Convert multi-channel .WAV sound files to mono .A or .B sound files.
public class ConvertToMono implements WindowListener {
	private Frame mFrame = new Frame("WAV File Mono Converter");
	private Label mFileNameLabel;
	private ProgressBar mProgressBar;
	private boolean mFailed = false;
	public static final String FRAME_ICON_FILE = "/images/TapeConverterFrameIcon.gif";
	
	
	// Usage:
	// One of:
	//   java nordezo.tools.ConvertToMono -input "file name" -output outputDirectory [-overwrite]
	//   java nordezo.tools.ConvertToMono -input "directory name" -output outputDirectory [-overwrite]
	public static void main(String[] args) {
		
		String input = "";
		String output = "";
		boolean overwrite = false;
		
		// An unknown flag, or a value flag given as the last argument, goes to usage(), which ends
		// the process with -1.
		for (int aPos = 0; aPos < args.length; aPos++) {
			if ((args[aPos].equals("-input") || args[aPos].equals("-i")) && aPos + 1 < args.length)
				input = args[++aPos];
			else if ((args[aPos].equals("-output") || args[aPos].equals("-o")) && aPos + 1 < args.length)
				output = args[++aPos];
			else if ((args[aPos].equals("-overwrite") || args[aPos].equals("-y")) && aPos < args.length)
				overwrite = true;
			else
				usage();
		}
		
		File inputFile = new File(input);
		if ( !inputFile.exists()) {
			System.err.println("File " + inputFile + " does not exist.");
			usage();
		}
		
		File outputDir = new File(output);
		if ( !outputDir.exists() || !outputDir.isDirectory()) {
			System.err.println("File " + outputDir + " is not directory.");
			usage();
		}
		
		new ConvertToMono(inputFile, outputDir, overwrite);
	}
	
	/**
	 * Runs the whole conversion on the calling thread before returning, then closes the window.
	 * The process exits with -1 only if at least one file failed.
	 */
	private ConvertToMono(File inputFile, File outputDir, boolean overwrite) {
		mFrame.addWindowListener(this);
		mFrame.setLayout(new BorderLayout());
		Image iconImage = new ImageIcon(getClass().getResource(FRAME_ICON_FILE)).getImage();
		mFrame.setIconImage(iconImage);
		mFileNameLabel = new Label("", Label.CENTER);
		mFrame.add("North", mFileNameLabel);
		mFileNameLabel.setSize(400, 50);
		mProgressBar = new ProgressBar(Color.cyan);
		mProgressBar.setPercentageText(false);
		mFrame.add("Center", mProgressBar);
		mProgressBar.setSize(400, 50);
		mFrame.pack();
		mFrame.setVisible(true);
		
		if (inputFile.isDirectory()) {
			// The counter counts every directory entry, not only the .wav files, so "3/10" means
			// the third of ten entries.
			String[] files = inputFile.list();
			for (int i = 0; i < files.length; i++) {
				if (files[i].toLowerCase().endsWith(".wav")) {
					File conv = new File(inputFile, files[i]);
					mFileNameLabel.setText("Converting " + (i + 1) + "/" + files.length + ": " + conv);
					convertToMono(conv, outputDir, overwrite);
				}
			}
		}
		else {
			mFileNameLabel.setText("Converting " + inputFile);
			convertToMono(inputFile, outputDir, overwrite);
		}
		mFrame.dispose();
		if (mFailed)
			System.exit(-1);
	}

	private void convertToMono(File inputFile, File outputDir, boolean overwrite) {
		String inputFileName = inputFile.getName();
		// Input names ending in "_0.wav" become ".A.wav", all others ".B.wav";
		// an underscore and digit before ".wav" are dropped.
		String baseName = inputFileName.substring(0, inputFileName.length() - 4);
		// Examples: "tape_0.wav" becomes "tape.A.wav", "tape_3.wav" becomes "tape.B.wav" and
		// "tape.wav" becomes "tape.B.wav".
		String outputFileName = (baseName.matches(".*_[0-9]") ? baseName.substring(0, baseName.length() - 2) : baseName) + 
			(baseName.endsWith("_0") ? 
			".A.wav" : ".B.wav");
		
		File outputFile = new File(outputDir, outputFileName);
		// An existing output file is skipped and reported, but this does not set mFailed.
		if ( !outputFile.exists() || overwrite) {
		    try {
		    	
		        InputStream in = new BufferedInputStream(new FileInputStream(inputFile));
		        AudioInputStream ais = AudioSystem.getAudioInputStream(in);
		        AudioFormat inputFormat = ais.getFormat();
		        int channels = inputFormat.getChannels();
		        boolean bigEndian = inputFormat.isBigEndian();
		        int frameSize = inputFormat.getFrameSize();
		        
		        // The output is sized from the bytes available before reading, at one output byte
		        // per input frame.
		        int numberOfSamples = ais.available() / frameSize;
		        // Bytes per channel sample. For example, a 4-byte stereo frame gives 2.
		        int sampleSize = frameSize / channels;
		        byte[] monoData = new byte[numberOfSamples];
		        
		        // The buffer holds 200000 frames. The inner loop steps through it one whole frame
		        // at a time.
		        byte[] buffer = new byte[200000 * frameSize];
		        int dataPos = 0;
		        for (int numRead = ais.read(buffer); numRead != -1; numRead = ais.read(buffer)) {
			        for (int pos = 0; pos < numRead; pos += frameSize) {
			        	// Keep the most significant byte of the loudest channel.
			        	int value = 0;
			        	for (int c = 0; c < channels; c++) {
			        		int cval = 0;
			        		// Unsigned 8-bit samples are shifted by 128 into -128..127. Signed
			        		// 8-bit samples are used as they are.
			        		if (sampleSize == 1)
				        		cval = (inputFormat.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED) ?
				        			(buffer[pos + c * sampleSize] & 0xff) - 128 : buffer[pos + c * sampleSize];
			        		else
				        		cval = bigEndian ? buffer[pos + c * sampleSize] : buffer[pos + sampleSize - 1 + c * sampleSize];
		        			// On equal magnitudes the earlier channel is kept.
		        			if (Math.abs(cval) > Math.abs(value))
		        				value = cval;
			        	}
			        	monoData[dataPos++] = (byte)value;
			        }
			        // For example, 50000 of 200000 samples gives 25.
			        int percentage = (int)(((float)dataPos / numberOfSamples) * 100.0);
			        mProgressBar.setBarText("Converted " + dataPos + " / " + numberOfSamples + " = " + percentage + "%");
			        mProgressBar.setCurrentValue(percentage);
		        }
		        
		        // The output is 8-bit signed big-endian mono at the input sample rate.
		        AudioFormat outputFormat = new AudioFormat(inputFormat.getSampleRate(), 8, 1, true, true);
		        OutputStream out = new FileOutputStream(outputFile);
		        ByteArrayInputStream bais = new ByteArrayInputStream(monoData);
		        // The length is in frames, which equals the byte count here because each frame is
		        // one byte.
		        AudioInputStream aisOut = new AudioInputStream(bais, outputFormat, monoData.length);
		        AudioSystem.write(aisOut, AudioFileFormat.Type.WAVE, out);
		        
		        in.close();
		        out.close();
		    } catch (Exception exc) {
		    	System.err.println("Error processing " + inputFile + " : " + exc.getMessage());
		    	exc.printStackTrace();
		    	// A failed file does not stop the remaining files in a directory.
		    	mFailed = true;
		    }
		 }
		else {
			System.err.println("Output file " + outputFile + " already exists.");
		}
	}
	
	// Show how to use the program.
	private static void usage() {
		System.out.println("Usage: ");
		System.out.println("java " + ConvertToMono.class.getName());
		System.out.println("   {-input  | -i} {fileName|directoryName}  The name of the .WAV file or directory to process.");
		System.out.println("   {-output | -o} directoryName             The name of the output directory.");
		System.out.println("   [-overwrite | -y]                        Overwrite existing output files.");
		System.exit(-1);
	}

	
	
	/**
     * Invoked the first time a window is made visible.
     */
    public void windowOpened(WindowEvent evt) {
    }

    /**
     * Invoked when the user attempts to close the window
     * from the window's system menu.  If the program does not
     * explicitly hide or dispose the window while processing
     * this event, the window close operation will be cancelled.
     */
    public void windowClosing(WindowEvent evt) {
      // Closing the window ends the process with status 0, even in the middle of a file.
      mFrame.dispose();
      System.exit(0);
    }

    /**
     * Invoked when a window has been closed as the result
     * of calling dispose on the window.
     */
    public void windowClosed(WindowEvent evt) {
    }

    /**
     * Invoked when a window is iconified.
     */
    public void windowIconified(WindowEvent evt) {
    }

    /**
     * Invoked when a window is de-iconified.
     */
    public void windowDeiconified(WindowEvent evt) {
    }

    /**
     * Invoked when a window is activated.
     */
    public void windowActivated(WindowEvent evt) {
    }

    /**
     * Invoked when a window is de-activated.
     */
    public void windowDeactivated(WindowEvent evt) {
    }
}
