/*
 * Shows one or two sample views stacked vertically, plus a row of sync buttons that appears only
 * while the converter reports more than one sample. It listens for analysis completion on samples
 * 0 and 1. On each completion, refresh re-reads the sample count, adds or removes the second view
 * and the buttons, and repacks the frame. Buttons and typed keys read both analyzers and move each
 * view's index or cursor so that matching positions line up.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.SampleAnalyzer;
import nordezo.zx81.TapeConverter;

public class DualSamplePanel extends JPanel implements ActionListener, KeyListener, AnalysisListener {
  private JButton mSyncBottomButton;
  private JButton mSyncTopButton;
  private JButton mSyncFirstErrorButton;
  private JButton mSyncFirstDiffButton;
  private JButton mSyncNextDiffButton;
  private JPanel mButtonPanel;
  private JPanel mCentrePanel;

  private SamplePanel[] mSamplePanels;

  /**
   * Sample count the layout currently reflects. It starts at 1 to match the single view added in
   * the constructor, so refresh acts only when the count changes.
   */
  private int mNumSamples;
  private TapeConverter mConverter;

  public DualSamplePanel(TapeConverter converter) {
    mSamplePanels = new SamplePanel[2];

    setName("DualSamplePanel");
    mConverter = converter;

    converter.addAnalysisListener(0, this);
    converter.addAnalysisListener(1, this);

    ConversionFrame conversionFrame = mConverter.getConversionFrame();

    setLayout(new BorderLayout());

    mCentrePanel = new JPanel();
    add(mCentrePanel, BorderLayout.CENTER);

    // Set up the sample panels.
    mCentrePanel.setLayout(new GridLayout(0, 1));
    // Both views are created up front, but only the first is added here; refresh attaches the
    // second view and the button panel later.
    mSamplePanels[0] = new SamplePanel(converter, 0);
    mSamplePanels[1] = new SamplePanel(converter, 1);

    mCentrePanel.add(mSamplePanels[0]);
    mNumSamples = 1;

    // Set up the buttons
    mButtonPanel = new JPanel();
    mButtonPanel.setLayout(new GridLayout(1, 0));
    mButtonPanel.add(mSyncBottomButton = conversionFrame.createButton(this, "syncbottom", '#', true));
    mButtonPanel.add(mSyncTopButton = conversionFrame.createButton(this, "synctop", '#', true));
    mButtonPanel.add(mSyncFirstErrorButton = conversionFrame.createButton(this, "syncfirsterror", '#', true));
    mButtonPanel.add(mSyncFirstDiffButton = conversionFrame.createButton(this, "syncfirstdiff", '#', true));
    mButtonPanel.add(mSyncNextDiffButton = conversionFrame.createButton(this, "syncnextdiff", '#', true));

    // This runs before the second view and the button panel are in the tree, so only components
    // attached at this point receive the key listener.
    addKeyListeners(this);

    refresh();
  }

  private void addKeyListeners(Component comp) {
    comp.addKeyListener(this);

    if (comp instanceof Container) {
      Container cont = (Container) comp;
      Component[] children = cont.getComponents();
      for (int i = 0; i < children.length; i++)
        addKeyListeners(children[i]);
    }
  }

  public void analysisComplete(AnalysisEvent event) {
    refresh();
  }

  public void refresh() {
    int newSamples = mConverter.numSamples();

    // Going from 1 to 2 samples adds the second view under the first and puts the buttons at the
    // south edge. Returning to 1 removes both. Any count other than 1 takes the add branch.
    if (newSamples != mNumSamples) {
      if (newSamples == 1) {
        mCentrePanel.remove(mSamplePanels[1]);
        remove(mButtonPanel);
      } else {
        mCentrePanel.add(mSamplePanels[1]);
        add(mButtonPanel, BorderLayout.SOUTH);
      }
      mNumSamples = newSamples;
      mConverter.getConversionFrame().pack();
    }
  }

  /**
   * Brings each sample's first message into view, led by the sample whose first message reports
   * the smaller number. Returns without change when neither analyzer has messages.
   */
  private void syncFirstError() {
    SampleAnalyzer analyzer1 = mConverter.getSampleAnalyzer(0);
    SampleAnalyzer analyzer2 = mConverter.getSampleAnalyzer(1);

    int sample1Messages = analyzer1.numMessages();
    int sample2Messages = analyzer2.numMessages();

    if (sample1Messages == 0 && sample2Messages == 0)
      return;

    // The first element starts at 999999999, so a sample with no messages loses the comparison
    // below unless the other value is at least as large.
    int[] num1 = new int[]{999999999, 0};
    int[] num2 = new int[]{999999999, 0};

    if (sample1Messages > 0)
      analyzer1.getBitNumber(analyzer1.getMessageIndex(0), num1);

    if (sample2Messages > 0)
      analyzer2.getBitNumber(analyzer2.getMessageIndex(0), num2);

    // Ties take the else branch, so sample 1 leads when both report the same number.
    if (num1[0] < num2[0]) {
      mSamplePanels[0].displayMessage(0);
      mSamplePanels[1].syncWith(mSamplePanels[0]);
    } else {
      mSamplePanels[1].displayMessage(0);
      mSamplePanels[0].syncWith(mSamplePanels[1]);
    }
  }

  /**
   * Compares the decoded bytes from the start, or from just past the top view's position. At the
   * first mismatch it scrolls both views and puts each cursor on the first differing bit. If no
   * mismatch is found, nothing moves.
   */
  private void syncDifference(boolean first) {
    SampleAnalyzer analyzer1 = mConverter.getSampleAnalyzer(0);
    SampleAnalyzer analyzer2 = mConverter.getSampleAnalyzer(1);

    // Only the byte range both samples share is compared, so extra trailing bytes in the longer
    // sample never count as a difference.
    int numBytes = Math.min(analyzer1.getNumBytes(), analyzer2.getNumBytes());

    // Find the difference
    int off1 = -1;
    int off2 = -1;

    int startByte = 0;

    // If we aren't looking for the first difference, start past the current byte. Otherwise, we start from
    // the first byte and we'll pick up the first difference we find.
    if (!first) {
      int[] pos = new int[2];
      analyzer1.getByteNumber(mSamplePanels[0].getIndex(), pos);
      // Example: if the top view's index maps to byte 10, scanning starts at byte 12.
      startByte = pos[0] + 2;
    }

    for (int i = startByte; i < numBytes; i++) {
      if (analyzer1.getByte(i) != analyzer2.getByte(i)) {
        // Views open 50 positions before the byte's start, clamped at 0 for bytes near the
        // beginning.
        off1 = Math.max(0, analyzer1.getByteStartIndex(i) - 50);
        off2 = Math.max(0, analyzer2.getByteStartIndex(i) - 50);
        mSamplePanels[0].setIndex(off1);
        mSamplePanels[1].setIndex(off2);

        // The bytes are not the same. Find the first bit that differs.
        int bitMask = 128;
        int byte1 = analyzer1.getByte(i);
        int byte2 = analyzer2.getByte(i);
        int bitNumber = 0;
        boolean found = false;
        // Scans from the most significant bit, and bitNumber counts the leading bits that match.
        // Example: 0xA0 against 0xB0 agree on the top three bits, so bitNumber ends at 3.
        while (!found && bitMask > 0) {
          if ((byte1 & bitMask) != (byte2 & bitMask))
            found = true;
          else {
            bitNumber++;
            bitMask >>= 1;
          }
        }
        // Converts to an absolute bit position at eight bits per byte, most significant first;
        // byte 4 with bitNumber 3 gives 35.
        bitNumber += 8 * i;

        off1 = analyzer1.getBitStartIndex(bitNumber);
        off2 = analyzer2.getBitStartIndex(bitNumber);

        mSamplePanels[0].setCursorIndex(off1);
        mSamplePanels[1].setCursorIndex(off2);
        return;
      }
    }
  }

  public void setIndex(int sampleNumber, int index) {
    mSamplePanels[sampleNumber].setIndex(index);
  }

  public int getIndex(int sampleNum) {
    return mSamplePanels[sampleNum].getIndex();
  }

  /**
   * Any throwable from a sync action goes to the frame's error report instead of leaving the
   * handler.
   */
  public void actionPerformed(ActionEvent evt) {
    try {
      Object source = evt.getSource();

      if (source instanceof JButton) {
        if (source == mSyncBottomButton)
          mSamplePanels[1].syncWith(mSamplePanels[0]);
        else if (source == mSyncTopButton)
          mSamplePanels[0].syncWith(mSamplePanels[1]);
        else if (source == mSyncFirstErrorButton)
          syncFirstError();
        else if (source == mSyncFirstDiffButton)
          syncDifference(true);
        else if (source == mSyncNextDiffButton)
          syncDifference(false);
      }
    } catch (Throwable exc) {
      mConverter.getConversionFrame().unexpectedError("Handling action", exc);
    }
  }

  /**
   * 'd' jumps to the first difference, 'n' to the next and 'e' to the first error; any other
   * character only prints the trace line.
   */
  public void keyTyped(KeyEvent evt) {
    System.out.println("Key typed event: " + evt);
    if (evt.getKeyChar() == 'd')
      syncDifference(true);
    if (evt.getKeyChar() == 'n')
      syncDifference(false);
    else if (evt.getKeyChar() == 'e')
      syncFirstError();
  }

  public void keyPressed(KeyEvent evt) {
  }

  public void keyReleased(KeyEvent evt) {
  }
}
