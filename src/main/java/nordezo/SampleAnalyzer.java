package nordezo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Analyzes a sample: finds its waves, bits and bytes, and the errors and
 * warnings on the way.
 */
public interface SampleAnalyzer
{
   /**
    * Analyze the sample from a given index.
    *
    * @return The index at which analysis stopped.
    */
   public int analyze(int beginIndex, int maxErrors, int maxWarnings, boolean printMessages);

   public boolean isLoadComplete();

   public void loadCompleted();

   /** Write the bytes loaded. */
   public void write(OutputStream output) throws IOException;

   public int getWaveValue(int index);

   public int getFitValue(int index);

   /** The bit value at the sample index, or -1 if none. */
   public int getBitValue(int index);

   public void getBitNumber(int index, int [] pos);

   public int getBitStartIndex(int bitNumber);

   public int getBitEndIndex(int bitNumber);

   /**
    * Draw a bit of the given value at the sample index and analyze again.
    *
    * @return The index at which analysis stopped.
    */
   public int setBitValue(int index, int value, int maxErrors, int maxWarnings, boolean printMessages);

   /** The byte ending at the sample index in text form, or null. */
   public String getByteValue(int index);

   public byte [] getBytes();

   public int getByteNumber(int index);

   public void getByteNumber(int index, int [] pos);

   public int getByte(int bytePosition);

   public int getNumBytes();

   public int getByteStartIndex(int bytePosition);

   public int getNoiseThreshold(int index);

   public int getFirstBitStartIndex();

   public int getLastBitEndIndex();

   public void warning(int position, String message);

   public void error(int position, String message);

   /** Remove the messages after the given index. */
   public void clearMessages(int position);

   public int numMessages();

   public int numWarnings();

   public int numErrors();

   public int getMessageIndex(int messageNumber);

   public boolean isMessageError(int messageNumber);

   public void printMessages();

   public Message [] getMessages();

   public void cleanUp();

   public void debugWaveMessage(int index, String message);

   public void debugBitMessage(int index, String message);

   public void debugByteMessage(int index, String message);

   public boolean debuggingWave(int index);

   public boolean debuggingBit(int index);

   public boolean debuggingByte(int index);

   public void addAnalysisListener(AnalysisListener l);
}
