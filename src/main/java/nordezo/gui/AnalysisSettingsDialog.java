package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.impl.zx81.ZX81SampleAnalyzerParameters;
import nordezo.zx81.PreferenceAccessor;
import nordezo.zx81.TapeConverter;
import nordezo.zx81.TapeConverterParameters;

/**
 *  The dialog for specifying analysis settings files etc.
 */

public class AnalysisSettingsDialog extends JDialog implements ActionListener,
		AnalysisListener {

	private JButton mOKButton;
	private JButton mApplyButton;
	private JButton mCancelButton;
	private JButton mHelpButton;
	private JButton mConfigFileLoadButton;
	private JButton mConfigFileSaveButton;
	private JButton mConfigFileSaveAsButton;

	private JLabel mConfigFileLabel;

	/**
	 * Index 0 and 1 are the sample numbers used with getParameters and applyChanges; only two
	 * samples fit.
	 */
	private JTabbedPane[] mTabbedPanes = new JTabbedPane[2];

	private int mNumSamples;

	private JPanel mCentrePanel;

	private JFileChooser mFileDialog;

	private TapeConverter mConverter;

	private PreferenceAccessor mPrefs;

	private boolean mPositioned = false;

	public AnalysisSettingsDialog(TapeConverter converter) {
		super(converter.getConversionFrame(), ConversionFrame.DIALOG_SETTINGS_TITLE, false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setName("AnalysisSettingsDialog");

		mConverter = converter;
		// Listening to both sources lets a finished analysis of either sample rebuild its tabs.
		mConverter.addAnalysisListener(0, this);
		mConverter.addAnalysisListener(1, this);

		ConversionFrame cf = mConverter.getConversionFrame();
		mPrefs = mConverter.getPreferences(this);

		//	Set up the configuration file area.
		JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		getContentPane().add(p, BorderLayout.NORTH);

		p.add(cf.createLabel(this, "configfilelabel"));
		cf.addToolTipText(this, p, "configfile");
		p.add(mConfigFileLabel = new JLabel());
		p.add(mConfigFileLoadButton = cf.createButton(this, "load", 'L', true));
		p.add(mConfigFileSaveButton = cf.createButton(this, "save", 'S', true));
		p.add(mConfigFileSaveAsButton = cf.createButton(this, "saveas", 'A',
				true));

		//	Set up the central panel holding one tabbed pane per sample.
		mCentrePanel = new JPanel(new GridLayout(1, 0));
		getContentPane().add(mCentrePanel, BorderLayout.CENTER);

		mTabbedPanes[0] = new JTabbedPane();
		mTabbedPanes[0].setBorder(BorderFactory
				.createTitledBorder("Sample 1 Settings"));
		cf.addToolTipText(this, mTabbedPanes[0], "sample1settings");

		mTabbedPanes[1] = new JTabbedPane();
		mTabbedPanes[1].setBorder(BorderFactory
				.createTitledBorder("Sample 2 Settings"));
		cf.addToolTipText(this, mTabbedPanes[1], "sample2settings");

		mCentrePanel.add(mTabbedPanes[0]);

		// Only the first pane is added above, so the count starts at one. refresh() adds the
		// second pane when the converter reports two samples.
		mNumSamples = 1;

		//	Set up the button bar.
		JPanel bp = new JPanel(new FlowLayout());
		bp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		bp.add(mOKButton = cf.createButton(this, "ok", 'O', true));
		bp.add(mApplyButton = cf.createButton(this, "apply", 'A', true));
		bp.add(mCancelButton = cf.createButton(this, "cancel", 'C', true));
		bp.add(mHelpButton = cf.createButton(this, "help", 'A', true));
		getContentPane().add(bp, BorderLayout.SOUTH);

		mFileDialog = new JFileChooser();
		mFileDialog.setDialogTitle("Select Configuration File to Load");

		//	We have our data, so size ourselves appropriately..
		refresh();

	}

	/**
	 *  Refresh the dialog with new information.
	 */

	public void refresh() {
		//	Load the configuration file from preferences if we haven't got one.
		TapeConverterParameters cp = mConverter.getParameters(0);

		if (cp.getConfigFile() == null) {
			// Only a stored path naming an existing, non-directory file is loaded. Otherwise no
			// config file is set and the label shows "none".
			File configFile = mPrefs.get("TapeConverter.analysisConfigFile",
					new File(""));

			if (configFile.exists() && !configFile.isDirectory()) {
				try {
					cp.loadConfigFile(configFile);
				} catch (IOException exc) {
					mConverter.getConversionFrame().errorLoadingFile(
							configFile, exc);
				}
			}
		}

		File configFile = cp.getConfigFile();

		if (configFile != null)
			mConfigFileLabel.setText(configFile.toString());
		else
			mConfigFileLabel.setText("none");

		// Plain Save needs a current file; without one only Save As can choose a name.
		mConfigFileSaveButton.setEnabled(configFile != null);

		//	Refresh our decoding parameters panels.
		int newSamples = mConverter.numSamples();

		// The second pane is added or removed only when the count changes, so the panel never
		// holds it twice. This assumes numSamples() returns 1 or 2.
		if (newSamples != mNumSamples) {
			//	Number of samples has changed. The easiest way to handle this is to
			//	remove / add a panel.
			if (newSamples == 1)
				mCentrePanel.remove(mTabbedPanes[1]);
			else
				mCentrePanel.add(mTabbedPanes[1]);

			mNumSamples = newSamples;
		}

		refreshParameters(0);
		if (mNumSamples == 2)
			refreshParameters(1);

		// Resizes the dialog to fit tabs that may have been added or removed.
		pack();
	}

	/**
	 *  Refresh our parameters for the specified sample.
	 */

	public void refreshParameters(int sampleNumber) {
		JTabbedPane pane = mTabbedPanes[sampleNumber];
		// Tabs are rebuilt from the stored parameters, so any edits not yet applied in this pane
		// are lost.
		pane.removeAll();

		TapeConverterParameters cp = mConverter.getParameters(sampleNumber);
		ZX81SampleAnalyzerParameters defaults = cp.getDefaults();

		//	Add in a panel that can have the parameters for the sample as a whole set.
		SampleParametersPanel sp = new SampleParametersPanel(mConverter);
		sp.initialize(cp);
		// Tab order is relied on by applyChanges(int). Tab 0 is the SampleParametersPanel, tab 1
		// the defaults, and tabs from 2 on hold one file each.
		pane.add("Sample", sp);

		//	If we have a file name in the defaults, we have a definition of options
		//	to use if there aren't specific options for files.
		if (defaults.getFileName() != null) {
			AnalysisSettingsPanel panel = new AnalysisSettingsPanel(mConverter);
			panel.initialize(defaults);
			pane.add("Defaults", panel);

			//	Add in a pane for each decodeable file's name.
			String[] files = cp.getFileNames();

			// Per-file tabs appear only with more than one file name; with a single name only the
			// Defaults tab is shown. Tab titles count from 1.
			if (files != null && files.length > 1) {
				ZX81SampleAnalyzerParameters[] p = cp.getAnalyzerParameters();

				for (int i = 0; i < p.length; i++) {
					panel = new AnalysisSettingsPanel(mConverter);
					panel.initialize(p[i]);
					pane.add((i + 1) + "", panel);
				}
			}
		}
	}

	/**
	 *  Set the visibility of the dialog.
	 */

	public void setVisible(boolean visible) {
		if (visible && !mPositioned) {
			ConversionFrame frame = mConverter.getConversionFrame();

			// The dialog is placed relative to the frame only on its first showing, so later moves
			// by the user are kept.
			frame.locateWindow(this);
			mPositioned = true;
		}

		super.setVisible(visible);
	}

	//
	//		Private Methods
	//

	/**
	 *  Save the configuration file, getting a file name if required or desired.
	 */

	private void saveConfigFile(boolean getFileName) {
		File saveFile = null;
		TapeConverterParameters cp = mConverter.getParameters(0);

		File oldConfigFile = cp.getConfigFile();

		// A name is asked for when none is set, or for Save As. Cancelling the chooser leaves
		// saveFile null and nothing is saved.
		if (oldConfigFile == null || getFileName) {
			if (oldConfigFile != null)
				mFileDialog.setCurrentDirectory(oldConfigFile.getAbsoluteFile()
						.getParentFile());

			int result = mFileDialog.showSaveDialog(this);

			if (result == JFileChooser.APPROVE_OPTION)
				saveFile = mFileDialog.getSelectedFile();
		} else
			saveFile = oldConfigFile;

		if (saveFile != null && !saveFile.isDirectory()) {
			try {
				mConverter.saveConfig(saveFile);
				// Remembered so that refresh() can reload this file later when the parameters have
				// no config file.
				mPrefs.set("TapeConverter.analysisConfigFile", saveFile
						.getAbsolutePath());

				//	Update our display.
				refresh();

				JOptionPane.showMessageDialog(this,
						"Saved configuration settings to " + saveFile,
						"Saved configuration settings",
						JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException exc) {
				mConverter.getConversionFrame().errorSavingFile(saveFile, exc);
			}
		}
	}

	/**
	 *  Load the configuration file.
	 */

	private void loadConfigFile() {
		TapeConverterParameters cp = mConverter.getParameters(0);

		if (cp.getConfigFile() != null)
			mFileDialog.setSelectedFile(cp.getConfigFile().getAbsoluteFile());

		int result = mFileDialog.showOpenDialog(this);

		if (result == JFileChooser.APPROVE_OPTION) {
			File f = mFileDialog.getSelectedFile();

			if (!f.isDirectory()) {
				try {
					mConverter.loadConfig(f);

					//	We obviously have a file name, so update the display.
					mConfigFileSaveButton.setEnabled(true);
					// Same preference key refresh() reads, so the loaded file is picked up again
					// in a later session.
					mPrefs.set("TapeConverter.analysisConfigFile", f
							.getAbsolutePath());

					refresh();

					JOptionPane.showMessageDialog(this,
							"Loaded configuration settings from " + f,
							"Loaded configuration settings",
							JOptionPane.INFORMATION_MESSAGE);
				} catch (IOException exc) {
					mConverter.getConversionFrame()
							.errorLoadingFile(f, exc);
				}
			}
		}
	}

	/**
	 *  Make the changes made in our pane permanent.
	 */

	private void applyChanges(boolean stayVisible) {
		// OK hides the dialog first. The panels keep their field values, so applying afterwards
		// still reads them.
		setVisible(stayVisible);
		boolean updated = applyChanges(0);

		if (mNumSamples == 2)
			updated |= applyChanges(1);

		//	If there were any changes, re-analyze.
		if (updated)
			mConverter.convert();
	}

	/**
	 *  Update the parameter information from the panel data for the specified
	 *  sample analyzer.
	 *
	 *	@return	true if anything changed that may change the analysis of a file.
	 */

	private boolean applyChanges(int sampleNumber) {
		JTabbedPane pane = mTabbedPanes[sampleNumber];

		//	If we don't have any components there is nothing to apply.
		if (pane.getComponentCount() == 0)
			return false;

		SampleParametersPanel sp = (SampleParametersPanel) pane
				.getComponentAt(0);
		// The sample panel sets element 0 to ask for the sample to be reloaded. Element 1 means
		// the analysis must be rerun.
		boolean[] updates = new boolean[2];

		sp.apply(updates);

		if (updates[0])
			try {
				mConverter.samplePropertiesUpdated(sampleNumber);
			} catch (IOException exc) {
				mConverter.getConversionFrame().errorLoadingFile(
						mConverter.getSampleFile(sampleNumber), exc);
			} catch (UnsupportedAudioFileException exc) {
				mConverter.getConversionFrame().errorLoadingFile(
						mConverter.getSampleFile(sampleNumber), exc);
			}

		if (pane.getComponentCount() > 1) {
			//	Tab 0 is the complete sample's parameters.
			AnalysisSettingsPanel p = (AnalysisSettingsPanel) pane
					.getComponentAt(1);

			p.apply(updates);

			//	Ignore whether the defaults were updated. If the sample name changed
			//	we'll notice anyway.
			updates[0] = false;

			for (int i = 2; i < pane.getTabCount(); i++) {
				p = (AnalysisSettingsPanel) pane.getComponentAt(i);

				p.apply(updates);
			}

			//	If anything changed, we need to let the parameters know.
			if (updates[0] && pane.getTabCount() > 1)
				mConverter.getParameters(sampleNumber).fileNamesUpdated();
		}

		// Only element 1 decides whether the dialog reconverts.
		return updates[1];
	}

	//
	//		Callbacks
	//

	/**
	 *  Called when an analysis has been completed.
	 */

	public void analysisComplete(AnalysisEvent event) {
		int sourceId = event.getSourceId();

		//	For the first source, or a sample just opened, refresh everything,
		//	otherwise only the parameters of the given sample.
		if (sourceId == 0 || mConverter.numSamples() != mNumSamples)
			refresh();
		else
			refreshParameters(sourceId);
	}

	/**
	 *  Handle button and menu events.
	 */

	public synchronized void actionPerformed(ActionEvent evt) {
		// Every failure from a button is caught and reported through the frame, so it doesn't
		// propagate out of the event handler.
		try {
			Object source = evt.getSource();

			if (source instanceof JButton) {
				if (source == mConfigFileLoadButton)
					loadConfigFile();
				else if (source == mConfigFileSaveButton)
					saveConfigFile(false);
				else if (source == mConfigFileSaveAsButton)
					saveConfigFile(true);
				else if (source == mCancelButton) {
					// Rebuilding from the stored parameters throws away unapplied edits, so
					// reopening shows the current state.
					refresh(); // Set the labels etc. to the current state
					setVisible(false); // without saving any changes
				} else if (source == mApplyButton)
					applyChanges(true);
				else if (source == mOKButton)
					applyChanges(false);
				else if (source == mHelpButton)
					mConverter.getConversionFrame().showHelp(this);
			}
		} catch (Throwable exc) {
			mConverter.getConversionFrame().unexpectedError(
					"Handling action", exc);
		}
	}
}
