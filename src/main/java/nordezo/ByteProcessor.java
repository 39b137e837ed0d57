package nordezo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Handles the bytes assembled by a BitProcessor.
 */
public interface ByteProcessor
{
   /** Prepare for a new analysis. */
   public void initialize();

   /** Process a byte found between the sample indexes start and end. */
   public void processByte(int start, int end, int value);

   /**
    * Remove the last byte.
    *
    * @return Its value.
    */
   public int undoLastByte();

   /** Write the bytes loaded. */
   public void write(OutputStream out) throws IOException;

   /** The bytes loaded. */
   public byte [] getBytes();

   public int numBytesProcessed();

   public int numExpectedBytes();

   /** The number of the byte ending at the sample index, or -1. */
   public int getByteNumber(int index);

   /** Sets byteNumber[0] to the number of the byte at the sample index and [1] to the offset in it. */
   public void getByteNumber(int index, int [] byteNumber);

   public int getByteStartIndex(int byteNumber);

   public int getByteValue(int byteNumber);

   /**
    * Check the bytes loaded are consistent.
    *
    * @return A description of an inconsistency, or null.
    */
   public String checkConsistent();
}
