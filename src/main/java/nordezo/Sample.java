package nordezo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A mono tape sample: one channel of an audio file, 8 or 16 bit, kept as signed
 * little-endian data, with the modifications made to it for undo and redo.
 */
public class Sample
{
   /** The sample data: signed, little-endian, mono. */
   private byte [] mData;

   /** 1 for 8 bit samples, 2 for 16 bit. */
   private int mBytesPerSample;

   private int mNumSamples;

   private float mSamplesPerSecond;

   /** The modifications made, each a Modification. */
   private ArrayList mModifications = new ArrayList();

   /** The number of modifications in force (the rest were undone). */
   private int mNumModifications = 0;

   /** The modification being made, between startModification and endModification. */
   private Modification mCurrentModification;

   /** Set to stop the playing thread. */
   private volatile boolean mStopPlaying;

   /** The thread playing the sample, or null. */
   private Thread mPlayer;

   /** The rate to which the analysis lengths are scaled. */
   private static final double ANALYSIS_RATE = 44100.0;

   /**
    * Reads one channel of an audio file.
    *
    * @param file The audio file (WAV).
    * @param channel The channel to read (0 or 1); the last one if the file has fewer.
    * @param invert If true, invert the signal.
    */
   public Sample(File file, int channel, boolean invert) throws IOException, UnsupportedAudioFileException
   {
      InputStream in = new BufferedInputStream(new FileInputStream(file));
      try
      {
         read(in, channel, invert);
      }
      finally
      {
         in.close();
      }
   }

   /**
    * Reads one channel of an audio stream.
    *
    * @param in The audio stream (WAV); it must support mark and reset.
    * @param channel The channel to read (0 or 1); the last one if the stream has fewer.
    * @param invert If true, invert the signal.
    */
   public Sample(InputStream in, int channel, boolean invert) throws IOException, UnsupportedAudioFileException
   {
      read(in, channel, invert);
   }

   /**
    * Makes a sample from signed 8 bit mono data.
    *
    * @param data The sample values.
    * @param samplesPerSecond The sample rate.
    */
   public Sample(byte [] data, float samplesPerSecond)
   {
      mData = data;
      mBytesPerSample = 1;
      mNumSamples = data.length;
      mSamplesPerSecond = samplesPerSecond;
   }

   private void read(InputStream in, int channel, boolean invert) throws IOException, UnsupportedAudioFileException
   {
      AudioInputStream ais = AudioSystem.getAudioInputStream(in);
      AudioFormat format = ais.getFormat();
      int bits = (format.getSampleSizeInBits() <= 8) ? 8 : 16;
      AudioFormat target = new AudioFormat(format.getSampleRate(), bits, format.getChannels(), true, false);
      if (!format.matches(target))
         ais = AudioSystem.getAudioInputStream(target, ais);

      byte [] all = ais.readAllBytes();
      int frameSize = target.getFrameSize();
      mBytesPerSample = bits / 8;
      mSamplesPerSecond = format.getSampleRate();
      mNumSamples = all.length / frameSize;
      mData = new byte[mNumSamples * mBytesPerSample];
      int offset = Math.min(channel, format.getChannels() - 1) * mBytesPerSample;
      for (int i = 0; i < mNumSamples; i++)
      {
         System.arraycopy(all, i * frameSize + offset, mData, i * mBytesPerSample, mBytesPerSample);
         if (invert)
            putValue(i, Math.min(-getSampleValue(i), getRange() / 2 - 1));
      }
   }

   public int numSamples()
   {
      return mNumSamples;
   }

   /**
    * Returns the value at the index: -128 to 127 for 8 bit samples, -32768 to 32767 for 16 bit.
    */
   public int getSampleValue(int index)
   {
      if (mBytesPerSample == 1)
         return mData[index];
      return (mData[2 * index + 1] << 8) | (mData[2 * index] & 0xFF);
   }

   /**
    * Sets the value at the index from an 8 bit value, scaled to the sample's depth.
    */
   public void setSampleValue(int index, byte value)
   {
      putValue(index, value << (8 * (mBytesPerSample - 1)));
   }

   private void putValue(int index, int value)
   {
      if (mBytesPerSample == 1)
         mData[index] = (byte)value;
      else
      {
         mData[2 * index] = (byte)value;
         mData[2 * index + 1] = (byte)(value >> 8);
      }
   }

   public int getSamplesPerSecond()
   {
      return (int)mSamplesPerSecond;
   }

   public int getBytesPerSample()
   {
      return mBytesPerSample;
   }

