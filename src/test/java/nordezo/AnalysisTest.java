/*
 * Checks that ZX81 tape sound made by ZX81SampleGenerator or PFile is read back by a
 * MultiSampleAnalyzer into the same program name and .P bytes. It covers one program in 8-bit and
 * 16-bit WAV files, two programs on one tape, and a damaged bit that is mended and then undone and
 * redone. A Sample built over a byte array is expected to change that array in place, so the third
 * test compares the array itself after each step.
 */
package nordezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nordezo.impl.zx81.ZX81SampleAnalyzer;
import nordezo.impl.zx81.ZX81SampleGenerator;
import nordezo.zx81.PFile;

/**
 * The analysis that the window rests on: tape samples back to .P files.
 */
public class AnalysisTest
{
   @Rule
   public TemporaryFolder mFolder = new TemporaryFolder();

   private static final byte [] HELLO = TestFiles.pFile("HELLO");
   private static final byte [] WORLD = TestFiles.pFile("WORLD");

   /**
    * The file number counts from 0 in tape order; the analyzer is cast to the ZX81 kind to reach
    * its name, and every byte must match.
    */
   private static void assertFound(MultiSampleAnalyzer analyzer, int number, String name, byte [] bytes)
   {
      ZX81SampleAnalyzer file = (ZX81SampleAnalyzer)analyzer.getSampleAnalyzer(number);
      assertEquals(name, file.getProgramName());
      assertArrayEquals(bytes, file.getBytes());
   }

   @Test
   public void wavFilesOf8And16BitsGiveBackTheProgram() throws Exception
   {
      File wav8 = new File(mFolder.getRoot(), "hello8.wav");
      new PFile(HELLO, "HELLO").writeSampleToFile(22050, wav8, false);
      byte [] data = new ZX81SampleGenerator(new PFile(HELLO, null), "HELLO").convertToSample(44100, false);
      File wav16 = TestFiles.writeWav16(new File(mFolder.getRoot(), "hello16.wav"), data, 44100, 2);

      File [] files = {wav8, wav16};
      for (int i = 0; i < files.length; i++)
      {
         Sample sample = new Sample(files[i], 0, false);
         // Index 0 is the 8-bit file and index 1 the 16-bit one, so the expected bytes per sample
         // is i + 1.
         assertEquals(i + 1, sample.getBytesPerSample());
         MultiSampleAnalyzer analyzer = TestFiles.analyze(sample);
         assertEquals(1, analyzer.numAnalyzers());
         assertEquals(0, analyzer.numErrors());
         assertFound(analyzer, 0, "HELLO", HELLO);
      }
   }

   @Test
   public void aTapeOfTwoProgramsGivesTwoFiles() throws Exception
   {
      // Each program comes with its name as ZX81 character bytes and a gap value: 3000 after HELLO
      // and 500 after WORLD.
      ZX81SampleGenerator generator = new ZX81SampleGenerator(new byte [][] {HELLO, WORLD},
            new byte [][] {TestFiles.zxBytes("HELLO"), TestFiles.zxBytes("WORLD")}, new int [] {3000, 500});
      MultiSampleAnalyzer analyzer = TestFiles.analyze(new Sample(generator.convertToSample(22050, true), 22050));
      assertEquals(2, analyzer.numAnalyzers());
      assertEquals(0, analyzer.numErrors());
      assertFound(analyzer, 0, "HELLO", HELLO);
      assertFound(analyzer, 1, "WORLD", WORLD);
   }

   @Test
   public void aDamagedBitIsMendedAndTheMendUndoneAndRedone() throws Exception
   {
      int [] rates = {22050, 48000};
      for (int r = 0; r < rates.length; r++)
      {
         byte [] data = new ZX81SampleGenerator(new PFile(HELLO, null), "HELLO").convertToSample(rates[r], false);
         Sample sample = new Sample(data, rates[r]);
         MultiSampleAnalyzer analyzer = TestFiles.analyze(sample);
         // The search starts 60 bytes (480 bits) into the tape and steps to the first bit whose
         // level two samples past its start reads 1.
         int bit = 8 * 60;
         while (analyzer.getBitValue(analyzer.getBitStartIndex(bit) + 2) != 1)
            bit++;
         int start = analyzer.getBitStartIndex(bit);
         int end = analyzer.getBitEndIndex(bit);
         // Only the middle third is zeroed; for a bit spanning 30 samples that is from start + 10
         // up to end - 10, leaving both edges for the analyzer to find.
         for (int i = start + (end - start) / 3; i < end - (end - start) / 3; i++)
            sample.setSampleValue(i, (byte)0);
         // The snapshot is taken before any mend, so undo can later be checked against it byte for
         // byte.
         byte [] damaged = (byte [])data.clone();

         // Zeroing the samples does not re-analyse by itself, so the analysis is run again before
         // counting errors.
         analyzer.analyze(0, 50, 1000, false);
         assertTrue(analyzer.numErrors() > 0);

         analyzer.setBitValue(start, 1, 50, 1000, false);
         assertEquals(0, analyzer.numErrors());
         assertFound(analyzer, 0, "HELLO", HELLO);
         byte [] mended = (byte [])data.clone();

         // The index that undo returns is checked to lie before the mended bit's start.
         assertTrue(analyzer.undo(50, 1000, false) < start);
         assertArrayEquals(damaged, data);
         assertTrue(analyzer.numErrors() > 0);

         assertTrue(analyzer.redo(50, 1000, false) < start);
         assertArrayEquals(mended, data);
         assertEquals(0, analyzer.numErrors());

         // a 1 drawn over a 0 bit reaches into the next bit: undo gives all of it back
         int zero = bit + 1;
         // The search for a 0 bit begins after the mended bit so the two edits do not touch the
         // same bit.
         while (analyzer.getBitValue(analyzer.getBitStartIndex(zero) + 2) != 0)
            zero++;
         analyzer.setBitValue(analyzer.getBitStartIndex(zero), 1, 50, 1000, false);
         analyzer.undo(50, 1000, false);
         // Undoing must give back `mended` exactly, including the samples the drawn 1 wrote into
         // the following bit.
         assertArrayEquals(mended, data);
      }
   }
}
