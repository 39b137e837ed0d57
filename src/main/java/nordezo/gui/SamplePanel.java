/*
 * Builds the view for one sample: a two-row toolbar on top, a SampleCanvas in the centre and a
 * horizontal scrollbar at the bottom. The panel creates the buttons, label and scrollbar and hands
 * them to the canvas, which enables them and listens to them; the other methods pass calls
 * straight to the canvas.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

import nordezo.zx81.TapeConverter;

public class SamplePanel extends JPanel {

    private SampleCanvas mSampleCanvas;

    public SamplePanel(TapeConverter converter, int sampleNumber) {
	setName("SamplePanel");
	ConversionFrame cf = converter.getConversionFrame();
	setLayout(new BorderLayout());
	JScrollBar sb = new JScrollBar(JScrollBar.HORIZONTAL);
	// One arrow click scrolls five samples, which is five pixel columns.
	sb.setUnitIncrement(5);
	add(sb, BorderLayout.SOUTH);

	// Panel for buttons
	JPanel buttonPanel = new JPanel();
	// Two rows with columns derived from the count: the ten components below give five columns, so
	// previous buttons sit above next ones, zero above one, undo above redo and save above the
	// index label.
	buttonPanel.setLayout(new GridLayout(2, 0));
	add(buttonPanel, BorderLayout.NORTH);

	// Previous error warning button
	JButton prevErrorWarning = cf.createButton(this, "preverrorwarning",
						   '#', false);
	buttonPanel.add(prevErrorWarning);
	// Previous error button
	JButton prevError = cf.createButton(this, "preverror", '#', false);
	buttonPanel.add(prevError);

	// Set to zero button
	JButton setToZero = cf.createButton(this, "settozero", '0', false);
	buttonPanel.add(setToZero);

	// Undo button
	JButton undo = cf.createButton(this, "undo", 'U', false);
	buttonPanel.add(undo);

	// Save button
	JButton save = cf.createButton(this, "save", 'S', false);
	buttonPanel.add(save);

	// Next error warning button
	JButton nextErrorWarning = cf.createButton(this, "nexterrorwarning",
						   '#', false);
	buttonPanel.add(nextErrorWarning);
	// Next error button
	JButton nextError = cf.createButton(this, "nexterror", '#', false);
	buttonPanel.add(nextError);
	
	// Set to one button
	JButton setToOne = cf.createButton(this, "settoone", '1', false);
	buttonPanel.add(setToOne);
	
	// Redo button
	JButton redo = cf.createButton(this, "redo", 'R', false);
	buttonPanel.add(redo);

	// Index label
	JLabel indexLabel = new JLabel("", SwingConstants.CENTER);
	cf.addToolTipText(this, indexLabel, "SamplePanel_index");
	buttonPanel.add(indexLabel);

	// The argument order differs from the order of creation: the error buttons come before the
	// error-or-warning buttons.
	mSampleCanvas = new SampleCanvas(converter, sampleNumber, sb,
					 prevError, nextError,
					 prevErrorWarning, nextErrorWarning,
					 setToZero, setToOne, save, undo, redo, indexLabel);
	cf.addToolTipText(this, mSampleCanvas, "canvas");
	add(mSampleCanvas, BorderLayout.CENTER);
    }

    public void syncWith(SamplePanel other) {
	// Moves this canvas so its left edge shows the same bit as the other panel's left edge.
	mSampleCanvas.syncWith(other.getSampleCanvas());
    }

    public void displayMessage(int messageNumber) {
	mSampleCanvas.displayMessage(messageNumber);
    }

    public int getIndex() { return mSampleCanvas.getStartIndex(); }

    public void setIndex(int index) { mSampleCanvas.setStartIndex(index); }

    public void setCursorIndex(int index) { mSampleCanvas.setCursorIndex(index); }

    public SampleCanvas getSampleCanvas() {
	return mSampleCanvas;
    }
}
