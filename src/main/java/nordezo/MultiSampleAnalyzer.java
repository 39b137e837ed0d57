/*
 * Splits one sample into consecutive recorded files, runs a separate analyzer from the factory
 * over each region, and presents them all as one analyzer. analyzeFrom walks forward from a
 * position and keeps each analyzer that decodes at least one byte. It records where that
 * analyzer's region began and skips a minimum silence gap before trying the next. Queries by
 * sample index go to the analyzer whose region holds that index. Queries by bit, byte or message
 * number walk the analyzers in order, subtracting each one's count until the number falls inside
 * one. Edits, undo and redo re-run the affected analyzer and, when it reports a position, drop
 * every later one and analyze the rest of the sample again.
 */
package nordezo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import nordezo.zx81.TapeConverterParameters;

public class MultiSampleAnalyzer implements SampleAnalyzer
{
   private Sample mSample;
   private SampleAnalyzerFactory mFactory;
   private TapeConverterParameters mParameters;
   /**
    * Number of kept analyzers; slots 0 to mNumAnalyzers-1 of mSampleAnalyzers are the live ones.
    */
   private int mNumAnalyzers = 0;
   private SampleAnalyzer [] mSampleAnalyzers = new SampleAnalyzer[200];
   /**
    * Sample index where each kept analyzer began; after each analysis pass the slot at
    * mNumAnalyzers holds the end of the analyzed range, so entry i+1 bounds region i for lookups.
    */
   private int [] mStarts = new int [200];
   /**
    * Seconds of samples skipped after each kept file; the constructor replaces it with the
    * parameter value unless that value is -1.
    */
   private int mMinSecondsGap = 2;
   /**
    * Upper limit on how many analyzers one pass creates; a negative parameter value means the
    * 200-slot capacity.
    */
   private int mExpectedAnalyzers = -1;
   /**
    * Listeners notified after every analysis pass; as a HashSet, adding the same listener twice
    * registers it once, and the call order is not fixed.
    */
   private Set mListeners;
   
   public MultiSampleAnalyzer(Sample sample, SampleAnalyzerFactory factory, TapeConverterParameters parameters)
   {
      mSample = sample;
      mFactory = factory;
      mParameters = parameters;
      int minSecondsGap = parameters.getMinSecondsGap();
      if (minSecondsGap != -1)
         mMinSecondsGap = minSecondsGap;
      
      int expectedAnalyzers = parameters.getNumExpectedFiles();
      mExpectedAnalyzers = (expectedAnalyzers > -1) ?  expectedAnalyzers : 200;
      mListeners = new HashSet();
   }
   
   private SampleAnalyzer getAnalyzer(int sampleIndex)
   {
      int num = getAnalyzerNumber(sampleIndex);
      if (num != -1)
         return mSampleAnalyzers[num];
      else
         return null;
   }
   
   /**
    * Finds the region holding a sample index by a linear search over the half-open ranges from
    * mStarts[i] up to mStarts[i+1]; returns -1 for an index before the first start or at or past
    * the end.
    */
   private int getAnalyzerNumber(int sampleIndex)
   {
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         if (sampleIndex >= mStarts[i] && sampleIndex < mStarts[i+1])
            return i;
      }
      
