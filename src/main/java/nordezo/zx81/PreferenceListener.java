package nordezo.zx81;

/**
 * Listener told when a preference has been changed.
 */
public interface PreferenceListener
{
   /**
    * Called when a preference has been changed.
    *
    * @param source The object that changed it.
    * @param key The name of the preference.
    */
   public void preferenceUpdated(Object source, String key);
}
