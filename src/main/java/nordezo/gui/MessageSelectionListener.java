package nordezo.gui;

import java.util.EventListener;

/**
 * Listener told when an analysis message of a sample has been chosen.
 */
public interface MessageSelectionListener extends EventListener {

    /**
     * Called when a message has been chosen.
     *
     * @param sampleNumber The sample (0 or 1).
     * @param messageNumber The number of the message in the sample's analysis.
     */
    public void messageSelected(int sampleNumber, int messageNumber);
}