   /**
    * Returns the span of the sample values (256 for 8 bit, 65536 for 16 bit), for drawing.
    */
   public int getRange()
   {
      return 1 << (8 * mBytesPerSample);
   }

   /**
    * Returns the sample rate relative to the 44100 Hz at which the analysis lengths are given.
    */
   public double getRateMultiplier()
   {
      return mSamplesPerSecond / ANALYSIS_RATE;
   }

   /**
    * Starts a modification of the region of the given length from start, keeping
    * what is there for undo.
    */
   public void startModification(int start, int length)
   {
      start = Math.max(0, start);
      length = Math.min(length, mNumSamples - start);
      mCurrentModification = new Modification(start, copy(start, length));
   }

   /**
    * Ends the modification started by startModification.
    */
   public void endModification()
   {
      Modification m = mCurrentModification;
      m.mNew = copy(m.mStart, m.mOld.length / mBytesPerSample);
      while (mModifications.size() > mNumModifications)
         mModifications.remove(mModifications.size() - 1);
      mModifications.add(m);
      mNumModifications++;
      mCurrentModification = null;
   }

   /**
    * Undoes the last modification.
    *
    * @return The start of the region restored, or -1 if there is nothing to undo.
    */
   public int undo()
   {
      if (mNumModifications == 0)
         return -1;
      Modification m = (Modification)mModifications.get(--mNumModifications);
      System.arraycopy(m.mOld, 0, mData, m.mStart * mBytesPerSample, m.mOld.length);
      return m.mStart;
   }

   /**
    * Redoes the last modification undone.
    *
    * @return The start of the region restored, or -1 if there is nothing to redo.
    */
   public int redo()
   {
      if (mNumModifications == mModifications.size())
         return -1;
      Modification m = (Modification)mModifications.get(mNumModifications++);
      System.arraycopy(m.mNew, 0, mData, m.mStart * mBytesPerSample, m.mNew.length);
      return m.mStart;
   }

   private byte [] copy(int start, int length)
   {
      byte [] result = new byte[length * mBytesPerSample];
      System.arraycopy(mData, start * mBytesPerSample, result, 0, result.length);
      return result;
   }

   /**
    * Returns the format of the sample's data.
    */
   private AudioFormat getFormat()
   {
      return new AudioFormat(mSamplesPerSecond, 8 * mBytesPerSample, 1, true, false);
   }

   /**
    * Writes the sample as a WAV file.
    */
   public void write(OutputStream out) throws IOException
   {
      AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(mData), getFormat(), mNumSamples);
      AudioSystem.write(ais, AudioFileFormat.Type.WAVE, out);
   }

   /**
    * Plays the sample from the index to its end, or until stopPlaying is called.
    *
    * @param index The index from which to play.
    * @param background If true, return at once while the sample plays; else return when it has played.
    */
   public void play(int index, boolean background) throws LineUnavailableException
   {
      stopPlaying();
      final SourceDataLine line;
      try
      {
         line = AudioSystem.getSourceDataLine(getFormat());
      }
      catch (IllegalArgumentException exc)
      {
         throw new LineUnavailableException(exc.getMessage());
      }
      line.open(getFormat());
      line.start();
      final int start = Math.max(0, index) * mBytesPerSample;
      mStopPlaying = false;
      Runnable player = new Runnable()
      {
         public void run()
         {
            // write a twentieth of a second at a time, so that a stop is soon heard
            int chunk = Math.max(mBytesPerSample, (int)(mSamplesPerSecond / 20) * mBytesPerSample);
            for (int pos = start; pos < mData.length && !mStopPlaying; pos += chunk)
               line.write(mData, pos, Math.min(chunk, mData.length - pos));
            if (!mStopPlaying)
               line.drain();
            line.stop();
            line.close();
         }
      };
      if (background)
      {
         mPlayer = new Thread(player, "Sample player");
         mPlayer.start();
      }
      else
         player.run();
   }

   /**
    * Stops the sample playing, and waits until it has stopped.
    */
   public void stopPlaying()
   {
      mStopPlaying = true;
      if (mPlayer != null)
      {
         try
         {
            mPlayer.join();
         }
         catch (InterruptedException exc)
         {
            Thread.currentThread().interrupt();
         }
         mPlayer = null;
      }
   }

   /**
    * A region of the sample as it was before and after a modification.
    */
   private static class Modification
   {
      int mStart;
      byte [] mOld;
      byte [] mNew;

      Modification(int start, byte [] old)
      {
         mStart = start;
         mOld = old;
      }
   }
}
