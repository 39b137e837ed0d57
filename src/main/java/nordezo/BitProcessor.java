package nordezo;

/**
 * Assembles the bits found by a WaveProcessor into bytes.
 */
public interface BitProcessor
{
   /** Prepare for a new analysis. */
   public void initialize();

   /** Add a bit found between the sample indexes start and end. */
   public void addBit(int start, int end, int bit);

   /**
    * Remove the last bit.
    *
    * @return The end index of the bit before it, or 0.
    */
   public int undoLastBit();

   /** The bit value at the sample index, or -1 if none. */
   public int getBitValue(int index);

   /** Sets bitNumber[0] to the number of the bit at the sample index and [1] to the offset in it. */
   public void getBitNumber(int index, int [] bitNumber);

   public int getBitStartIndex(int bitNumber);

   public int getBitEndIndex(int bitNumber);

   public int getLastBitValue();

   public int getFirstBitStartIndex();

   public int getLastBitEndIndex();

   public int getNumberOfBits();
}