      return -1;
   }

   public int analyze(int beginIndex, int maxErrors, int maxWarnings, boolean printMessages)
   {
      mNumAnalyzers = 0;
      return analyzeFrom(beginIndex, mSample.numSamples(), maxErrors, maxWarnings, printMessages);
   }

   /**
    * Returns the position reached, which is -1 if the last analyzer returned -1.
    */
   private int analyzeFrom(int pos, int end, int maxErrors, int maxWarnings, boolean printMessages)
   {
      while (pos < end  &&  pos != -1  &&  mNumAnalyzers < mExpectedAnalyzers)
      {
         // The analyzer is created with its ordinal and run without printing, so that messages are
         // printed only for files that are kept.
         SampleAnalyzer sa = mFactory.create(mNumAnalyzers);
         int start = pos;
         pos = sa.analyze(pos, maxErrors, maxWarnings, false);
         // An attempt that decodes no bytes is dropped, but pos still moves to where that attempt
         // stopped, so the search goes on past it.
         if (sa.getNumBytes() > 0)
         {
            if (printMessages)
               sa.printMessages();
            mSampleAnalyzers[mNumAnalyzers] = sa;
            mStarts[mNumAnalyzers++] = start;
            // Skips the gap: at 44100 samples per second and the default 2 seconds, the next
            // search starts 88200 samples after this file ended.
            pos += mSample.getSamplesPerSecond() * mMinSecondsGap;
         }
      }
      
      // Closes the last region so that getAnalyzerNumber can test mStarts[i+1] for the final
      // analyzer.
      mStarts[mNumAnalyzers] = end;
      // The parameters are told the actual count only when it differs from the expected one, for
      // example when fewer files were found.
      if (mNumAnalyzers != mExpectedAnalyzers)
         mParameters.setNumFiles(mNumAnalyzers);
      
      fireAnalysisComplete();
      return pos;
   }
   
   public boolean isLoadComplete()
   {
      throw new IllegalArgumentException("Not implemented");
   }

   public void loadCompleted()
   {
      throw new IllegalArgumentException("Not implemented");
   }

   public void write(OutputStream output) throws IOException
   {
      throw new IllegalArgumentException("Not implemented");
   }

   /**
    * Sample-index queries pass the absolute index on unchanged and return -1 (null for
    * getByteValue) when the index lies outside every kept region.
    */
   public int getWaveValue(int index)
   {
      SampleAnalyzer analyzer = getAnalyzer(index);
      if (analyzer != null)
         return analyzer.getWaveValue(index);
      else
         return -1;
   }

   public int getFitValue(int index)
   {
      SampleAnalyzer analyzer = getAnalyzer(index);
      if (analyzer != null)
         return analyzer.getFitValue(index);
      else
         return -1;
   }

   public int getBitValue(int index)
   {
      SampleAnalyzer analyzer = getAnalyzer(index);
      if (analyzer != null)
         return analyzer.getBitValue(index);
      else
         return -1;
   }

   /**
    * Converts a sample index to a global bit number: the matching analyzer writes its own bit
    * number into pos[0], and the bits of all earlier analyzers are added to it. Matching uses each
    * analyzer's first and last bit bounds, not mStarts. If no analyzer matches, pos is left
    * untouched.
    */
   public void getBitNumber(int index, int[] pos)
   {
      int numBits = 0;
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         if (index >= mSampleAnalyzers[i].getFirstBitStartIndex()  &&  index <= mSampleAnalyzers[i].getLastBitEndIndex())
         {
            mSampleAnalyzers[i].getBitNumber(index, pos);
            pos[0] += numBits;
            return;
         }
         numBits += mSampleAnalyzers[i].getNumBytes() * 8;
      }
   }

   /**
    * Maps a global bit number to a sample index. With analyzers holding 10 and 5 bytes, bit 90
    * lies past the first 80 bits, so it becomes bit 10 of the second analyzer and is looked up
    * there. A number past the total returns -1.
    */
   public int getBitStartIndex(int bitNumber)
   {
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         if (bitNumber < mSampleAnalyzers[i].getNumBytes() * 8)
            return mSampleAnalyzers[i].getBitStartIndex(bitNumber);
         bitNumber -= mSampleAnalyzers[i].getNumBytes() * 8;
      }
      return -1;
   }

   public int getBitEndIndex(int bitNumber)
   {
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         if (bitNumber < mSampleAnalyzers[i].getNumBytes() * 8)
            return mSampleAnalyzers[i].getBitEndIndex(bitNumber);
         bitNumber -= mSampleAnalyzers[i].getNumBytes() * 8;
      }
      return -1;
   }

   /**
    * The owning analyzer changes the bit first. If it reports a position, the change cascades:
    * later analyzers are discarded and the rest of the sample is analyzed afresh from that point.
    */
   public int setBitValue(int index, int value, int maxErrors, int maxWarnings, boolean printMessages)
   {
      int analyzerNumber = getAnalyzerNumber(index);
      if (analyzerNumber != -1)
      {
         int pos = mSampleAnalyzers[analyzerNumber].setBitValue(index, value, maxErrors, maxWarnings, false);
         return reanalyze(analyzerNumber, pos, maxErrors, maxWarnings, printMessages);
      }
      else
         return -1;
   }

   /**
    * Used after undo or redo, where index is the changed sample position, or -1 when there was
    * nothing to do. The analyzer holding that index is re-run from its recorded start before the
    * later files are rebuilt.
    */
   private void reanalyze(int index, int maxErrors, int maxWarnings, boolean printMessages)
   {
      if (index == -1)
         return;
      
      int number = getAnalyzerNumber(index);
      int start = mStarts[number];
      
      SampleAnalyzer analyzer = mSampleAnalyzers[number];
      int pos = analyzer.analyze(start, maxErrors, maxWarnings, printMessages);
      
      reanalyze(number, pos, maxErrors, maxWarnings, printMessages);
   }

   /**
    * Keeps analyzers 0 to number, calls cleanUp on every later one and clears its slot, then
    * resumes analysis one gap after pos. A pos of -1 leaves everything as it is and returns -1.
    */
   private int reanalyze(int number, int pos, int maxErrors, int maxWarnings, boolean printMessages)
   {
      if (pos != -1)
      {
         SampleAnalyzer sa = mSampleAnalyzers[number];
         
         if (printMessages)
            sa.printMessages();

         for (int j = number+1; j < mNumAnalyzers; j++)
         {
            mSampleAnalyzers[j].cleanUp();
            mSampleAnalyzers[j] = null;
         }
         
         mNumAnalyzers = number+1;
         
         pos += mSample.getSamplesPerSecond() * mMinSecondsGap;
         return analyzeFrom(pos, mSample.numSamples(), maxErrors, maxWarnings, printMessages);

      }
      else
         return -1;
   }
   
   /**
    * Returns the sample index from the sample's undo after reanalysis; redo below works the same
    * way.
    */
   public int undo(int maxErrors, int maxWarnings, boolean printMessages)
   {
      int index =  mSample.undo();
      reanalyze(index, maxErrors, maxWarnings, printMessages);
      return index;
   }
   public int redo(int maxErrors, int maxWarnings, boolean printMessages)
   {
      int index =  mSample.redo();
      reanalyze(index, maxErrors, maxWarnings, printMessages);
      return index;
   }
   
   public String getByteValue(int index)
   {
      SampleAnalyzer analyzer = getAnalyzer(index);
      if (analyzer != null)
         return analyzer.getByteValue(index);
      else
         return null;
   }

   public byte[] getBytes()
   {
      if (mNumAnalyzers == 1)
         return mSampleAnalyzers[0].getBytes();
      
      throw new IllegalArgumentException("Not implemented");
   }

   public int getByteNumber(int index)
   {
      SampleAnalyzer analyzer = getAnalyzer(index);
      if (analyzer != null)
         return analyzer.getByteNumber(index);
      else
         return -1;
   }

   /**
    * Uses the same scheme as getBitNumber, but the offset added is the byte count of the earlier
    * analyzers.
    */
   public void getByteNumber(int index, int[] pos)
   {
      int numBytes = 0;
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         if (index >= mSampleAnalyzers[i].getFirstBitStartIndex()  &&  index <= mSampleAnalyzers[i].getLastBitEndIndex())
         {
            mSampleAnalyzers[i].getByteNumber(index, pos);
            pos[0] += numBytes;
            return;
         }
         numBytes += mSampleAnalyzers[i].getNumBytes();
      }
   }

   /**
    * Byte positions run across all analyzers in order, as in getBitStartIndex; a position past the
    * total returns -1.
    */
   public int getByte(int bytePosition)
   {
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         if (bytePosition < mSampleAnalyzers[i].getNumBytes())
            return mSampleAnalyzers[i].getByte(bytePosition);
         bytePosition -= mSampleAnalyzers[i].getNumBytes();
      }
      return -1;
   }

   public int getNumBytes()
   {
      int total = 0;
      for (int i = 0; i < mNumAnalyzers; i++)
         total += mSampleAnalyzers[i].getNumBytes();
      return total;
   }

   public int getByteStartIndex(int bytePosition)
   {
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         if (bytePosition < mSampleAnalyzers[i].getNumBytes())
            return mSampleAnalyzers[i].getByteStartIndex(bytePosition);
         bytePosition -= mSampleAnalyzers[i].getNumBytes();
      }
      return -1;
   }

   /**
    * Unlike the other index queries, this one makes the index relative to the analyzer's start. An
    * index outside every region falls back to analyzer 0, and an index before that analyzer's
    * start is clamped to 0.
    */
   public int getNoiseThreshold(int index)
   {
      if (mNumAnalyzers > 0)
      {
         int aNum = Math.max(0, getAnalyzerNumber(index));
         return mSampleAnalyzers[aNum].getNoiseThreshold(Math.max(0, index - mStarts[aNum]));
      }
      else
         return -1;
   }

   public int getFirstBitStartIndex()
   {
      if (mNumAnalyzers > 0)
         return mSampleAnalyzers[0].getFirstBitStartIndex();
      else
         return -1;
   }

   public int getLastBitEndIndex()
   {
      if (mNumAnalyzers > 0)
         return mSampleAnalyzers[mNumAnalyzers-1].getLastBitEndIndex();
      else
         return -1;
   }

   public void warning(int position, String message)
   {
      throw new IllegalArgumentException("Not implemented");
   }

   public int numMessages()
   {
      return numWarnings() + numErrors();
   }

   public int numWarnings()
   {
      int result = 0;
      for (int i = 0; i < mNumAnalyzers; i++)
         result += mSampleAnalyzers[i].numWarnings();
      return result;
   }

   public void error(int position, String message)
   {
      throw new IllegalArgumentException("Not implemented");
   }

   public void clearMessages(int position)
   {
      throw new IllegalArgumentException("Not implemented");
   }

   public int numErrors()
   {
      int result = 0;
      for (int i = 0; i < mNumAnalyzers; i++)
         result += mSampleAnalyzers[i].numErrors();
      return result;
   }

   /**
    * Message numbers are global: each analyzer's count is subtracted until the number falls inside
    * one, and the local number is passed on. A number past the total gives -1 here and false in
    * isMessageError.
    */
   public int getMessageIndex(int messageNumber)
   {
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         int msgs = mSampleAnalyzers[i].numMessages();
         if (messageNumber < msgs)
            return mSampleAnalyzers[i].getMessageIndex(messageNumber);
         messageNumber -= msgs;
      }
      return -1;
   }

   public boolean isMessageError(int messageNumber)
   {
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         int msgs = mSampleAnalyzers[i].numMessages();
         if (messageNumber < msgs)
            return mSampleAnalyzers[i].isMessageError(messageNumber);
         messageNumber -= msgs;
      }
      return false;
   }

   public void printMessages()
   {
      for (int i = 0; i < mNumAnalyzers; i++)
         mSampleAnalyzers[i].printMessages();
   }

   /**
    * Concatenates each analyzer's messages, in analyzer order, into an array sized from the summed
    * error and warning counts.
    */
   public Message[] getMessages()
   {
      int total = numErrors() + numWarnings();
      Message [] result = new Message[total];
      int pos = 0;
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         Message [] mess = mSampleAnalyzers[i].getMessages();
         if (mess.length > 0)
         {
            System.arraycopy(mess, 0, result, pos, mess.length);
            pos += mess.length;
         }
      }
      
      return result;
   }

   /**
    * Cleans up and releases every analyzer and then the array itself; after this, methods that
    * touch analyzers cannot be used.
    */
   public void cleanUp()
   {
      for (int i = 0; i < mNumAnalyzers; i++)
      {
         mSampleAnalyzers[i].cleanUp();
         mSampleAnalyzers[i] = null;
      }
      mSampleAnalyzers = null;
   }

   public void debugWaveMessage(int index, String message)
   {
      throw new IllegalArgumentException("Not implemented: debugWaveMessage");
   }

   public void debugBitMessage(int index, String message)
   {
      throw new IllegalArgumentException("Not implemented: debugBitMessage");
   }

   public void debugByteMessage(int index, String message)
   {
      throw new IllegalArgumentException("Not implemented: debugByteMessage");
   }

   /**
    * Debug tracing is always off for the combined analyzer.
    */
   public final boolean debuggingWave(int index)
   {
      return false;
   }

   public final boolean debuggingBit(int index)
   {
      return false;
   }

   public final boolean debuggingByte(int index)
   {
      return false;
   }
   
   public void addAnalysisListener(AnalysisListener l)
   {
      mListeners.add(l);
   }
   
   /**
    * Each listener gets its own event, whose source is this combined analyzer.
    */
   private void fireAnalysisComplete()
   {
      for (Iterator i = mListeners.iterator(); i.hasNext(); )
         ((AnalysisListener)i.next()).analysisComplete(new AnalysisEvent(this));
   }
   
   public SampleAnalyzer getSampleAnalyzer(int analyzerNumber)
   {
      if (analyzerNumber < mNumAnalyzers)
         return mSampleAnalyzers[analyzerNumber];
      else
         return null;
   }

   public int numAnalyzers()
   {
      return mNumAnalyzers;
   }
}
