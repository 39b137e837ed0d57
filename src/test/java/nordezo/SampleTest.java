/*
 * Checks the rules of Sample: how values are read from a 16-bit WAV by channel and inversion, and
 * how stored 8-bit values scale to a 16-bit range. It also checks that writing a sample and
 * reading it back inverted keeps its bytes per sample. It covers the undo and redo stack of
 * regions bracketed by startModification and endModification. The last test checks
 * ZX81SampleGenerator's gap length against the sample rate.
 */
package nordezo;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nordezo.impl.zx81.ZX81SampleGenerator;

/**
 * The rules of a sample: its values, its channels and its undo and redo.
 */
public class SampleTest
{
   @Rule
   public TemporaryFolder mFolder = new TemporaryFolder();

   @Test
   public void readsAChannelInvertedAndScalesEightBitValues() throws Exception
   {
      File wav = TestFiles.writeWav16(mFolder.newFile("a.wav"), new byte [] {1, -2, 100}, 22050, 2);
      Sample first = new Sample(wav, 0, false);
      assertEquals(3, first.numSamples());
      // A stored -2 reads as -512, which is -2 × 256; the same scale gives the range of 65536.
      assertEquals(-512, first.getSampleValue(1));
      assertEquals(65536, first.getRange());
      // At 22050 samples per second the multiplier is 0.5.
      assertEquals(0.5, first.getRateMultiplier(), 0.0);
      assertEquals(-1600, new Sample(wav, 1, true).getSampleValue(2));
      first.setSampleValue(0, (byte)-100);
      // A byte of -100 set through setSampleValue reads back as -100 × 256 = -25600.
      assertEquals(-25600, first.getSampleValue(0));

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new Sample(new byte [] {-128, 5}, 44100).write(out);
      Sample back = new Sample(new ByteArrayInputStream(out.toByteArray()), 0, true);
      // Inverting -128 would give 128, which does not fit a signed byte, so the expected value is
      // 127; 5 inverts to -5.
      assertEquals(127, back.getSampleValue(0));
      assertEquals(-5, back.getSampleValue(1));
      assertEquals(1, back.getBytesPerSample());
   }

   @Test
   public void undoAndRedoRestoreTheRegionsModified()
   {
      byte [] data = {0, 1, 2, 3, 4, 5};
      Sample sample = new Sample(data, 22050);
      // With nothing modified yet, undo returns -1.
      assertEquals(-1, sample.undo());
      sample.startModification(1, 2);
      sample.setSampleValue(1, (byte)9);
      sample.setSampleValue(2, (byte)9);
      sample.endModification();
      sample.startModification(4, 5);
      sample.setSampleValue(5, (byte)7);
      sample.endModification();
      // Redo has nothing to give back until something is undone.
      assertEquals(-1, sample.redo());

      // Undo works newest first and returns the start index of the region it restored: 4, then 1.
      assertEquals(4, sample.undo());
      assertEquals(1, sample.undo());
      assertEquals("[0, 1, 2, 3, 4, 5]", java.util.Arrays.toString(data));
      assertEquals(-1, sample.undo());
      assertEquals(1, sample.redo());
      assertEquals("[0, 9, 9, 3, 4, 5]", java.util.Arrays.toString(data));

      // a new modification drops what was undone
      sample.startModification(0, 1);
      sample.setSampleValue(0, (byte)8);
      sample.endModification();
      assertEquals(-1, sample.redo());
      // The new region at 0 is undone first, then the earlier region at 1; the region at 4 had
      // already been undone and dropped.
      assertEquals(0, sample.undo());
      assertEquals(1, sample.undo());
      assertEquals("[0, 1, 2, 3, 4, 5]", java.util.Arrays.toString(data));
   }

   @Test
   public void theGapBetweenProgramsIsScaledOnce()
   {
      byte [][] programs = {TestFiles.pFile("A"), TestFiles.pFile("B")};
      byte [][] names = {TestFiles.zxBytes("A"), TestFiles.zxBytes("B")};
      int without = new ZX81SampleGenerator(programs, names, new int [] {0, 0}).convertToSample(44100, false).length;
      int with = new ZX81SampleGenerator(programs, names, new int [] {1000, 0}).convertToSample(44100, false).length;
      // A first gap of 1000 instead of 0 adds exactly 44100 samples at 44100 per second, one
      // second, so the gap is in thousandths of a second and is added only once.
      assertEquals(44100, with - without);
   }
}
