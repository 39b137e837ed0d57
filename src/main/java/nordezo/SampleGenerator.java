package nordezo;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

/**
 * Generates the sound of a tape from program bytes.
 */
public interface SampleGenerator
{
   /**
    * Play the sound through the sound device.
    */
   public void play(float sampleRate, boolean squareWave) throws LineUnavailableException;

   /**
    * Write the sound to a file; its type follows the file's extension (WAV by default).
    */
   public void write(float sampleRate, boolean squareWave, File outFile) throws IOException;
}
