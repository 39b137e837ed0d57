/*
 * Shows, side by side, the files and messages found by the analyses of up to two samples, and
 * rebuilds a sample's panel through refresh each time the converter reports a completed analysis
 * for sample 0 or 1. Choosing a message passes its sample and number to the converter. The List
 * and Go To buttons act on the file selected in the same sample's file list: they show that file's
 * bytes or move that sample's view to its first bit. The second sample's panel is built at the
 * start but sits in the centre grid only while the converter has two samples.
 */
package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.Message;
import nordezo.MultiSampleAnalyzer;
import nordezo.impl.zx81.ZX81SampleAnalyzer;
import nordezo.zx81.TapeConverter;

/**
 *  The dialog showing, for each open sample, the files found and the errors
 *  and warnings of its analysis.
 */

public class AnalysisResultsDialog extends JDialog implements ActionListener,
		ListSelectionListener, AnalysisListener {

	private JButton mCloseButton;
	private JButton mHelpButton;
	/**
	 * Each pair of arrays is indexed by sample number, 0 or 1, the same number carried by an
	 * AnalysisEvent's source id.
	 */
	private JButton[] mListButtons = new JButton[2];
	private JButton[] mGoToButtons = new JButton[2];

	private JPanel[] mSamplePanels = new JPanel[2];
	private JList[] mFileLists = new JList[2];
	private JList[] mMessageLists = new JList[2];

	private JPanel mCentrePanel;

	private TapeConverter mConverter;

	/**
	 * Set on the first showing, so locateWindow places the dialog only once and later showings
	 * keep its current position.
	 */
	private boolean mPositioned = false;

	public AnalysisResultsDialog(TapeConverter converter) {
		super(converter.getConversionFrame(), ConversionFrame.DIALOG_RESULTS_TITLE, false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setName("AnalysisResultsDialog");

		mConverter = converter;
		// Listening to both samples lets each completed analysis refresh the matching panel.
		mConverter.addAnalysisListener(0, this);
		mConverter.addAnalysisListener(1, this);

		ConversionFrame cf = mConverter.getConversionFrame();

		//	One panel per sample: its files, its messages and their buttons.
		mCentrePanel = new JPanel(new GridLayout(1, 0));
		getContentPane().add(mCentrePanel, BorderLayout.CENTER);

		for (int i = 0; i < 2; i++) {
			JPanel p = mSamplePanels[i] = new JPanel(new BorderLayout());
			p.setBorder(BorderFactory.createTitledBorder("Sample " + (i + 1) + " Results"));

			mFileLists[i] = new JList();
			mFileLists[i].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mFileLists[i].setVisibleRowCount(4);
			cf.addToolTipText(this, mFileLists[i], "files");
			JPanel files = new JPanel(new BorderLayout());
			files.add(cf.createLabel(this, "fileslabel"), BorderLayout.NORTH);
			files.add(new JScrollPane(mFileLists[i]), BorderLayout.CENTER);
			JPanel fileButtons = new JPanel(new FlowLayout());
			fileButtons.add(mListButtons[i] = cf.createButton(this, "list", 'L', true));
			fileButtons.add(mGoToButtons[i] = cf.createButton(this, "goto", 'G', true));
			files.add(fileButtons, BorderLayout.SOUTH);
			p.add(files, BorderLayout.NORTH);

			mMessageLists[i] = new JList();
			mMessageLists[i].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mMessageLists[i].setVisibleRowCount(12);
			mMessageLists[i].addListSelectionListener(this);
			cf.addToolTipText(this, mMessageLists[i], "messages");
			JPanel messages = new JPanel(new BorderLayout());
			messages.add(cf.createLabel(this, "messageslabel"), BorderLayout.NORTH);
			messages.add(new JScrollPane(mMessageLists[i]), BorderLayout.CENTER);
			p.add(messages, BorderLayout.CENTER);
		}
		// Only the first sample's panel is added here; refresh adds or removes the second to match
		// numSamples.
		mCentrePanel.add(mSamplePanels[0]);

		//	Set up the button bar.
		JPanel bp = new JPanel(new FlowLayout());
		bp.add(mCloseButton = cf.createButton(this, "close", 'C', true));
		bp.add(mHelpButton = cf.createButton(this, "help", 'H', true));
		getContentPane().add(bp, BorderLayout.SOUTH);

		// Fills only the first sample's lists, but also decides whether the second panel is shown.
		refresh(0);
	}

	/**
	 *  Refresh the results shown for the specified sample.
	 */

	public void refresh(int sampleNumber) {
		MultiSampleAnalyzer analyzer = mConverter.getSampleAnalyzer(sampleNumber);
		String[] files = new String[0];
		String[] messages = new String[0];

		// When a sample has no analyzer, both of its lists are set to empty arrays.
		if (analyzer != null) {
			files = new String[analyzer.numAnalyzers()];
			for (int i = 0; i < files.length; i++) {
				// Each file line reads, for example, "1: NAME, 120 bytes, 0 errors, 2 warnings",
				// and the program name comes from the ZX81 analyzer.
				ZX81SampleAnalyzer file = (ZX81SampleAnalyzer) analyzer.getSampleAnalyzer(i);
				files[i] = (i + 1) + ": " + file.getProgramName() + ", " + file.getBytes().length
						+ " bytes, " + file.numErrors() + " errors, " + file.numWarnings() + " warnings";
			}

			Message[] m = analyzer.getMessages();
			messages = new String[m.length];
			for (int i = 0; i < m.length; i++)
				messages[i] = (m[i].isError() ? "Error" : "Warning") + " at " + m[i].getIndex() + ": " + m[i].getText();
		}

		mFileLists[sampleNumber].setListData(files);
		// Selecting the first file lets List and Go To work at once, since actionPerformed skips
		// any sample with no file selected.
		if (files.length > 0)
			mFileLists[sampleNumber].setSelectedIndex(0);
		mMessageLists[sampleNumber].setListData(messages);

		boolean second = mConverter.numSamples() == 2;
		// The panel is added or removed only when its presence differs from what numSamples
		// requires, so it is never added twice; a non-null parent means it is already in the
		// centre panel.
		if (second != (mSamplePanels[1].getParent() != null)) {
			if (second)
				mCentrePanel.add(mSamplePanels[1]);
			else
				mCentrePanel.remove(mSamplePanels[1]);
		}

		// Resizes the dialog to the new list contents and to any change in the number of panels.
		pack();
	}

	/**
	 *  Set the visibility of the dialog.
	 */

	public void setVisible(boolean visible) {
		if (visible && !mPositioned) {
			mConverter.getConversionFrame().locateWindow(this);
			mPositioned = true;
		}

		super.setVisible(visible);
	}

	/**
	 *  Called when an analysis has been completed.
	 */

	public void analysisComplete(AnalysisEvent event) {
		refresh(event.getSourceId());
	}

	/**
	 *  Show the chosen message in the sample panel.
	 */

	public void valueChanged(ListSelectionEvent evt) {
		for (int i = 0; i < 2; i++) {
			// Events sent while the selection is still adjusting are ignored, so only the final
			// choice is passed on; an index of -1 means nothing is selected.
			if (evt.getSource() == mMessageLists[i] && !evt.getValueIsAdjusting()) {
				int messageNumber = mMessageLists[i].getSelectedIndex();

				if (messageNumber != -1)
					mConverter.fireMessageSelectionEvent(i, messageNumber);
			}
		}
	}

	/**
	 *  Handle button events.
	 */

	public synchronized void actionPerformed(ActionEvent evt) {
		try {
			Object source = evt.getSource();

			if (source == mCloseButton)
				setVisible(false);
			else if (source == mHelpButton)
				mConverter.getConversionFrame().showHelp(this);

			// Each button belongs to one sample, so at most one pass of this loop acts on it;
			// Close and Help match neither sample.
			for (int i = 0; i < 2; i++) {
				int file = mFileLists[i].getSelectedIndex();

				if (file == -1)
					continue;

				// A selected file means refresh filled this list from a non-null analyzer for this
				// sample.
				MultiSampleAnalyzer analyzer = mConverter.getSampleAnalyzer(i);

				if (source == mListButtons[i])
					mConverter.getConversionFrame().showListDialog(
							analyzer.getSampleAnalyzer(file).getBytes());
				else if (source == mGoToButtons[i])
					mConverter.getConversionFrame().setStartIndex(i,
							analyzer.getSampleAnalyzer(file).getFirstBitStartIndex());
			}
		} catch (Throwable exc) {
			// Any exception or error thrown while handling a button is reported through the
			// conversion frame and does not reach the event thread.
			mConverter.getConversionFrame().unexpectedError(
					"Handling action", exc);
		}
	}
}
