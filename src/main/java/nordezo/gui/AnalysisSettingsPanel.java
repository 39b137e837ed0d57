package nordezo.gui;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nordezo.impl.zx81.ZX81SampleAnalyzerParameters;
import nordezo.zx81.TapeConverter;

/**
 *  The panel for setting a single sample's analysis parameters.
 */

public class AnalysisSettingsPanel extends JPanel {

	private ZX81SampleAnalyzerParameters mParameters;

	private JTextField mNameField;
	private JLabel mPropertyKeyLabel;

	private JTextField mNoiseField;
	private JTextField mMinGapField;
	private JTextField mMaxGapField;
	private JTextField mMaxWaveLengthField;
	private JTextField mNumBytesField;

	public AnalysisSettingsPanel(TapeConverter converter) {
		setName("AnalysisSettingsPanel");
		setLayout(new GridLayout(0, 2));

		ConversionFrame cf = converter.getConversionFrame();

		add(cf.createLabel(this, "programnamelabel"));
		add(mNameField = cf.createTextField(this, "programname", -1));

		add(cf.createLabel(this, "propertykeylabel"));
		add(mPropertyKeyLabel = cf.createLabel(this, "propertykey"));

		add(cf.createLabel(this, "noiselabel"));
		add(mNoiseField = cf.createTextField(this, "noise", -1));

		add(cf.createLabel(this, "mingaplabel"));
		add(mMinGapField = cf.createTextField(this, "mingap", -1));

		add(cf.createLabel(this, "maxgaplabel"));
		add(mMaxGapField = cf.createTextField(this, "maxgap", -1));

		add(cf.createLabel(this, "maxwavelengthlabel"));
		add(mMaxWaveLengthField = cf.createTextField(this, "maxwavelength", -1));

		add(cf.createLabel(this, "numbyteslabel"));
		add(mNumBytesField = cf.createTextField(this, "numbytes", -1));
	}

	/**
	 *  Initialize the sample analyzer parameters from the ZX81SampleAnalyzerParameters
	 *  provided.
	 */

	public void initialize(ZX81SampleAnalyzerParameters params) {
		mParameters = params;

		String fileName = params.getFileName();

		// A null or empty file name marks the defaults panel. The name field is then disabled, and
		// apply() leaves the name unchanged.
		if (fileName != null && fileName.length() > 0) {
			mNameField.setEnabled(true);
			mNameField.setText(params.getFileName());
		} else {
			mNameField.setEnabled(false);
			mNameField.setText("none (defaults)");
		}

		mPropertyKeyLabel.setText(params.getPropertyKey());

		boolean[] isDefault = new boolean[1];

		// One flag array is reused. Each getter fills element 0 before getValueText reads it,
		// because Java evaluates arguments left to right.
		mNoiseField.setText(getValueText(mParameters
				.getNoiseThreshold(isDefault), isDefault));
		mMinGapField.setText(getValueText(mParameters.getMinGap(isDefault),
				isDefault));
		mMaxGapField.setText(getValueText(mParameters.getMaxGap(isDefault),
				isDefault));
		mMaxWaveLengthField.setText(getValueText(mParameters
				.getMaxWaveLength(isDefault), isDefault));
		mNumBytesField.setText(getValueText(mParameters
				.getNumDataBytes(isDefault), isDefault));

		repaint();
	}

	private String getValueText(int value, boolean[] isDefault) {
		// For example, a defaulted value of 40 shows as "Default: 40". getTextValue reads that
		// back as -1 through its "def" prefix test.
		return (isDefault[0] ? "Default: " : "") + value;
	}

	private int getTextValue(String text, int current) {
		text = text.trim().toLowerCase();

		// Lower-casing first means "Default: 40", "DEF" and a blank field all give -1, meaning use
		// the default.
		if (text.length() == 0 || text.startsWith("def"))	// Valid Default
			return -1;

		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException exc) {	// Keep the current value.
			JOptionPane.showMessageDialog(getParent(), "Invalid number: " + text,
					"Invalid number", JOptionPane.ERROR_MESSAGE);
			// Returning the current value makes the setter see no change, so a typo alters
			// nothing.
			return current;
		}
	}

	/**
	 *  Apply any changes made on the panel.
	 *
	 *  	@param	updated	the 0th element will be set true if there have been
	 *						any changes to the sample name or property key, and
	 *						the 1st element will be set true if there have been
	 *						any changes to any other settings.
	 */

	public void apply(boolean[] updated) {
		String newName = mNameField.getText();

		// The check also runs for the disabled defaults field. Its placeholder text has no comma,
		// so it passes.
		if (newName.length() == 0 || newName.indexOf(',') != -1) {	// Don't allow empty names, nor commas that separate the names.
			JOptionPane.showMessageDialog(getParent(), "Invalid file name: "
					+ newName, "Invalid file name",
					JOptionPane.ERROR_MESSAGE);
			mNameField.setText(mParameters.getFileName());
			newName = mNameField.getText();
		}

		if (mNameField.isEnabled()) {
			updated[0] |= mParameters.setFileName(newName);

			//	The property key may have changed, even if we haven't modified
			//	the name (when the name is blank we use the default key).
			mPropertyKeyLabel.setText(mParameters.getPropertyKey());
		}

		// Each result is ORed in, so every field is applied even after an earlier one reports a
		// change.
		updated[1] |= mParameters.setNoiseThreshold(getTextValue(mNoiseField
				.getText(), mParameters.getNoiseThreshold()));
		updated[1] |= mParameters.setMinGap(getTextValue(mMinGapField.getText(), mParameters.getMinGap()));
		updated[1] |= mParameters.setMaxGap(getTextValue(mMaxGapField.getText(), mParameters.getMaxGap()));
		updated[1] |= mParameters.setMaxWaveLength(getTextValue(mMaxWaveLengthField
				.getText(), mParameters.getMaxWaveLength()));
		updated[1] |= mParameters.setNumDataBytes(getTextValue(mNumBytesField
				.getText(), mParameters.getNumDataBytes()));
	}
}
