/*
 * STAND-IN for the machine's sound device (no sound card here). A Java Sound
 * mixer provider whose one mixer hands out a SourceDataLine that takes the bytes
 * written to it at the pace of its format's frame rate and, when the system
 * property "stub.sound.file" names a file, writes them there. Test class path
 * only; never in the main jar.
 */
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Provides the stand-in mixer.
 */
public class StubMixerProvider extends MixerProvider
{
   private static final StubMixer MIXER = new StubMixer();

   public Mixer.Info[] getMixerInfo()
   {
      return new Mixer.Info[] {MIXER.getMixerInfo()};
   }

   public Mixer getMixer(Mixer.Info info)
   {
      if (info == null || info.equals(MIXER.getMixerInfo()))
         return MIXER;
      throw new IllegalArgumentException("Not this provider's mixer: " + info);
   }
}
