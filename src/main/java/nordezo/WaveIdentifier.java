package nordezo;

/**
 * Identifies the waves in a sample, handing each to a WaveProcessor.
 */
public interface WaveIdentifier
{
   /** Prepare for a new analysis. */
   public void initialize();

   /**
    * Process one sample value.
    *
    * @param pos The sample index.
    * @param sample The sample value.
    * @return The index of the next sample to process.
    */
   public int identifyNextWave(int pos, int sample);

   /** Hand on what is left at the end of the sample. */
   public void completeProcessing();

   /** Is a drop out being processed with a lower noise threshold? */
   public boolean processingDropOut();

   /** Start processing a drop out at the given index with a lower noise threshold. */
   public void startProcessingDropOut(int dropIndex);

   /** The noise threshold, scaled to the sample's depth. */
   public int getNoiseThreshold();

   /** The amplitude of the wave found at the given index, or 0. */
   public int getWaveValue(int index);

   /** The wave fit value at the given index. */
   public int getFitValue(int index);

   /** Clean up all references to objects. */
   public void cleanUp();
}
