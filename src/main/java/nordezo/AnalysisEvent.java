package nordezo;

import java.util.EventObject;

/**
 * Event sent when an analysis has completed. The source is the analyzer.
 */
public class AnalysisEvent extends EventObject
{
   /** The number of the sample analysed (0 or 1). */
   private int mSourceId;

   /**
    * Creates the event for the first sample.
    *
    * @param source The analyzer.
    */
   public AnalysisEvent(Object source)
   {
      this(source, 0);
   }

   /**
    * Creates the event.
    *
    * @param source The analyzer.
    * @param sourceId The number of the sample analysed.
    */
   public AnalysisEvent(Object source, int sourceId)
   {
      super(source);
      mSourceId = sourceId;
   }

   /**
    * Returns the number of the sample analysed (0 or 1).
    */
   public int getSourceId()
   {
      return mSourceId;
   }
}
