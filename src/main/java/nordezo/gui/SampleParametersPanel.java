package nordezo.gui;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nordezo.zx81.TapeConverter;
import nordezo.zx81.TapeConverterParameters;

/**
 * Two-column form of label and control pairs for the per-sample parameters.
 */
public class SampleParametersPanel extends JPanel {

    private TapeConverterParameters mParameters;

    private JTextField mBeginIndexField;
    private JCheckBox mInvertCheckBox;
    private JComboBox mChannelNumberBox;
    private JTextField mMinSecondsGapField;
    private JTextField mNumExpectedFilesField;

    public SampleParametersPanel(TapeConverter converter) {
	setName("SampleParametersPanel");
	setLayout(new GridLayout(0, 2));

	ConversionFrame cf = converter.getConversionFrame();

	// Begin index field
	add(cf.createLabel(this, "beginindexlabel"));
	add(mBeginIndexField =
	    cf.createTextField(this, "beginindex", -1));

	// Number expected files field
	add(cf.createLabel(this, "numexpectedfileslabel"));
	add(mNumExpectedFilesField =
	    cf.createTextField(this, "numexpectedfiles", -1));

	// Minimum seconds gap field
	add(cf.createLabel(this, "minsecondsgaplabel"));
	add(mMinSecondsGapField =
	    cf.createTextField(this, "minsecondsgap", -1));

	// Invert? checkbox
	add(cf.createLabel(this, "invertlabel"));
	add(mInvertCheckBox = cf.createCheckBox(this, "invert"));

	// Channel number combo box
	add(cf.createLabel(this, "channelnumberlabel"));
	add(mChannelNumberBox = new JComboBox());
	cf.addToolTipText(this, mChannelNumberBox, "channelnumber");
    }

    /**
     * Fills the fields from the given parameters.
     */
    public void initialize(TapeConverterParameters params) {
	mParameters = params;
	// One-element out-parameter reused by every getter. Each call overwrites it before
	// getValueText reads it.
	boolean[] isDefault = new boolean[1];

	// Set the begin index field
	mBeginIndexField.setText(getValueText(mParameters.
					      getBeginIndex(isDefault),
					      isDefault));

	// Set the minimum seconds gap field
	mMinSecondsGapField.setText(getValueText(mParameters.
						 getMinSecondsGap(isDefault),
						 isDefault));

	// Set the number of expected files field
	mNumExpectedFilesField.setText(getValueText(mParameters.
						    getNumExpectedFiles(isDefault),
						    isDefault));

	// Set the invert check box
	mInvertCheckBox.setSelected(mParameters.getInvert());

	// Set the channel number
	int channel = mParameters.getChannel(isDefault);
	// With exactly two channels, a non-default channel means the default is the other one. For
	// example, channel 0 gives default 1.
	int defaultChannel = isDefault[0] ? channel : 1 - channel;
	int maxChannels = 2;
	mChannelNumberBox.removeAllItems();
	for(int i = 0; i < maxChannels; i++) {
	    if(i == defaultChannel) {
		mChannelNumberBox.addItem("Default: channel " + i);
	    }
	    else {
		mChannelNumberBox.addItem("channel " + i);
	    }
	}
	// Item index equals channel number because the items are added in order from 0.
	mChannelNumberBox.setSelectedIndex(channel);
	repaint();
    }

    private String getValueText(int value, boolean[] isDefault) {
	// For example "Default: 3", or plain "3".
	return (isDefault[0] ? "Default: " : "") + value;
    }
    
    private int getTextValue(String text, int current) {
	text = text.trim().toLowerCase();
	// An empty field, or one still showing getValueText's "Default: " text, yields -1 instead of a
	// parse error.
	if(text.length() == 0 || text.startsWith("def")) { return -1; }
	try { return Integer.parseInt(text); }
	catch(NumberFormatException exc) {	// Keep the current value.
	    JOptionPane.showMessageDialog(getParent(), "Invalid number: " + text, "Invalid number", JOptionPane.ERROR_MESSAGE);
	    // Invalid input is reported and the current value is kept.
	    return current;
	}
    }

    /**
     * Applies the entered values to the parameters.
     * @param updated [0] is set true if the invert or channel setting changed,
     *                [1] is set true if any setting changed
     */
    public void apply(boolean[] updated) {
	// Flags are only ever set, never cleared, so the caller must pass them in false.
	updated[0] |= mParameters.setInvert(mInvertCheckBox.isSelected());
	updated[0] |= mParameters.setChannel(mChannelNumberBox.getSelectedIndex());
	// A change to invert or channel also counts as a change overall.
	updated[1] |= updated[0];
	// The non-short-circuit |= makes every setter run even after a change has been found.
	updated[1] |= mParameters.setBeginIndex(getTextValue(mBeginIndexField.getText(), mParameters.getBeginIndex()));
	updated[1] |= mParameters.setMinSecondsGap(getTextValue(mMinSecondsGapField.getText(), mParameters.getMinSecondsGap()));
	updated[1] |= mParameters.setNumExpectedFiles(getTextValue(mNumExpectedFilesField.getText(), mParameters.getNumExpectedFiles()));
    }
}
