package nordezo.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nordezo.Sample;
import nordezo.TestFiles;
import nordezo.impl.zx81.ZX81SampleGenerator;
import nordezo.zx81.PFile;

/**
 * ConvertToMono run from the command line (it shows a window: run under Xvfb).
 */
public class ConvertToMonoTest
{
   @Rule
   public TemporaryFolder mFolder = new TemporaryFolder();

   @Test
   public void convertsAStereoFileAndADirectoryToMono() throws Exception
   {
      byte [] hello = TestFiles.pFile("HELLO");
      byte [] data = new ZX81SampleGenerator(new PFile(hello, null), "HELLO").convertToSample(22050, false);
      File in = mFolder.newFolder("in");
      File out = mFolder.newFolder("out");
      // Two channels at 16 bits, with the first holding the program.
      File tape = TestFiles.writeWav16(new File(in, "tape_0.wav"), data, 22050, 2);
      TestFiles.writeWav16(new File(in, "tape_1.wav"), data, 44100, 2);

      String [] props = new String[0];
      String name = ConvertToMono.class.getName();
      // Only tape_0.wav is converted here; its output is tape.A.wav.
      TestFiles.run(props, name, new String [] {"-i", tape.getPath(), "-o", out.getPath()});
      Sample mono = new Sample(new File(out, "tape.A.wav"), 1, false);
      assertEquals(22050, mono.getSamplesPerSecond());
      // The output has the same rate and sample count as the input.
      assertEquals(data.length, mono.numSamples());
      assertArrayEquals(hello, TestFiles.analyze(mono).getBytes());

      // Converting the directory reports the existing tape.A.wav, yet it still writes tape.B.wav
      // from the 44100 file.
      assertTrue(TestFiles.run(props, name, new String [] {"-i", in.getPath(), "-o", out.getPath()}).contains("tape.A.wav already exists"));
      assertEquals(44100, new Sample(new File(out, "tape.B.wav"), 0, false).getSamplesPerSecond());

      // a file that can't be read is reported, and the others are still converted
      TestFiles.writeWav16(tape, new byte[100], 22050, 2);
      // This data is shorter than before, so the sample counts below show that both outputs were
      // replaced.
      TestFiles.writeWav16(new File(in, "tape_1.wav"), new byte[200], 22050, 2);
      java.nio.file.Files.write(new File(in, "bad.wav").toPath(), "not a wave".getBytes());
      String output = TestFiles.run(props, name, new String [] {"-i", in.getPath(), "-o", out.getPath(), "-overwrite"});
      assertTrue(output, !output.contains("exists") && output.contains("bad.wav") && !output.contains("Usage:"));
      assertEquals(100, new Sample(new File(out, "tape.A.wav"), 0, false).numSamples());
      assertEquals(200, new Sample(new File(out, "tape.B.wav"), 0, false).numSamples());

      // A missing input prints the usage.
      assertTrue(TestFiles.run(props, name, new String [] {"-i", "no-such-file", "-o", out.getPath()}).contains("Usage:"));

      // a name without "_0" or "_1" is kept whole; 24 bit samples keep their high byte
      File tapes = TestFiles.writeWav(new File(mFolder.newFolder("short"), "ab.wav"), data, 22050, 2, 24);
      TestFiles.run(props, name, new String [] {"-i", tapes.getPath(), "-o", out.getPath()});
      Sample ab = new Sample(new File(out, "ab.B.wav"), 0, false);
      // writeWav put data << 16 in the first channel, so matching values show that the top byte of
      // each 24-bit sample is kept.
      for (int i = 0; i < data.length; i++)
         assertEquals(data[i], ab.getSampleValue(i));
   }
}
