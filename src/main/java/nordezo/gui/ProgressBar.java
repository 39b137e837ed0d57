package nordezo.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A canvas with a progress value.
 * This is used to display the progress bar.
 */
public class ProgressBar extends BackgroundCanvas
{
   //Maximum value
   private int mMaxValue = 100;

   //Current Value
   private int mCurrValue = 0;

   //The colour of the bar
   private Color mBarColour = null;

   //The background canvas - not used at present
   private Canvas mBackCanvas = null;

   //The current text on the canvas
   private String mText = null;

   //Font metrics
   private FontMetrics mMetrics = null;

   //Display text as percentage complete
   private boolean mPercentageText = false;

   //Preferred size
   private Dimension mPreferredSize = null;

   /**
    * Standard Canvas
    */
   public ProgressBar()
   {
      //Call super
      super(TILED);

      //Doublebuffer
      doubleBuffer(true);

      //Set up bar colour
      mBarColour = Color.blue;
   }

   /**
    * Canvas with Specified Bar Colour
    */
   public ProgressBar(Color barColour)
   {
      //Call super
      super(TILED);

      //Doublebuffer
      doubleBuffer(true);

      //Set up bar colour
      mBarColour = barColour;
   }

   /**
    * Calculates background image for canvas
    */
   public void drawBackground()
   {
      //Make get the graphics object
      Graphics backGraphics = getBackgroundGraphics(100, 100);
      if(backGraphics == null)
         return;

      //Fill in the bar colour
      backGraphics.setColor(mBarColour);
      // A solid 100x100 tile of the bar colour, which the TILED background repeats over the whole
      // canvas.
      backGraphics.fillRect(0, 0, 100, 100);

      //Cleanup
      if(backGraphics != null)
         backGraphics.dispose();
   }

   /**
    * Handles drawing foreground image: blanks out the part of the bar
    * beyond the current value and draws any text.
    */
   public void paintForeground(Graphics g)
   {
      //Draw background bar
      g.setColor(getBackground());
      Dimension size = getSize();
      // Integer pixel width of the filled part. For example, width 200, value 30 and max 120 give
      // 200*30/120 = 50. A max of 0 counts as full.
      int barWidth = (mMaxValue == 0) ? size.width : size.width * mCurrValue / mMaxValue;
      // Paints over the bar from barWidth to the right edge with the background colour, leaving
      // only the filled part visible.
      g.fillRect(barWidth, 0, size.width - barWidth, size.height);

      //Draw text if any
      if(mText != null || mPercentageText)
      {
         //Get text
         String displayText = mPercentageText ?
                              ((mMaxValue == 0) ? 100 : 100 * mCurrValue / mMaxValue) + "%"
                              : mText;

         //Get metrics
         mMetrics = g.getFontMetrics();
         // Baseline (height + ascent - descent) / 2 roughly centres the glyphs. For example,
         // height 20, ascent 12 and descent 3 give a baseline of 14.
         int textHeight = mMetrics.getMaxAscent() - mMetrics.getMaxDescent();

         //Draw text
         g.setColor(Color.black);
         g.drawString(displayText, 2, (size.height + textHeight) / 2);
      }
   }

   /**
    * Get preferred size of the bar. Is specified through setSize.
    */
   public Dimension getPreferredSize()
   {
      // A size given through setSize wins over the current size, even if a layout changes the
      // actual size later.
      if(mPreferredSize != null)
         return mPreferredSize;
      return getSize();
   }

   /**
    * Get minimum size of the bar
    */
   public Dimension getMinimumSize()
   {
      // The minimum is the preferred size, so layouts cannot shrink the bar below it.
      return getPreferredSize();
   }

   /**
    * Gets the text to display on the bar
    */
   public String getBarText()
   {
      return mText;
   }

   /**
    * Sets the text to display on the bar
    * If null string passed then no text displayed
    */
   public void setBarText(String text)
   {
      //Set text
      mPercentageText = false;
      // Fixed text and percentage text are exclusive, so setting one clears the other.
      mText = text;

      //Repaint
      repaint();
   }

   /**
    * Gets whether percentage text is used
    */
   public boolean getPercentageText()
   {
      return mPercentageText;
   }

   /**
    * Sets whether text should be displayed
    * as a percentage complete.
    */
   public void setPercentageText(boolean perc)
   {
      //Set text
      mText = null;
      mPercentageText = perc;

      //Repaint
      repaint();
   }

   /**
    * Sets the colour of the progress bar
    */
   public void setBarColour(Color barColour)
   {
      //Set and invalidate background
      if(!barColour.equals(mBarColour))
      {
         // The background image is rebuilt only when the colour actually changes.
         mBarColour = barColour;
         invalidateBackground();
      }
   }

   /**
    * Gets colour of the progress bar
    */
   public Color getBarColour()
   {
      return mBarColour;
   }

   /**
    * Sets current value of display - repaints
    */
   public void setCurrentValue(int curr)
   {
      //Different from current?
      if(curr != mCurrValue)
      {
         //Set whatever given, though not > max
         mCurrValue = curr;
         // Only the upper bound is enforced. A negative value is stored as given.
         if(mCurrValue > mMaxValue)
            mCurrValue = mMaxValue;

         //Repaint
         repaintSync();
      }
   }

   /**
    * Gets current value of display
    */
   public int getCurrentValue()
   {
      return mCurrValue;
   }

   /**
    * Sets maximum value
    */
   public void setMaximumValue(int max)
   {
      mMaxValue = max;
      // Lowering the maximum pulls the value down with it. For example, value 80 and max 50 give
      // 50.
      if(mCurrValue > mMaxValue)
         mCurrValue = mMaxValue;
      repaint();
   }

   /**
    * Gets maximum value of display
    */
   public int getMaximumValue()
   {
      return mMaxValue;
   }

   /**
    * Increases progress bar by a given value
    */
   public void increaseValue(int inc)
   {
      //Increase and check
      mCurrValue += inc;
      // There is no lower clamp, so a negative increment can take the value below 0.
      if(mCurrValue > mMaxValue)
         mCurrValue = mMaxValue;

      //Repaint
      repaint();
   }

   /**
    * Extension of set Background...also going to set
    * our back canvas background
    */
   public void setBackground(Color col)
   {
      //Do super
      super.setBackground(col);

      //Set back canvas
      if(mBackCanvas != null)
         mBackCanvas.setBackground(col);
   }

   /**
    * Sets the size of the bar to a given width and height
    */
   public void setSize(int w, int h)
   {
      //Remember dimension
      mPreferredSize = new Dimension(w, h);
      // Remembered before resizing, so getPreferredSize and getMinimumSize report this size.
      super.setSize(w, h);
   }
}
