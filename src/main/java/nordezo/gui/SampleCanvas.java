/*
 * Shows one sample from the converter next to the analyzer's reading of it, one sample per pixel
 * column, and lets the user step through analysis messages, set single bits at a cursor, save, and
 * undo or redo edits. The converter supplies the sample and its analyzer by sample number. The
 * scrollbar and buttons come from outside and stay disabled until analysisComplete first adopts a
 * sample. Message navigation does not move the view itself: it fires a selection event through the
 * converter, and the view is recentred when messageSelected is called back. mStartIndex and
 * mCursorIndex are shared by painting, scrolling, mouse clicks and the index label.
 */
package nordezo.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollBar;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.zx81.TapeConverter;

public class SampleCanvas extends JComponent
    implements AdjustmentListener, ComponentListener, ActionListener, MouseListener,
	       AnalysisListener, MessageSelectionListener {

    /**
     * First sample drawn at x = 0, so pixel column i shows sample mStartIndex + i.
     */
    private int mStartIndex = 0;
    private JScrollBar mScrollbar = null;
    private JButton mNextErrorButton;
    private JButton mPreviousErrorButton;
    private JButton mNextErrorWarningButton;
    private JButton mPreviousErrorWarningButton;
    private JButton mSetToZeroButton;
    private JButton mSetToOneButton;
    private JButton mSaveButton;
    private JButton mUndoButton;
    private JButton mRedoButton;
    private JLabel mIndexLabel;
    /**
     * -1 means no message is selected: a forward search then starts at message 0, and a backward
     * search finds nothing.
     */
    private int mCurrentMessageNumber = -1;
    /**
     * -1 means no cursor: paint skips it and setBit does nothing.
     */
    private int mCursorIndex = -1;
    private TapeConverter mConverter;
    private Sample mSample;
    private int mSampleNumber;

    public SampleCanvas(TapeConverter converter,
			int sampleNumber,
			JScrollBar scrollbar,
			JButton prevError,
			JButton nextError,
			JButton prevErrorWarning,
			JButton nextErrorWarning,
			JButton setToZero,
			JButton setToOne,
			JButton save,
			JButton undo,
			JButton redo,
			JLabel indexLabel) {
	mConverter = converter;
	// Registers for this sample number's analysis and selection notifications, which reach
	// analysisComplete and messageSelected.
	mConverter.addAnalysisListener(sampleNumber, this);
	mConverter.addMessageSelectionListener(sampleNumber, this);
	mSampleNumber = sampleNumber;
	mScrollbar = scrollbar;
	// Every control starts disabled because paint and the handlers need a sample and analyzer,
	// which only exist after analysisComplete.
	mScrollbar.setEnabled(false);
	mIndexLabel = indexLabel;
	scrollbar.addAdjustmentListener(this);
	mPreviousErrorButton = prevError;
	mPreviousErrorButton.setEnabled(false);
	mPreviousErrorButton.addActionListener(this);
	mNextErrorButton = nextError;
	mNextErrorButton.setEnabled(false);
	mNextErrorButton.addActionListener(this);
	mPreviousErrorWarningButton = prevErrorWarning;
	mPreviousErrorWarningButton.setEnabled(false);
	mPreviousErrorWarningButton.addActionListener(this);
	mNextErrorWarningButton = nextErrorWarning;
	mNextErrorWarningButton.setEnabled(false);
	mNextErrorWarningButton.addActionListener(this);
	mSetToZeroButton = setToZero;
	mSetToZeroButton.setEnabled(false);
	mSetToZeroButton.addActionListener(this);
	mSetToOneButton = setToOne;
	mSetToOneButton.setEnabled(false);
	mSetToOneButton.addActionListener(this);
	mSaveButton = save;
	mSaveButton.setEnabled(false);
	mSaveButton.addActionListener(this);
	mRedoButton = redo;
	mRedoButton.setEnabled(false);
	mRedoButton.addActionListener(this);
	mUndoButton = undo;
	mUndoButton.setEnabled(false);
	mUndoButton.addActionListener(this);
	addComponentListener(this);
	addMouseListener(this);
    }

    public void analysisComplete(AnalysisEvent event) {
	Sample newSample = mConverter.getSample(mSampleNumber);
	// Reference comparison, so reanalysing the same Sample object keeps the scroll position and
	// selected message; only a different sample resets both.
	if(newSample != mSample) {
	    setStartIndex(0);
	    mCurrentMessageNumber = -1;
	    mSample = newSample;
	}
	// The event source must be a SampleAnalyzer; any other source type throws ClassCastException
	// here.
	SampleAnalyzer analyzer = (SampleAnalyzer)event.getSource();
	updateButtons(analyzer);
	mSetToZeroButton.setEnabled(true);
	mSetToOneButton.setEnabled(true);
	mSaveButton.setEnabled(true);
	mRedoButton.setEnabled(true);
	mUndoButton.setEnabled(true);
	mScrollbar.setEnabled(true);
	updateScrollbar();
	repaint();
    }

    /** Sets the enabled status of the previous/next error/warning buttons */
    private void updateButtons(SampleAnalyzer analyzer) {
	// The message count covers errors and warnings together, so it drives the error-or-warning
	// buttons, while the error count drives the error-only ones.
	int messages = analyzer.numMessages();
	int errors = analyzer.numErrors();
	mPreviousErrorButton.setEnabled(errors > 0);
	mNextErrorButton.setEnabled(errors > 0);
	mPreviousErrorWarningButton.setEnabled(messages > 0);
	mNextErrorWarningButton.setEnabled(messages > 0);
    }

    public void paint(Graphics g) {

	SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
	// Nothing is drawn until both a sample and an analyzer exist.
	if(mSample == null || analyzer == null) { return;}
    
	int width = getWidth();
	int height = getHeight();
	int possRange = mSample.getRange();
	// Scale from sample value to pixels, for example height 300 and range 256 draw a value of 100
	// as (int)(100 * 1.17) = 117 pixels above the middle line, since y grows downward.
	double mult = (double) height / possRange;
	int zeroLine = height / 2;

	// Max = min(width, num samples - startIndex)
	int max = Math.min(width, mSample.numSamples() - mStartIndex);
	
	// Draw analyzer's bit values (cyan or blue)
	for(int i = 0; i < max; i++) {
	    // A bit value of -1 leaves the column without a bar; 0 draws cyan and 1 draws blue.
	    int p = analyzer.getBitValue(mStartIndex + i);
	    if(p == 0) { g.setColor(Color.CYAN); }
	    else if(p == 1) { g.setColor(Color.BLUE); }
	    if(p != -1) {g.drawLine(i, 0, i, height);}
	}

	// Draw analyzer's wave-value (red)
	g.setColor(Color.RED);
	for(int i = 0; i < max; i++) {
	    int p = analyzer.getWaveValue(mStartIndex + i);
	    // Uses the same scale and middle line as the sample so the two curves overlay.
	    int h = (int) (p * mult);
	    g.drawLine(i, zeroLine, i, zeroLine - h);
	}

	// Draw the sample (black)
	g.setColor(Color.BLACK);
	for(int i = 0; i < max; i++) {
	    int s = mSample.getSampleValue(mStartIndex + i);
	    int h = (int) (s * mult);
	    g.drawLine(i, zeroLine, i, zeroLine - h);
	}

	// Draw the byte values
	g.setColor(Color.BLACK);
	for(int i = 0; i < max; i++) {
	    String b = analyzer.getByteValue(mStartIndex + i);
	    if(b != null) {
		// The string is drawn twice one pixel apart to thicken it, with its baseline 20 pixels
		// from the top.
		g.drawString(b, i, 20);
		g.drawString(b, i + 1, 20);
	    }
	}

	// Draw the noise thresholds
	g.setColor(Color.BLACK);
	// Only the threshold at the first visible sample is drawn, as two lines across the full width.
	int noiseThreshold = analyzer.getNoiseThreshold(mStartIndex);
	int nh = (int) (noiseThreshold * mult);
	g.drawLine(0, zeroLine - nh, width, zeroLine - nh);
	g.drawLine(0, zeroLine + nh, width, zeroLine + nh);

	// Draw the left and right indexing bars (green)
	g.setColor(Color.GREEN);
	int firstBitStartIndex = analyzer.getFirstBitStartIndex();
	int lastBitEndIndex = analyzer.getLastBitEndIndex();
	// Sample indexes become x positions by subtracting mStartIndex; bars outside the view land off
	// the component and are not seen.
	g.drawLine(firstBitStartIndex - mStartIndex, 0,
		   firstBitStartIndex - mStartIndex, height);
	g.drawLine(lastBitEndIndex - mStartIndex, 0,
		   lastBitEndIndex - mStartIndex, height);

	// Draw the cursor (magenta)
	if(mCursorIndex != -1) {
	    g.setColor(Color.MAGENTA);
	    g.drawLine(mCursorIndex - mStartIndex, 0,
		       mCursorIndex - mStartIndex, height);
	}
    }

    /**
     * Sets the pane that the current message is displayed in.
     * The message is centered.
     */
    private void displayCurrentMessage() {
	SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
	// The cursor goes to the message's sample index, then the view scrolls to centre it, clamped
	// at 0: index 1000 at width 400 gives start 800, index 100 gives start 0.
	setCursorIndex(analyzer.getMessageIndex(mCurrentMessageNumber));
	setStartIndex(Math.max(mCursorIndex - getWidth() / 2, 0));
    }

    public void displayMessage(int messageNumber) {
	// Set reasonable values for start and current indexes
	SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
	// Out-of-range numbers, including -1, are ignored and leave the current message unchanged.
	if(messageNumber > -1 && messageNumber < analyzer.numMessages()){
	    mCurrentMessageNumber = messageNumber;
	    displayCurrentMessage();
	}
    }

    /**
     * Syncronizes the two panels' screens with respect to bit number.
     * That is, this panel's startIndex points to the same bit as that of
     * another panel.
     */
    public void syncWith(SampleCanvas other) {
	// pos receives a bit number in [0] and a sample offset from that bit's start in [1]; for
	// example bit 12 offset 5, with bit 12 starting here at 3000, gives start 3005.
	int[] pos = new int[2];
	other.getBitNumber(pos);
	// bit number to index
	SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
	// -1 means this analyzer has no start for that bit, and the view stays put.
	int newIndex = analyzer.getBitStartIndex(pos[0]);
	// set index
	if(newIndex != -1) { setStartIndex(newIndex + pos[1]); }
    }

    public void setStartIndex(int index) {
	mStartIndex = index;
	// The scrollbar's model keeps the value within its range and a change fires
	// adjustmentValueChanged, which calls back here with the accepted value; the nested call stops
	// because an unchanged value fires nothing.
	mScrollbar.setValue(mStartIndex);
	// Both setters refresh the label so it always shows the current start and cursor.
	mIndexLabel.setText("S:" + mStartIndex + " C:" + mCursorIndex);
	repaint();
    }

    public void setCursorIndex(int index) {
	mCursorIndex = index;
	mIndexLabel.setText("S:" + mStartIndex + " C:" + mCursorIndex);
	repaint();
    }

    public int getStartIndex() { return mStartIndex; }

    public void getBitNumber(int[] pos) {
	SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
	// The analyzer turns the left-edge sample index into a bit number and offset.
	analyzer.getBitNumber(mStartIndex, pos);
    }

    /**
     * Sets the maximum value of the scrollbar.
     */
    private void updateScrollbar() {
	Sample sample = mConverter.getSample(mSampleNumber);
	if(sample == null) { return; }
	int maxRange = sample.numSamples();
	// Width in pixels equals the number of visible samples, so a block increment pages one screen;
	// 10000 samples at width 400 give a maximum of 9600.
	int currentRange = getWidth();
	mScrollbar.setBlockIncrement(currentRange);
	mScrollbar.setMaximum(maxRange - currentRange);
    }

    private void setBit(int value) {
	if(mCursorIndex != -1) {
	    SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
	    // The error and warning limits come from preferences, with 50 and 1000 when unset.
	    analyzer.setBitValue(mCursorIndex, value,
				 mConverter.getPreferences(this).get("TapeConverter.maximumErrors", 50),
				 mConverter.getPreferences(this).get("TapeConverter.maximumWarnings", 1000),
				 false);
	    // The selection is cleared because the edit can change the message list.
	    mCurrentMessageNumber = -1;
	}
    }

    private void undo() {
	// The converter returns the sample index of the undone change; the view recentres and the
	// cursor moves only when that index lies outside the visible columns.
	int undoIndex = mConverter.undo(mSampleNumber);
	if(undoIndex < mStartIndex || undoIndex > mStartIndex + getWidth()) {		
	    setStartIndex(Math.max(undoIndex - getWidth() / 2, 0));
	    setCursorIndex(undoIndex);
	}
    }

    private void redo() {
	// Same rule as undo, for the redone change.
	int redoIndex = mConverter.redo(mSampleNumber);
	if(redoIndex < mStartIndex || redoIndex > mStartIndex + getWidth()) {		
	    setStartIndex(Math.max(redoIndex - getWidth() / 2, 0));
	    setCursorIndex(redoIndex);
	}
    }

    private void selectPreviousError() {
	boolean done = false;
	int messageNumber = mCurrentMessageNumber;
	SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
	Sample sample = mConverter.getSample(mSampleNumber);
	// Walks backwards for an error message whose index lies inside the sample; messages placed
	// past the sample end are skipped.
	while(messageNumber > 0 && !done) {
	    --messageNumber;
	    done = analyzer.isMessageError(messageNumber) &&
		   analyzer.getMessageIndex(messageNumber) < sample.numSamples();
	}
	if(done) {
	    // Selection goes through the converter so that messageSelected does the display.
	    mConverter.fireMessageSelectionEvent(mSampleNumber, messageNumber);
	}
    }

    private void selectNextError() {
	boolean done = false;
	int messageNumber = mCurrentMessageNumber;
	SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
	Sample sample = mConverter.getSample(mSampleNumber);
	// Walks forwards with the same test; from -1 the first message checked is 0.
	while(messageNumber < analyzer.numMessages() - 1 && !done) {
	    ++messageNumber;
	    done = analyzer.isMessageError(messageNumber) &&
		   analyzer.getMessageIndex(messageNumber) < sample.numSamples();
	}
	if(done) {
	    mConverter.fireMessageSelectionEvent(mSampleNumber, messageNumber);
	}
    }

    // MessageSelectionListener
    public void messageSelected(int sampleNumber, int messageNumber) {
	// sampleNumber is not checked; the canvas only registered for its own sample number.
	mCurrentMessageNumber = messageNumber;
	displayCurrentMessage();
    }

    public Dimension getPreferredSize() {
	return new Dimension(400, 300);
    }

    public void adjustmentValueChanged(AdjustmentEvent evt) {
	// Scrolling sets the start index directly; setStartIndex also handles calls started by its own
	// setValue.
	setStartIndex(evt.getValue());
    }

    // ComponentListener
    public void componentResized(ComponentEvent evt) {
	updateScrollbar();
    }

    public void componentHidden(ComponentEvent evt) {}

    public void componentMoved(ComponentEvent evt) {}

    public void componentShown(ComponentEvent evt) {}

    public void actionPerformed(ActionEvent evt) {
	Object source = evt.getSource();
	// Any exception or error while handling a button goes to the conversion frame's error report
	// instead of the event thread.
	try {
	    if(source instanceof JButton) {
		if(source == mPreviousErrorWarningButton) {
		    // These two step to the neighbouring message of any kind; with no selection, previous
		    // does nothing and next selects message 0.
		    if(mCurrentMessageNumber > 0) {
			mConverter.fireMessageSelectionEvent(mSampleNumber, mCurrentMessageNumber - 1);
		    }
		}
		else if(source == mNextErrorWarningButton) {
		    SampleAnalyzer analyzer = mConverter.getSampleAnalyzer(mSampleNumber);
		    if(mCurrentMessageNumber < analyzer.numMessages() - 1) {
			mConverter.fireMessageSelectionEvent(mSampleNumber, mCurrentMessageNumber + 1);
		    }
		}
		else if(source == mPreviousErrorButton) {
		    selectPreviousError();
		}
		else if(source == mNextErrorButton) {
		    selectNextError();
		}
		else if(source == mSetToZeroButton) {
		    setBit(0);
		}
		else if(source == mSetToOneButton) {
		    setBit(1);
		}
		else if(source == mSaveButton) {
		    mConverter.getConversionFrame().saveSample(mSampleNumber, false);
		}
		else if( source == mUndoButton) {
		    undo();
		}
		else if(source == mRedoButton) {
		    redo();
		}
	    }
	}
	catch(Throwable exc) {
	    mConverter.getConversionFrame().unexpectedError("Handling action", exc);
	}
    }

    public void mouseClicked(MouseEvent evt) {
	Point point = evt.getPoint();
	// Converts the clicked x position into a sample index for the cursor.
	setCursorIndex(point.x + mStartIndex);
	repaint();
    }

    public void mousePressed(MouseEvent evt) {}

    public void mouseReleased(MouseEvent evt) {}

    public void mouseEntered(MouseEvent evt) {}

    public void mouseExited(MouseEvent evt) {}
}
