package nordezo;

/**
 * An error or warning found by an analysis, at a sample index.
 */
public class Message
{
   private boolean mIsError;
   private int mIndex;
   private String mText;

   /**
    * Creates a message.
    *
    * @param isError True for an error, false for a warning.
    * @param index The sample index to which the message applies.
    * @param text The text of the message.
    */
   public Message(boolean isError, int index, String text)
   {
      mIsError = isError;
      mIndex = index;
      mText = text;
   }

   public boolean isError()
   {
      return mIsError;
   }

   public int getIndex()
   {
      return mIndex;
   }

   public String getText()
   {
      return mText;
   }
}
