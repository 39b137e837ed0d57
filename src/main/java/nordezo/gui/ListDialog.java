package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import nordezo.zx81.TapeConverter;

/**
 * Non-modal dialog that lists a file's content on a ListCanvas, with a scroll bar choosing the
 * first line shown.
 */
public class ListDialog extends JDialog implements ActionListener, AdjustmentListener
{
   private JButton mCloseButton;
   private JButton mHelpButton;
   private ListCanvas mListCanvas;
   private JScrollBar mScrollBar;

   //The Converter
   private TapeConverter mConverter;

   //Whether has been positioned or not
   //This is so when re-show dialog, it is always
   //shown in same position.
   private boolean mPositioned = false;

   public ListDialog(TapeConverter converter)
   {
      //Call super
      super(converter.getConversionFrame(), ConversionFrame.DIALOG_LISTING_TITLE, false);
      // Hiding instead of disposing keeps this instance, so a re-shown dialog keeps its content
      // and its first position.
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      setName("ListDialog");
      setResizable(false);

      //Save converter
      mConverter = converter;

      //Get hold of conversion frame
      ConversionFrame cf = mConverter.getConversionFrame();

      //Create list canvas from the ZX81 ROM resource
      mListCanvas = new ListCanvas(getClass().getResourceAsStream(ConversionFrame.ZX81_ROM_FILE));
      getContentPane().add(mListCanvas, BorderLayout.CENTER);

      //Create scroll bar
      mScrollBar = new JScrollBar(JScrollBar.VERTICAL);
      mScrollBar.addAdjustmentListener(this);
      getContentPane().add(mScrollBar, BorderLayout.EAST);

      //Buttons
      JPanel buttonPanel = new JPanel(new FlowLayout());
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      buttonPanel.add(mCloseButton = cf.createButton(this, "close", 'C', true));
      buttonPanel.add(mHelpButton = cf.createButton(this, "help", 'H', true));

      //Pack it
      pack();
   }

   /**
    * Overridden to make sure is in a decent location
    */
   public void setVisible(boolean visible)
   {
      //Position only the first time
      if(visible && !mPositioned)
      {
         //Position
         ConversionFrame frame = mConverter.getConversionFrame();
         frame.locateWindow(this);

         //Make positioned
         mPositioned = true;
      }

      super.setVisible(visible);
   }

   //Sets the content of the file to be displayed
   public void setFileContent(byte[] content)
   {
      //Set file
      mListCanvas.setFileContent(content);

      //Reposition scroll bar
      mScrollBar.setValue(0);
      mScrollBar.setMinimum(0);
      // The scroll bar's value is the first line shown, running from 0 to numLines minus the
      // visible amount.
      mScrollBar.setMaximum(mListCanvas.numLines());
      // If the listing is shorter than the canvas, the visible amount equals numLines, so the
      // thumb fills the track.
      mScrollBar.setVisibleAmount(Math.min(mListCanvas.numLines(), ListCanvas.LINES));
      // Scrolling is enabled only when some lines cannot fit. An empty listing gives 0 > 0, which
      // leaves it disabled.
      mScrollBar.setEnabled(mListCanvas.numLines() > mScrollBar.getVisibleAmount());

      //Pack in case content changes
      pack();

      //Repaint
      repaint();
   }

   //Update if scrollbar changes
   public void adjustmentValueChanged(AdjustmentEvent evt)
   {
      // The scroll bar value is passed on as the index of the first line to draw.
      mListCanvas.setLineNumber(evt.getValue());
   }

   public synchronized void actionPerformed(ActionEvent evt)
   {
      // Any Throwable is reported through the conversion frame and does not escape the event
      // handler.
      try
      {
         //Get source of action
         Object source = evt.getSource();

         //Do based on action performed
         if(source instanceof JButton)
         {
            if(source == mCloseButton)
               setVisible(false);
            else if(source == mHelpButton)
               mConverter.getConversionFrame().showHelp(this);
         }
      }
      catch(Throwable exc)
      {
         ConversionFrame frame = mConverter.getConversionFrame();
         frame.unexpectedError("Handling action", exc);
      }
   }
}
