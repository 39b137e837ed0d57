package nordezo;

import java.util.EventListener;

/**
 * Listener told when an analysis of a sample has completed.
 */
public interface AnalysisListener extends EventListener
{
   /**
    * Called when an analysis has completed.
    *
    * @param event The event, whose source is the analyzer.
    */
   public void analysisComplete(AnalysisEvent event);
}
