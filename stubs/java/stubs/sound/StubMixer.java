/*
 * STAND-IN for the machine's sound device: the mixer of StubMixerProvider,
 * handing out StubSourceDataLine objects.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * A mixer with any number of source data lines, in any PCM format.
 */
public class StubMixer implements Mixer
{
   private static final Mixer.Info INFO = new Mixer.Info("Stub sound device", "ZX81 Tape Converter stubs",
         "Stand-in for a sound card", "1.0") {};

   private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
         new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8, 1, 1, AudioSystem.NOT_SPECIFIED, true),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8, 1, 1, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false)},
         AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

   public Mixer.Info getMixerInfo()
   {
      return INFO;
   }

   public Line.Info[] getSourceLineInfo()
   {
      return new Line.Info[] {LINE_INFO};
   }

   public Line.Info[] getTargetLineInfo()
   {
      return new Line.Info[0];
   }

   public Line.Info[] getSourceLineInfo(Line.Info info)
   {
      return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
   }

   public Line.Info[] getTargetLineInfo(Line.Info info)
   {
      return new Line.Info[0];
   }

   /**
    * A source data line is supported in any of the formats the line info names.
    */
   public boolean isLineSupported(Line.Info info)
   {
      if (!info.getLineClass().isAssignableFrom(SourceDataLine.class))
         return false;
      AudioFormat[] wanted = (info instanceof DataLine.Info) ? ((DataLine.Info)info).getFormats() : new AudioFormat[0];
      AudioFormat[] formats = LINE_INFO.getFormats();
      for (int i = 0; i < wanted.length; i++)
      {
         boolean found = false;
         for (int j = 0; j < formats.length; j++)
            found |= wanted[i].matches(formats[j]);
         if (!found)
            return false;
      }
      return true;
   }

   public Line getLine(Line.Info info)
   {
      if (!isLineSupported(info))
         throw new IllegalArgumentException("Not supported: " + info);
      return new StubSourceDataLine(LINE_INFO);
   }

   public int getMaxLines(Line.Info info)
   {
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
   }

   /**
    * No list of lines is kept, so this stays empty even after getLine, unlike a real mixer, which
    * returns the source lines open on it.
    */
   public Line[] getSourceLines()
   {
      return new Line[0];
   }

   public Line[] getTargetLines()
   {
      return new Line[0];
   }

   public void synchronize(Line[] lines, boolean maintainSync)
   {
      throw new IllegalArgumentException("Not supported");
   }

   public void unsynchronize(Line[] lines)
   {
      throw new IllegalArgumentException("Not supported");
   }

   public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
   {
      return false;
   }

   public Line.Info getLineInfo()
   {
      return new Line.Info(Mixer.class);
   }

   /**
    * Opening and closing do nothing, and isOpen always gives true, whereas a real mixer is closed
    * until it is opened.
    */
   public void open()
   {
   }

   public void close()
   {
   }

   public boolean isOpen()
   {
      return true;
   }

   public Control[] getControls()
   {
      return new Control[0];
   }

   public boolean isControlSupported(Control.Type control)
   {
      return false;
   }

   public Control getControl(Control.Type control)
   {
      throw new IllegalArgumentException("Not supported: " + control);
   }

   /**
    * Listeners are dropped, so no open or close events are ever sent, unlike a real line.
    */
   public void addLineListener(LineListener listener)
   {
   }

   public void removeLineListener(LineListener listener)
   {
   }
}
