package nordezo.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sinclair.basic.ZX81Translate;

import nordezo.zx81.PreferenceAccessor;
import nordezo.zx81.PreferenceListener;
import nordezo.zx81.TapeConverter;

/**
 * Edits the TapeConverter preferences. Most fields are stored only on Apply or OK, and changes
 * made elsewhere are shown as they happen.
 */
public class PreferencesDialog extends JDialog implements ActionListener,
                                                          PreferenceListener
{
   //GUI Components
   private JButton mOKButton;
   private JButton mApplyButton;
   private JButton mCancelButton;
   private JButton mHelpButton;
   private JComboBox mFrequencyBox;
   private JTextField mPFileNameField;
   private JCheckBox mSquareCheckBox;
   private JTextField mPDirectoryField;
   private JButton mPDirectoryBrowseButton;
   private JTextField mTZXDirectoryField;
   private JButton mTZXDirectoryBrowseButton;
   private JTextField mSampleDirectoryField;
   private JButton mSampleDirectoryBrowseButton;
   private JCheckBox mSaveSampleAsZipCheckBox;
   private JCheckBox mAutoShowResultsCheckBox;
   private JTextField mMaximumErrorsField;
   private JTextField mMaximumWarningsField;
   private JFileChooser mFileDialog;

   //The Converter
   private TapeConverter mConverter;

   //Whether has been positioned or not
   //This is so when re-show dialog, it is always
   //shown in same position.
   private boolean mPositioned = false;

   //Preferences
   private PreferenceAccessor mPrefs;

   /**
    * Creates Dialog
    */
   public PreferencesDialog(TapeConverter converter)
   {
      //Call super
      super(converter.getConversionFrame(),
            ConversionFrame.DIALOG_PREFERENCES_TITLE, false);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      setName("PreferencesDialog");
      getContentPane().setLayout(new BorderLayout());

      //Save converter
      mConverter = converter;

      //Get hold of conversion frame
      ConversionFrame cf = mConverter.getConversionFrame();

      //Get preferences and add ourself as a listener
      mPrefs = mConverter.getPreferences(this);
      // While registered, preferenceUpdated refreshes only the changed key and skips changes whose
      // source is this dialog.
      mPrefs.addPreferenceListener(this);

      //Create panels and lay them out
      JPanel centrePanel = new JPanel();
      BoxLayout bl = new BoxLayout(centrePanel, BoxLayout.Y_AXIS);
      centrePanel.setLayout(bl);
      centrePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      getContentPane().add(centrePanel, BorderLayout.CENTER);

      //Add sample generation settings
      JPanel sampleGenPanel = new JPanel(new GridLayout(0, 1));
      sampleGenPanel.setBorder(BorderFactory.createTitledBorder("Sample Generation"));
      cf.addToolTipText(this, sampleGenPanel, "samplegen");
      centrePanel.add(sampleGenPanel);

      JPanel panel;

      //Frequency settings
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      sampleGenPanel.add(panel);
      panel.add(cf.createLabel(this, "frequencylabel"));
      // Index 0 means 22050 and index 1 means 44100. Both refresh and applyChanges depend on this
      // order.
      panel.add(mFrequencyBox = new JComboBox(new String[]
                                              {"22050hz", "44100hz"}));
      cf.addToolTipText(this, mFrequencyBox, "frequency");

      //Default .P File name
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      sampleGenPanel.add(panel);
      panel.add(cf.createLabel(this, "pfilenamelabel"));
      panel.add(mPFileNameField = cf.createTextField(this, "pfilename", 20));

      //Square wave checkbox
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      sampleGenPanel.add(panel);
      panel.add(mSquareCheckBox = cf.createCheckBox(this, "square"));

      //Default Directory Settings
      JPanel directoriesPanel = new JPanel(new GridLayout(0, 1));
      directoriesPanel.setBorder(
         BorderFactory.createTitledBorder("Directories"));
      centrePanel.add(directoriesPanel);

      //P file directory
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      directoriesPanel.add(panel);
      panel.add(cf.createLabel(this, "pdirectorylabel"), BorderLayout.WEST);
      panel.add(mPDirectoryField = cf.createTextField(this, "pdirectory", 30),
                BorderLayout.CENTER);
      panel.add(mPDirectoryBrowseButton = cf.createButton(this, "pdirectorybrowse", '#', true),
                BorderLayout.EAST);

      //TZX directory
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      directoriesPanel.add(panel);
      panel.add(cf.createLabel(this, "tzxdirectorylabel"), BorderLayout.WEST);
      panel.add(mTZXDirectoryField = cf.createTextField(this, "tzxdirectory", 30),
                BorderLayout.CENTER);
      panel.add(mTZXDirectoryBrowseButton = cf.createButton(this, "tzxdirectorybrowse", '#', true),
                BorderLayout.EAST);

      //Sample directory
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      directoriesPanel.add(panel);
      panel.add(cf.createLabel(this, "sampledirectorylabel"), BorderLayout.WEST);
      panel.add(mSampleDirectoryField = cf.createTextField(this, "sampledirectory", 30),
                BorderLayout.CENTER);
      panel.add(mSampleDirectoryBrowseButton = cf.createButton(this, "sampledirectorybrowse", '#', true),
                BorderLayout.EAST);

      //Save sample as zip checkbox
      directoriesPanel.add(mSaveSampleAsZipCheckBox = cf.createCheckBox(this, "saveaszip"));

      //Other options
      JPanel otherOptionsPanel = new JPanel(new GridLayout(0, 1));
      otherOptionsPanel.setBorder(
         BorderFactory.createTitledBorder("Other Options"));
      centrePanel.add(otherOptionsPanel);

      otherOptionsPanel.add(mAutoShowResultsCheckBox = cf.createCheckBox(this, "autoshowresults"));

      //Error limit options
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      otherOptionsPanel.add(panel);
      panel.add(cf.createLabel(this, "maximumerrorslabel"));
      panel.add(mMaximumErrorsField = cf.createTextField(this, "maximumerrors", 10));

      //Warning limit options
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      otherOptionsPanel.add(panel);
      panel.add(cf.createLabel(this, "maximumwarningslabel"));
      panel.add(mMaximumWarningsField = cf.createTextField(this, "maximumwarnings", 10));

      //Buttons
      JPanel buttonPanel = new JPanel(new FlowLayout());
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);
      buttonPanel.add(mOKButton = cf.createButton(this, "ok", 'O', true));
      buttonPanel.add(mApplyButton = cf.createButton(this, "apply", 'A', true));
      buttonPanel.add(mCancelButton = cf.createButton(this, "cancel", 'C', true));
      buttonPanel.add(mHelpButton = cf.createButton(this, "help", 'H', true));

      //Init file dialog
      mFileDialog = new JFileChooser();
      mFileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      mFileDialog.setApproveButtonText("Select Directory");

      //Refresh with null to load all
      refresh(null);
   }

   /**
    * Refresh data in dialog
    */
   public void refresh(String key)
   {
      float fValue;

      //Sample rate
      if(key == null || key.equals("TapeConverter.sampleRate"))
      {
         fValue = mPrefs.get("TapeConverter.sampleRate", 22050f);
         // The comparison is exact. Any stored rate other than 22050 selects the 44100 entry.
         if(fValue == 22050f)
            mFrequencyBox.setSelectedIndex(0);
         else
            mFrequencyBox.setSelectedIndex(1);
      }

      //P Program name
      if(key == null || key.equals("TapeConverter.pProgramName"))
         mPFileNameField.setText(mPrefs.get("TapeConverter.pProgramName", "P"));

      //Square wave
      if(key == null || key.equals("TapeConverter.squareWave"))
         mSquareCheckBox.setSelected(mPrefs.get("TapeConverter.squareWave", false));

      //Save sample as zip
      if(key == null || key.equals("TapeConverter.saveSampleAsZIP"))
         mSaveSampleAsZipCheckBox.setSelected(mPrefs.get("TapeConverter.saveSampleAsZIP", false));

      //Auto show results
      if(key == null || key.equals("TapeConverter.autoShowResults"))
         mAutoShowResultsCheckBox.setSelected(mPrefs.get("TapeConverter.autoShowResults", true));

      //Error limit
      if(key == null || key.equals("TapeConverter.maximumErrors"))
         mMaximumErrorsField.setText(mPrefs.get("TapeConverter.maximumErrors", "50"));

      //Warning limit
      if(key == null || key.equals("TapeConverter.maximumWarnings"))
         mMaximumWarningsField.setText(mPrefs.get("TapeConverter.maximumWarnings", "1000"));

      //Directories
      initDirectoryFields(key, mPDirectoryField, "TapeConverter.pFileDirectory");
      // Each directory field follows the same rule: a null key reloads it, otherwise only a
      // matching key does.
      initDirectoryFields(key, mTZXDirectoryField, "TapeConverter.tzxFileDirectory");
      initDirectoryFields(key, mSampleDirectoryField, "TapeConverter.sampleDirectory");

      //Pack in case something changes
      pack();
   }

   /**
    * Overridden to make sure if not yet positioned that
    * it gets positioned.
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

   /**
    * Method to apply any changes in the dialog to the
    * preferences.
    *
    * @param stayVisible Flag to determine whether to
    * stay visible.
    */
   private void applyChanges(boolean stayVisible)
   {
      //Set visibility
      setVisible(stayVisible);

      //Set preferences
      String pName = mPFileNameField.getText();
      // A name that cannot be written in the ZX81 character set is not stored, and the field goes
      // back to the stored name.
      if(ZX81Translate.checkTranslatableToZX81(pName))
         mPrefs.set("TapeConverter.pProgramName", pName);
      else
         mPFileNameField.setText(mPrefs.get("TapeConverter.pProgramName", ""));

      // Any index other than 0 stores 44100.
      float frequency = mFrequencyBox.getSelectedIndex() == 0 ? 22050 : 44100;
      mPrefs.set("TapeConverter.sampleRate", frequency);
      mPrefs.set("TapeConverter.squareWave", mSquareCheckBox.isSelected());
      mPrefs.set("TapeConverter.saveSampleAsZIP", mSaveSampleAsZipCheckBox.isSelected());
      mPrefs.set("TapeConverter.autoShowResults", mAutoShowResultsCheckBox.isSelected());
      // Text that is not an integer leaves the stored limit as it was and reloads the field. For
      // example, "abc" with nothing stored shows "50" again.
      applyNumberChange(mMaximumErrorsField, "TapeConverter.maximumErrors");
      applyNumberChange(mMaximumWarningsField, "TapeConverter.maximumWarnings");

      //Apply changes for all directories
      applyDirectoryChange(mPDirectoryField, "TapeConverter.pFileDirectory");
      applyDirectoryChange(mTZXDirectoryField, "TapeConverter.tzxFileDirectory");
      applyDirectoryChange(mSampleDirectoryField, "TapeConverter.sampleDirectory");
   }

   /**
    * Initialises directory fields from preferences
    */
   private void initDirectoryFields(String key, JTextField field, String directoryKey)
   {
      // A null key means a full reload.
      if(key == null || key.equals(directoryKey))
         field.setText(mPrefs.get(directoryKey, ""));
   }

   /**
    * Applies the number in the specified field. If it isn't a number, the field
    * is reset to the preference's value.
    */
   private void applyNumberChange(JTextField field, String key)
   {
      try
      {
         // parseInt accepts negative numbers and rejects blank text or text with surrounding
         // spaces. A rejected field is reset.
         mPrefs.set(key, Integer.parseInt(field.getText()));
      }
      catch(NumberFormatException exc)
      {
         // Reloads only this key's field from the preferences and repacks.
         refresh(key);
      }
   }

   /**
    * Applies change for the specified field. Checks that the directory exists before set the
    * preferences. If it doesn't then show message and reset to previous value. Blank entries
    * are always accepted.
    */
   private void applyDirectoryChange(JTextField field, String directoryKey)
   {
      String dir = field.getText();
      // Blank text is stored without a check, so the directory can be cleared. Any other text must
      // name an existing directory.
      if(dir.length() == 0 || new File(dir).isDirectory())
         mPrefs.set(directoryKey, dir);
      else
      {
         //Need to reset to previous value
         String previous = mPrefs.get(directoryKey, "");
         JOptionPane.showMessageDialog(
            this, "Selected directory: " + dir + " does not exist.\n"
                  + "Resetting to previous value: " + previous,
            "Directory does not exist", JOptionPane.ERROR_MESSAGE);
         // The field shows the stored value again, so the field and the preferences agree.
         field.setText(previous);
      }
   }

   /**
    * Method to display a dialog to select the directory. When the operation is approved,
    * the value is set on the field and preferences are updated with the specified key.
    */
   private void browseForDirectory(JTextField field, String title, String key)
   {
      //Start from the directory currently in the field, if valid
      File directory = new File(field.getText());
      // If the text is blank or is not a directory, the chooser opens where it last was.
      if(directory.isDirectory())
         mFileDialog.setCurrentDirectory(directory);

      //Initialise dialog
      mFileDialog.setDialogTitle(title);

      //Show dialog
      if(mFileDialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
         String path = mFileDialog.getSelectedFile().getAbsolutePath();
         field.setText(path);
         // This is stored at once, not on Apply. Cancel reloads from the preferences, so it keeps
         // this choice.
         mPrefs.set(key, path);
      }
   }

   /**
    * To detect when preferences have changed
    */
   public void preferenceUpdated(Object source, String preferenceName)
   {
      //Don't respond if we changed them
      if(source == this)
         return;

      //Refresh
      refresh(preferenceName);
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
            // Cancel throws away unsaved edits by reloading every field from the stored
            // preferences.
            if(source == mCancelButton)
            {
               //Refresh with null to load all
               refresh(null);

               //Hide dialog
               setVisible(false);
            }
            else if(source == mApplyButton)
            {
               applyChanges(true);
            }
            else if(source == mOKButton)
            {
               applyChanges(false);
            }
            else if(source == mHelpButton)
               mConverter.getConversionFrame().showHelp(this);
            else if(source == mPDirectoryBrowseButton)
               browseForDirectory(mPDirectoryField, "Select Default .P File Directory", "TapeConverter.pFileDirectory");
            else if(source == mTZXDirectoryBrowseButton)
               browseForDirectory(mTZXDirectoryField, "Select Default .TZX File Directory", "TapeConverter.tzxFileDirectory");
            else if(source == mSampleDirectoryBrowseButton)
               browseForDirectory(mSampleDirectoryField, "Select Default Sample Directory", "TapeConverter.sampleDirectory");
         }
      }
      catch(Throwable exc)
      {
         ConversionFrame frame = mConverter.getConversionFrame();
         frame.unexpectedError("Handling action", exc);
      }
   }
}
