/*
 * STAND-IN for the machine's sound device: a line that takes the bytes written
 * to it at its format's frame rate and, when the system property
 * "stub.sound.file" names a file, writes them there.
 */
package stubs.sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * A source data line that "plays" to a file.
 */
public class StubSourceDataLine implements SourceDataLine
{
   private DataLine.Info mInfo;
   private AudioFormat mFormat;
   private int mBufferSize;
   private boolean mOpen;
   private boolean mRunning;
   private long mFramesWritten;
   private OutputStream mOut;
   private FloatControl mGain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.1f, -1, 0f, "dB") {};

   StubSourceDataLine(DataLine.Info info)
   {
      mInfo = info;
   }

   public void open(AudioFormat format, int bufferSize) throws LineUnavailableException
   {
      mFormat = format;
      mBufferSize = bufferSize;
      mFramesWritten = 0;
      String file = System.getProperty("stub.sound.file");
      try
      {
         mOut = (file != null) ? new FileOutputStream(file, true) : null;
      }
      catch (IOException exc)
      {
         throw new LineUnavailableException(exc.toString());
      }
      mOpen = true;
   }

   public void open(AudioFormat format) throws LineUnavailableException
   {
      open(format, (int)format.getFrameRate() * format.getFrameSize() / 2);
   }

   public void open() throws LineUnavailableException
   {
      // A real line opens with a default format here, but this stub refuses.
      throw new LineUnavailableException("No format given");
   }

   /**
    * Takes the bytes as long as they take to play.
    */
   public int write(byte[] b, int off, int len)
   {
      if (!mOpen)
         throw new IllegalStateException("Line not open");
      int frames = len / mFormat.getFrameSize();
      try
      {
         // Sleeping frames * 1000 / rate ms (22050 frames at 44100 Hz gives 500 ms) replaces a
         // real line's blocking on its buffer. Unlike a real line, it writes even when not
         // started, and the gain setting leaves the bytes unchanged.
         Thread.sleep((long)(frames * 1000 / mFormat.getFrameRate()));
         if (mOut != null)
            mOut.write(b, off, frames * mFormat.getFrameSize());
      }
      catch (InterruptedException exc)
      {
         Thread.currentThread().interrupt();
      }
      catch (IOException exc)
      {
         throw new IllegalStateException(exc.toString());
      }
      mFramesWritten += frames;
      return frames * mFormat.getFrameSize();
   }

   public void drain()
   {
   }

   public void flush()
   {
   }

   public void start()
   {
      mRunning = true;
   }

   public void stop()
   {
      mRunning = false;
   }

   public boolean isRunning()
   {
      return mRunning;
   }

   public boolean isActive()
   {
      return mRunning;
   }

   public AudioFormat getFormat()
   {
      return mFormat;
   }

   public int getBufferSize()
   {
      return mBufferSize;
   }

   public int available()
   {
      // This is always the whole buffer size, whereas a real line gives the free space left in its
      // buffer.
      return mBufferSize;
   }

   public int getFramePosition()
   {
      return (int)mFramesWritten;
   }

   public long getLongFramePosition()
   {
      return mFramesWritten;
   }

   public long getMicrosecondPosition()
   {
      return (long)(mFramesWritten * 1000000 / mFormat.getFrameRate());
   }

   public float getLevel()
   {
      return AudioSystem.NOT_SPECIFIED;
   }

   public Line.Info getLineInfo()
   {
      return mInfo;
   }

   public void close()
   {
      mOpen = false;
      mRunning = false;
      try
      {
         if (mOut != null)
            mOut.close();
      }
      catch (IOException exc)
      {
         throw new IllegalStateException(exc.toString());
      }
      mOut = null;
   }

   public boolean isOpen()
   {
      return mOpen;
   }

   public Control[] getControls()
   {
      return new Control[] {mGain};
   }

   public boolean isControlSupported(Control.Type control)
   {
      return control == FloatControl.Type.MASTER_GAIN;
   }

   public Control getControl(Control.Type control)
   {
      if (!isControlSupported(control))
         throw new IllegalArgumentException("Not supported: " + control);
      return mGain;
   }

   public void addLineListener(LineListener listener)
   {
   }

   public void removeLineListener(LineListener listener)
   {
   }
}
