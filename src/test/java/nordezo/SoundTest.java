/*
 * Checks what is played, by reading the bytes written to the file named by the stub.sound.file
 * property. PFileUtils is run in its own process with -play, and its output must equal the
 * generated sample at 22050. A Sample is then played from an index to its end, and played again
 * without waiting and stopped part way through.
 */
package nordezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nordezo.impl.zx81.ZX81SampleGenerator;
import nordezo.zx81.PFile;
import nordezo.zx81.PFileUtils;

/**
 * Sound, through the stand-in sound device of stubs/, which writes what is played to a file.
 */
public class SoundTest
{
   @Rule
   public TemporaryFolder mFolder = new TemporaryFolder();

   @Test
   public void aPFilePlaysItsSample() throws Exception
   {
      byte [] hello = TestFiles.pFile("HELLO");
      File played = new File(mFolder.getRoot(), "played.raw");
      String p = TestFiles.writeFile(mFolder.newFile("hello.p"), hello).getPath();
      // The property is passed as a JVM option, so the child process writes what it plays to
      // `played`.
      TestFiles.run(new String [] {"-Dstub.sound.file=" + played}, PFileUtils.class.getName(),
            new String [] {"-p", p, "-z", "HELLO", "-play"});
      byte [] expected = new ZX81SampleGenerator(new PFile(hello, null), "HELLO").convertToSample(22050, false);
      assertArrayEquals(expected, Files.readAllBytes(played.toPath()));
   }

   @Test
   public void aSamplePlaysFromAnIndexUntilItsEndOrAStop() throws Exception
   {
      byte [] data = new byte[22050];
      for (int i = 0; i < data.length; i++)
         data[i] = (byte)i;
      Sample sample = new Sample(TestFiles.writeWav16(mFolder.newFile("a.wav"), data, 22050, 1), 0, false);
      File played = new File(mFolder.getRoot(), "played.raw");
      System.setProperty("stub.sound.file", played.getPath());
      try
      {
         sample.play(11025, false);
         byte [] bytes = Files.readAllBytes(played.toPath());
         assertEquals(11025 * 2, bytes.length);
         // The 16-bit file plays as 2 bytes per sample, and each source byte is expected in the
         // second byte of its pair.
         assertEquals(data[11025], bytes[1]);
         assertEquals(data[22049], bytes[bytes.length - 1]);

         played.delete();
         // Play returns while sound continues; after 200 ms the stop must leave a partial file,
         // and another 200 ms must add nothing more.
         sample.play(0, true);
         Thread.sleep(200);
         sample.stopPlaying();
         int length = (int)played.length();
         assertTrue(length > 0 && length < 22050);
         Thread.sleep(200);
         assertEquals(length, played.length());
         // The last byte written must come from sample length / 2 - 1, the last whole sample
         // played before the stop.
         assertEquals(data[length / 2 - 1], Files.readAllBytes(played.toPath())[length - 1]);
      }
      finally
      {
         System.clearProperty("stub.sound.file");
      }
   }
}
