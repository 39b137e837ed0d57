package nordezo;

/**
 * Turns the waves found by a WaveIdentifier into bits.
 */
public interface WaveProcessor
{
   /** Sets the identifier whose waves are processed. */
   public void setWaveIdentifier(WaveIdentifier waveIdentifier);

   /** Prepare for a new analysis. */
   public void initialize();

   /**
    * Process one wave.
    *
    * @return The index at which to go on identifying waves.
    */
   public int processWave(int waveStart, int waveEnd, int amplitude, int thresholdPeakToPeakMin,
         int halfWaveLength, int currentPos);

   /**
    * Checks the gap between the end of a bit and an index.
    *
    * @return 0 if the gap is long enough, else the gap to use.
    */
   public int checkGroupGap(int startGap, int curPos);
}
