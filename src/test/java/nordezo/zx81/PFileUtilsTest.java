/*
 * Runs PFileUtils.main in a separate process through TestFiles.run and checks the text it prints
 * or the file it writes. A plain listing shows only the program lines; -s, -d, -v and -n add
 * system variables, number bytes, the name and the variables. A bad option or a missing -p prints
 * usage. With -f the program is written as a WAV at the rate given by -r, and the file is analysed
 * back to the same bytes; an existing file is refused.
 */
package nordezo.zx81;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nordezo.MultiSampleAnalyzer;
import nordezo.Sample;
import nordezo.TestFiles;
import nordezo.impl.zx81.ZX81SampleAnalyzer;

/**
 * PFileUtils run from the command line.
 */
public class PFileUtilsTest
{
   @Rule
   public TemporaryFolder mFolder = new TemporaryFolder();

   private static final byte [] HELLO = TestFiles.pFile("HELLO");

   /**
    * The child process gets no JVM options, only the program arguments.
    */
   private String run(String [] args) throws Exception
   {
      return TestFiles.run(new String[0], PFileUtils.class.getName(), args);
   }

   @Test
   public void listsTheProgramAndWithOptionsTheRest() throws Exception
   {
      String p = TestFiles.writeFile(mFolder.newFile("hello.p"), HELLO).getPath();
      String listing = run(new String [] {"-p", p});
      // The `contains` check on line endings shows each line number is right-aligned in a
      // four-character field.
      assertTrue(listing, listing.contains("  10 REM HELLO\n  20 PRINT \"HI\"\n  30 LET A=5\n"));
      assertTrue(listing, !listing.contains("Variables:"));

      String all = run(new String [] {"-p", p, "-s", "-d", "-v", "-n"});
      assertTrue(all, all.contains("VARS   = 16575"));
      // With -n each number carries its stored value and its five stored bytes in braces after the
      // line.
      assertTrue(all, all.contains("30 LET A=5{[5.0,131,32,0,0,0]}"));
      assertTrue(all, all.contains("#HELLO#"));
      assertTrue(all, all.contains("A=[5.0,131,32,0,0,0]\nB$=\"HI\""));

      assertTrue(run(new String [] {"-p", p, "-x"}).startsWith("Usage:"));
      // An unknown option such as -x, or -s without a .P file, gives the usage text instead of a
      // listing.
      assertTrue(run(new String [] {"-s"}).startsWith("Usage:"));
   }

   @Test
   public void writesTheProgramAsASoundFile() throws Exception
   {
      String p = TestFiles.writeFile(mFolder.newFile("hello.p"), HELLO).getPath();
      String [] rates = {"11025", "22050", "48000"};
      for (int i = 0; i < rates.length; i++)
      {
         File wav = new File(mFolder.getRoot(), "hello" + i + ".wav");
         // The middle rate runs with -q and the others with -v, so the file must be written in
         // both modes.
         String output = run(new String [] {"-p", p, "-f", wav.getPath(), "-z", "HELLO", "-r", rates[i], (i == 1) ? "-q" : "-v"});
         assertTrue(output, !output.contains("Exception"));
         Sample sample = new Sample(wav, 0, false);
         assertEquals(Integer.parseInt(rates[i]), sample.getSamplesPerSecond());
         MultiSampleAnalyzer analyzer = TestFiles.analyze(sample);
         assertEquals("HELLO", ((ZX81SampleAnalyzer)analyzer.getSampleAnalyzer(0)).getProgramName());
         assertArrayEquals(HELLO, analyzer.getBytes());
      }
      // hello0.wav was written by the first pass of the loop, so naming it again must be reported
      // rather than overwritten.
      assertTrue(run(new String [] {"-p", p, "-f", new File(mFolder.getRoot(), "hello0.wav").getPath()}).contains("already exists"));
   }
}
