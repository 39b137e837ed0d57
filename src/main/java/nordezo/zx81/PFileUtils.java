/*
 * Command-line entry point that loads one .P file and either writes it as a sample file, plays it,
 * or prints its listing. Arguments are scanned once in order; a value option consumes the next
 * argument only when one exists, and any unrecognised argument prints usage and exits. After the
 * scan the .P file must exist and not be a directory, and the sample file must not yet exist.
 * Writing a sample takes precedence over -play, which takes precedence over listing.
 */
package nordezo.zx81;

import java.io.File;

/**
 * Utilities to list the contents of or play out a ZX81 .P file.
 */
public class PFileUtils {
	
	// Usage:
	// 1. List the P file
	//   java nordezo.zx81.PFileUtils -pFile "P file" (-sysVars) (-vars) (-display) (-numberValues)
	// 2. Generate a sample file from the P file
	//   java nordezo.zx81.PFileUtils -pFile "P file" -sampleFile "WAV file" (-zx81Name "Name")
	public static void main(String[] args) {
		
		String pFileName = null;
		boolean outputSystem = false;
		boolean outputVariables = false;
		boolean outputDisplay = false;
		boolean dumpNumberValues = false;
		boolean play = false;
		String sampleFileName = null;
		String zx81Name = null;
		// Passed as the frequency argument to both writeSampleToFile and play.
		float sampleRate = 22050.0F;
		boolean squareWave = false;
		
		for (int aPos = 0; aPos < args.length; aPos++) {
			// When a value option is the last argument this test fails and no later branch
			// matches, so a trailing "-p" reaches the final else and prints usage.
			if ((args[aPos].equals("-pFile") || args[aPos].equals("-p")) && aPos + 1 < args.length)
				pFileName = args[++aPos];
			else if ((args[aPos].equals("-sampleFile") || args[aPos].equals("-f")) && aPos + 1 < args.length) {
				sampleFileName = args[++aPos];
			}
			else if ((args[aPos].equals("-sampleRate") || args[aPos].equals("-r")) && aPos + 1 < args.length) {
				// A non-numeric value throws NumberFormatException here, outside the try block
				// below, so main ends with a stack trace instead of the usage text.
				sampleRate = Float.parseFloat(args[++aPos]);
			}
			else if ((args[aPos].equals("-zx81Name") || args[aPos].equals("-z")) && aPos + 1 < args.length)
				zx81Name = args[++aPos];
			else if ((args[aPos].equals("-sysVars") || args[aPos].equals("-s")))
				outputSystem = true;
			else if ((args[aPos].equals("-vars") || args[aPos].equals("-v")) )
				outputVariables = true;
			else if ((args[aPos].equals("-display") || args[aPos].equals("-d")))
				outputDisplay = true;
			else if ((args[aPos].equals("-numberValues") || args[aPos].equals("-n")))
				dumpNumberValues = true;
			else if (args[aPos].equals("-play"))
				play = true;
			else if (args[aPos].equals("-square") || args[aPos].equals("-q"))
				squareWave = true;
			else
				usage();
		}
		
		// usage() calls System.exit, so nothing after it runs when no file name was given.
		if (pFileName == null)
			usage();
		
		File pFile = new File(pFileName);
		if ( !pFile.exists()) {
			System.err.println("P file " + pFile + " does not exist.");
			usage();
		}
		else if (pFile.isDirectory()) {
			System.err.println("Cannot list directory.");
			usage();
		}
		
		File sampleFile = null;
		if (sampleFileName != null) {
			sampleFile = new File(sampleFileName);
			// Refuses to overwrite an existing sample file.
			if (sampleFile.exists()) {
				System.err.println("Sample file " + sampleFile + " already exists.");
				usage();
			}
		}
		
		try {
			PFile p = new PFile(pFile, zx81Name);
			if (sampleFile != null) {
				p.writeSampleToFile(sampleRate, sampleFile, squareWave);
			}
			else if (play) {
				p.play(sampleRate, squareWave);
				System.exit(0);
			}
			else
				p.list(outputSystem, outputVariables, outputDisplay, dumpNumberValues);
		} catch (Exception exc) {
			// Any failure while loading, writing or playing prints the message and trace, then
			// exits with status -1 through usage.
			System.err.println("Error loading " + pFile + " : " + exc.getMessage());
			exc.printStackTrace();
			usage();
		}
	}
	
	// Show how to use the program.
	private static void usage() {
		System.out.println("Usage: ");
		System.out.println("java " + PFileUtils.class.getName());
		System.out.println("  [ -play            ]             Play the file rather than listing.");
		System.out.println("   {-pFile       |-p}  fileName    .P File name.");
		System.out.println("  [{-sysVars     |-s}]             Output system variables.");
		System.out.println("  [{-vars        |-v}]             Output program variables.");
		System.out.println("  [{-display     |-d}]             Output display file.");
		System.out.println("  [{-numberValues|-n}]             Dump number values in BASIC listing.");
		System.out.println("  [{-sampleFile  |-f}  fileName]   The name of the file to write the sample to.");
		System.out.println("  [{-sampleRate  |-r}  frequency]  The sample rate to be used (default is 22050Hz).");
		System.out.println("  [{-zx81Name    |-z}  name]       The name of the ZX81 file (not needed for list).");
		System.out.println("  [{-square      |-q}]             Output a square wave.");
		// Every error path ends here, so callers of usage never continue.
		System.exit(-1);
	}
}
