/*
 * Builds and runs the main window of a tape conversion tool: its menus send each command through
 * actionPerformed to methods that load, save, close, play or export up to two samples held by a
 * TapeConverter, and then refresh the menus and dialogs to match. The converter calls
 * analysisComplete when an analysis finishes, which re-enables menu items and can open the results
 * dialog. Other dialogs use the create* and addToolTipText helpers, which take labels and tips
 * from a properties resource loaded in the constructor. Window positions and the last chosen
 * directories are kept in the converter's preferences. The constructor must be followed by
 * initialize before the frame is shown or moved, since mPrefs, the dialogs and the sample panel
 * are only set there.
 */
package nordezo.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.zx81.PreferenceAccessor;
import nordezo.zx81.TapeConverter;

import util.awt.MIEntry;

    /**
     * The main frame in which all the processing for tape file conversion
     * is done.
     */

public class ConversionFrame extends JFrame implements ActionListener,
               WindowListener, ComponentListener, AnalysisListener {

    /**
     * Null until initialize runs; every file, play and analysis action goes through it, with
     * sample numbers 0 and 1.
     */
    private TapeConverter mConverter;
    /**
     * One chooser shared by the open, save, .P and TZX actions, so each action resets the
     * selection mode and title before showing it.
     */
    private JFileChooser mFileDialog;
    private DualSamplePanel mDualSamplePanel;
    private AnalysisResultsDialog mAnalysisResultsDialog;
    private AnalysisSettingsDialog mAnalysisSettingsDialog;
    private PreferencesDialog mPreferencesDialog;
    private ListDialog mListDialog;
    private HelpDialog mHelpDialog;
    private PreferenceAccessor mPrefs;
    /**
     * Holds the properties loaded by loadComponentText; keys take the form "<parent
     * name>_<component name>", with "_tip" appended for tooltips. It stays empty if loading fails,
     * so every lookup then returns null.
     */
    private Map mComponentText;

    /**
     * Menu items that updateMenuItems enables or disables by whether sample 0 or sample 1 has a
     * file; they are taken from the menu bar by position in the constructor.
     */
    private JMenuItem mOpen2MenuItem;
    private JMenuItem mSave1MenuItem;
    private JMenuItem mSave1AsMenuItem;
    private JMenuItem mSave2MenuItem;
    private JMenuItem mSave2AsMenuItem;
    private JMenuItem mClose2MenuItem;
    private JMenuItem mSavePMenuItem;
    private JMenuItem mSaveTZXMenuItem;
    private JMenuItem mPlay1MenuItem;
    private JMenuItem mPlay2MenuItem;

    /**
     * Menu layout passed to MIEntry.constructMenus, one row per menu. The second string of each
     * entry is the command that actionPerformed matches. The false flag appears on exactly the ten
     * entries whose items updateMenuItems toggles. Both Help-menu items carry the command "Help",
     * so they do the same thing.
     */
    private static final MIEntry[][] MI = {
        {
            new MIEntry("File", "File", true, KeyEvent.VK_F),
            new MIEntry("Open", "Open1", true, KeyEvent.VK_O),
            new MIEntry("Save", "Save1", false, KeyEvent.VK_S),
            new MIEntry("Save as", "Save1As", false),
            new MIEntry("Open second", "Open2", false),
            new MIEntry("Save second", "Save2", false),
            new MIEntry("Save second as", "Save2As", false),
            new MIEntry("Close second", "Close2", false),
            new MIEntry(),
            new MIEntry("Save as .P files", "SaveP", false, KeyEvent.VK_S),
            new MIEntry("Save as .TZX file", "SaveTZX", false, KeyEvent.VK_T),
            new MIEntry(),
            new MIEntry("Preferences", "Prefs", true, KeyEvent.VK_P),
            new MIEntry(),
            new MIEntry("Quit", "Quit", true, KeyEvent.VK_Q)
        },
        {
            new MIEntry("Analysis", "Analysis", true, KeyEvent.VK_A),
            new MIEntry("Analysis Settings", "ASet", true, KeyEvent.VK_S),
            new MIEntry("Analysis Results", "ARes", true, KeyEvent.VK_R)
        },
        {
            new MIEntry("Play", "Play", true, KeyEvent.VK_P),
            new MIEntry("Play", "Play1", false, KeyEvent.VK_P),
            new MIEntry("Play second", "Play2", false)
        },
        {
            new MIEntry("Help", "Help", true, KeyEvent.VK_H),
            new MIEntry("Help", "Help", true, KeyEvent.VK_H),
            new MIEntry("About", "About", true, KeyEvent.VK_A)
        }
    };

    public static final String FRAME_TITLE = "ZX81 Tape Converter";
    public static final String FRAME_ICON_FILE = "/images/TapeConverterFrameIcon.gif";
    public static final String ZX81_ROM_FILE = "/images/zx81.rom";
    public static final String DIALOG_RESULTS_TITLE = "Analysis Results";
    public static final String DIALOG_SETTINGS_TITLE = "Analysis Settings";
    public static final String DIALOG_PREFERENCES_TITLE = "Preferences";
    public static final String DIALOG_LISTING_TITLE = "Program Listing";
    public static final String DIALOG_HELP_TITLE = "Help";

    /**
     * Creates an instance of the main dialog frame.
     * 
     */

    public ConversionFrame() {

        // Sets the title; the icon, menus and chooser follow, and the content pane stays empty
        // until initialize adds the sample panel.
        super(FRAME_TITLE);
        
        // The name is used as the preference key prefix for this frame's saved location and as the
        // parent name in component text keys, so changing it orphans saved positions and text
        // entries.
        setName("ConversionFrame");
        // Closing the window does nothing by itself; windowClosing calls quit, which asks for
        // confirmation, so a "No" answer leaves the frame open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        // The frame listens to its own moves so windowMoved can store its position. A move before
        // initialize would reach mPrefs while it is still null.
        addComponentListener(this);
        
        Image iconImage = (new ImageIcon(getClass().getResource(FRAME_ICON_FILE))).getImage();
        setIconImage(iconImage);

        JMenuBar menuBar = new JMenuBar();
        MIEntry.constructMenus(MI, menuBar, this);
        setJMenuBar(menuBar);
        
        // The indices count items within the File menu in the order of MI's first row after its
        // heading entry, so Save is 1 and "Save as .P files" is 8. Inserting or reordering entries
        // in MI means updating these numbers.
        mSave1MenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(1);
        mSave1AsMenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(2);
        mOpen2MenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(3);
        mSave2MenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(4);
        mSave2AsMenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(5);
        mClose2MenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(6);
        mSavePMenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(8);
        mSaveTZXMenuItem = (JMenuItem)menuBar.getMenu(0).getMenuComponent(9);
        
        // In the Play menu, Play1 sits at index 0 and Play2 at index 1, matching MI's third row
        // after the heading.
        mPlay1MenuItem = (JMenuItem)menuBar.getMenu(2).getMenuComponent(0);
        mPlay2MenuItem = (JMenuItem)menuBar.getMenu(2).getMenuComponent(1);

        mFileDialog = new JFileChooser();
        // Loads the text last, so the constructor's own lookups do not depend on it; only later
        // create* calls read mComponentText.
        loadComponentText();
        
    }
    
    /**
     * Initialises the underlying TapeConverter to be used with this frame.
     *
     * @param converter the TapeConverter.
     */

    public void initialize(TapeConverter converter) {

        // mPrefs is taken from the converter here, so locateWindow and windowMoved cannot run
        // before this method.
        mConverter = converter;
        mPrefs = mConverter.getPreferences(this);
        // The frame registers for both sample slots, so analysisComplete fires for either sample.
        mConverter.addAnalysisListener(0, this);
        mConverter.addAnalysisListener(1, this);
        
        mAnalysisResultsDialog = new AnalysisResultsDialog(converter);
        // Each dialog reports its moves to componentMoved, so its position is saved under its own
        // name just as the frame's is.
        mAnalysisResultsDialog.addComponentListener(this);
        mAnalysisSettingsDialog = new AnalysisSettingsDialog(converter);
        mAnalysisSettingsDialog.addComponentListener(this);
        mPreferencesDialog = new PreferencesDialog(converter);
        mPreferencesDialog.addComponentListener(this);
        mListDialog = new ListDialog(converter);
        mListDialog.addComponentListener(this);
        mHelpDialog = new HelpDialog(converter);
        mHelpDialog.addComponentListener(this);
        
        mDualSamplePanel = new DualSamplePanel(converter);
        getContentPane().add(mDualSamplePanel);
        
        // pack gives the frame its real size before locateWindow, which centres the frame by size
        // or uses it as the reference for dialog placement.
        pack();
        locateWindow(this);
        
    }

    /**
     * Load the component text properties.
     *
     */

    private void loadComponentText() {

        // The map is created before reading, so a failed load still leaves an empty, usable map.
        mComponentText = new Properties();
        
        try {
            InputStream is = getClass().getResourceAsStream("/help/componenttext.data");
            // getResourceAsStream returns null for a missing resource. Turning that into an
            // IOException sends it to the same error report as a read failure.
            if (is == null) throw new IOException("Failed to locate "+
                "resource /help/componenttext.data");
            try {
                ((Properties)mComponentText).load(is);
            }
            finally {
                // Closing in finally releases the stream even when load throws.
                is.close();
            }
        }
        catch (IOException exc) {
            // Shows the message with the full stack trace; construction then continues, and labels
            // and tips fall back to null or none.
            unexpectedError("Loading component text", exc);
        }
        
    }

    /**
     * Add tooltip text to the component.
     *
     * @param parent the parent dialog.
     * @param component  the JComponent.
     * @param componentName  the JComponent name.
     */

    public void addToolTipText(Component parent, JComponent component,
                                                 String componentName) {
        
        String parentName = parent.getName();
        String compName = parentName + "_" + componentName;
        // Looks up "<parent name>_<component name>_tip". For a parent named "ConversionFrame" and
        // component "Open", the key is "ConversionFrame_Open_tip". A missing or empty entry leaves
        // any existing tooltip unchanged.
        String text = (String)mComponentText.get(compName + "_tip");
        if ((text != null) && (text.length() > 0))
            component.setToolTipText(text);
        
    }

    /**
     * Creates a button.
     *
     * @param parent the parent frame.
     * @param componentName  the name for the button.
     * @param mnemonic the mnemonic, or '#' for none.
     * @param parentIsActionListener if true, add the parent frame as
     * an ActionListener.
     * @return the button.
     */

    public JButton createButton(Component parent, String componentName,
                   char mnemonic, boolean parentIsActionListener) {
        
        String parentName = parent.getName();
        String compName = parentName + "_" + componentName;
        // A missing key gives null, and the button is then created without text.
        String buttonText = (String)mComponentText.get(compName);
        JButton result = new JButton(buttonText);
        // The component name is set to the full key, and showHelp(Component) builds its help id
        // from it.
        result.setName(compName);
        String tipText = (String)mComponentText.get(compName + "_tip");
        if ((tipText != null) && (tipText.length() > 0))
            result.setToolTipText(tipText);
        // '#' is the sentinel for "no mnemonic"; any other char is passed to setMnemonic.
        if (mnemonic != '#') result.setMnemonic(mnemonic);
        // The parent is cast to ActionListener, so passing true with a parent that does not
        // implement it throws ClassCastException.
        if (parentIsActionListener) result.addActionListener((ActionListener)parent);
        return result;
        
    }

    /**
     * Creates a check box.
     *
     * @param parent the parent frame.
     * @param componentName  the name for the check box.
     * @return the check box.
     */

    public JCheckBox createCheckBox(Component parent, String componentName) {
        
        String parentName = parent.getName();
        String compName = parentName + "_" + componentName;
        String checkBoxText = (String)mComponentText.get(compName);
        // Without a text entry, the box is created without a label rather than with null text.
        JCheckBox result = (checkBoxText==null)?(new JCheckBox()):(new JCheckBox(checkBoxText));
        result.setName(compName);
        String tipText = (String)mComponentText.get(compName + "_tip");
        if ((tipText != null) && (tipText.length() > 0))
            result.setToolTipText(tipText);
        return result;
        
    }

    /**
     * Creates a text field.
     *
     * @param parent the parent frame.
     * @param componentName  the name for the text field.
     * @param width if not -1, the number of columns.
     * @return the text field.
     */

    public JTextField createTextField(Component parent, String componentName, int width) {
        
        String parentName = parent.getName();
        String compName = parentName + "_" + componentName;
        // -1 means no column count, so the field takes its default width; any other value is used
        // as the number of columns.
        JTextField result = (width==-1)?(new JTextField()):(new JTextField(width));
        result.setName(compName);
        String tipText = (String)mComponentText.get(compName + "_tip");
        if ((tipText != null) && (tipText.length() > 0))
            result.setToolTipText(tipText);
        return result;
        
    }

    /**
     * Creates a label.
     *
     * @param parent the parent frame.
     * @param componentName  the name for the label.
     * @return the label. 
     */

    public JLabel createLabel(Component parent, String componentName) {
        
        String parentName = parent.getName();
        String compName = parentName + "_" + componentName;
        String labelText = (String)mComponentText.get(compName);
        // A missing key gives null text, so the label shows nothing but still gets its name and
        // tip.
        JLabel result = new JLabel(labelText);
        result.setName(compName);
        String tipText = (String)mComponentText.get(compName + "_tip");
        if ((tipText != null) && (tipText.length() > 0))
            result.setToolTipText(tipText);
        return result;
        
    }

    /**
     * Locates a window.
     *
     * @param window the window.
     */

    public void locateWindow(Window window) {

        // Get the saved location to put the window in
        String savedLocation = mPrefs.get(window.getName() + ".Location", "");
        // Stays false when there is no saved value or the saved point is too near the screen's
        // right or bottom edge; the window is then centred instead.
        boolean positioned = false;
        if (savedLocation.length() > 0) {
        
            // The value has the form "x,y" written by windowMoved. A value without a comma makes
            // the second nextToken throw NoSuchElementException, and non-numeric parts throw
            // NumberFormatException; neither is caught here.
            StringTokenizer tok = new StringTokenizer(savedLocation, ",");
            int x = Integer.parseInt(tok.nextToken());
            int y = Integer.parseInt(tok.nextToken());
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            // Only the top-left corner is checked, and it must be more than 20 pixels inside the
            // right and bottom edges. On a 1920x1080 screen, "1910,50" fails because 1910 is not
            // below 1900, while negative coordinates pass.
            if ((x < dim.getWidth()-20.0) && (y < dim.getHeight()-20.0)) {
                window.setLocation(x, y);
                positioned = true;
            }
            
        }
        if (!positioned) {
            // Other windows are centred over the frame's current position. With the frame at
            // (100,100) sized 600x400 and a 200x100 dialog, x = 100 + (600-200)/2 = 300 and y =
            // 100 + (400-100)/2 = 250. The frame should be positioned and packed before its
            // dialogs are located.
            if (window != this) {
                Point location = getLocation();
                location.x += (getWidth() - window.getWidth())/2;
                location.y += (getHeight() - window.getHeight())/2;
                window.setLocation(location);
            }
            else setLocationRelativeTo(null);
        }

    }

    /**
     * Called when the window (dialog) has moved. This stores the new position
     * so that it is restored next time the window is opened.
     *
     * @param window the window that has moved.
     */

    public void windowMoved(Window window) {

        Point location = window.getLocation();
        // The position is stored as "x,y" under "<window name>.Location", the key and format
        // locateWindow reads back.
        mPrefs.set(window.getName() + ".Location", location.x + "," + location.y);
        
    }

    /**
     * Called when analysis has completed.
     * <P>
     * Implements AnalysisListener.
     * @param evt the AnalysisEvent.
     */

    public void analysisComplete(AnalysisEvent evt) {

        // Refreshing first makes the items for the newly analysed sample usable before the results
        // dialog opens.
        updateMenuItems();
        // The preference defaults to true, so the results appear unless the user has turned this
        // off.
        if (mPrefs.get("TapeConverter.autoShowResults", true)) mAnalysisResultsDialog.setVisible(true);
        
    }

    /**
     * Updates the menu items.
     *
     */

    private void updateMenuItems() {

        // Sample 0 gates its own save items, the exports, Play and also "Open second", so a second
        // sample can only be opened once a first one exists.
        mSave1MenuItem.setEnabled(mConverter.getSampleFile(0)!=null);
        mSave1AsMenuItem.setEnabled(mConverter.getSampleFile(0)!=null);
        mOpen2MenuItem.setEnabled(mConverter.getSampleFile(0)!=null);
        // Sample 1 gates only the second-sample save, close and play items.
        mSave2MenuItem.setEnabled(mConverter.getSampleFile(1)!=null);
        mSave2AsMenuItem.setEnabled(mConverter.getSampleFile(1)!=null);
        mClose2MenuItem.setEnabled(mConverter.getSampleFile(1)!=null);
        mSavePMenuItem.setEnabled(mConverter.getSampleFile(0)!=null);
        mSaveTZXMenuItem.setEnabled(mConverter.getSampleFile(0)!=null);
        mPlay1MenuItem.setEnabled(mConverter.getSampleFile(0)!=null);
        mPlay2MenuItem.setEnabled(mConverter.getSampleFile(1)!=null);
        
    }

    /**
     * Loads a sample from file.
     *
     * @param sampleNum the sample to load. 0 or >= 1.
     */

    private void loadSample(int sampleNum) {
        
        mFileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        mFileDialog.setDialogTitle("Load a Sample from a File");
        // The last used sample directory is applied only if it still exists, so a deleted folder
        // leaves the chooser where it was.
        File sampleDirectory = mPrefs.get("TapeConverter.sampleDirectory",
                new File(""));
        if (sampleDirectory.exists()) mFileDialog.setCurrentDirectory(sampleDirectory);
        int result = mFileDialog.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
        
            File f = mFileDialog.getSelectedFile();
            // The chooser can return a typed name that does not exist; such names are rejected
            // with a message rather than passed to the converter.
            if (f.exists() && !f.isDirectory()) {
                File d = mFileDialog.getCurrentDirectory();
                // The directory preference is written only when it changed, and it is written
                // before loading, so it is kept even if loading fails.
                if (!d.equals(sampleDirectory)) {
                    mPrefs.set("TapeConverter.sampleDirectory", d.getAbsolutePath());
                }
                try {
                    // Loading into slot 0 replaces the first sample; a failure shows both the
                    // trace and a summary through errorLoadingFile.
                    mConverter.loadSample(f, sampleNum);
                }
                catch (IOException exc) {
                    errorLoadingFile(f, exc);
                }
                catch (UnsupportedAudioFileException exc) {
                    errorLoadingFile(f, exc);
                }
            }
            else {
                JOptionPane.showMessageDialog(this, "Selected file: " + f + " does not exist",
                    "Unexpected error", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    /**
     * Error loading file.
     *
     * @param f loading this file.
     * @param exc the exception.
     */

    public void errorLoadingFile(File f, Throwable exc) {

        // Two dialogs appear in turn: first the full stack trace, then a short message naming the
        // file.
        unexpectedError("Loading file", exc);
        JOptionPane.showMessageDialog(this, "Error loading: " + f + "\nMessage: " + exc,
                       "Error Loading File", JOptionPane.ERROR_MESSAGE);
        
    }

    /**
     * Error saving file.
     *
     * @param f saving this file.
     * @param exc the exception.
     */

    public void errorSavingFile(File f, Throwable exc) {
        
        // Unlike errorLoadingFile, this shows no stack trace, only the file and the exception
        // text.
        JOptionPane.showMessageDialog(this, "Error saving: " + f + "\nMessage: " + exc,
                       "Error Saving File", JOptionPane.ERROR_MESSAGE);
        
    }

    /**
     * Saves the sample to a file.
     *
     * @param sampleNum the sample number to save.
     * @param chooseFile if true, choose the file. If false, save over the
     * sample's existing file (if it exists).
     */

    public void saveSample(int sampleNum, boolean chooseFile) {

        // Stays null when the user cancels, picks a directory, or when saving in place and the
        // sample has no file; nothing is written then.
        File saveFile = null;
        if (chooseFile) {
        
            mFileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            mFileDialog.setDialogTitle("Save the Sample to a File");
            File sampleFile = mConverter.getSampleFile(sampleNum);
            File sampleDirectory = mPrefs.get("TapeConverter.sampleDirectory",
                    new File(""));
            // An existing sample file is preselected so "Save as" starts on it; otherwise the
            // chooser opens in the remembered directory.
            if (sampleFile != null) mFileDialog.setSelectedFile(sampleFile.getAbsoluteFile());
            else if (sampleDirectory.exists()) mFileDialog.setCurrentDirectory(sampleDirectory);

            int result = mFileDialog.showSaveDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {

                File f = mFileDialog.getSelectedFile();
                if (!f.isDirectory()) {
                    
                    // With the ZIP preference on, ".zip" is appended unless the name already ends
                    // with it in any case. "tape.wav" becomes "tape.wav.zip", while "TAPE.ZIP" is
                    // left unchanged.
                    if (mPrefs.get("TapeConverter.saveSampleAsZIP", false) &&
                            !f.getName().toLowerCase().endsWith(".zip")) {
                        f = new File(f.getAbsolutePath() + ".zip");
                    }
                    // The existence check runs after the suffix is added, so it checks the name
                    // that will really be written.
                    if (f.exists()) {
                        int confirmResult = JOptionPane.showConfirmDialog(this,
                                "OK to overwrite existing file: " + f + " ?");
                        // Any answer other than Yes, including No, Cancel or closing the dialog,
                        // returns at once. This also skips the refreshParameters call at the end.
                        if (confirmResult != JOptionPane.YES_OPTION) return;
                    }
                    
                    File d = mFileDialog.getCurrentDirectory();
                    // The directory is remembered only after the overwrite check passes.
                    if (!d.equals(sampleDirectory)) {
                        mPrefs.set("TapeConverter.sampleDirectory", d.getAbsolutePath());
                    }
                    saveFile = f;
                }
                else {
                    JOptionPane.showMessageDialog(this, "Selected file: " + f + " is a directory",
                        "Unexpected error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        else saveFile = mConverter.getSampleFile(sampleNum);

        if (saveFile != null) {
            try {
                mConverter.saveSample(saveFile, sampleNum);
            }
            catch (IOException exc) {
                JOptionPane.showMessageDialog(this, "Error saving: " + saveFile + "\nMessage: " + exc,
                       "Error Saving Sample File", JOptionPane.ERROR_MESSAGE);
            }
        }

        // Refresh the analysis parameters shown in the settings dialog
        mAnalysisSettingsDialog.refreshParameters(sampleNum);

    }

    /**
     * Close the sample.
     *
     * @param sampleNum the sample to close.
     */

    public void closeSample(int sampleNum) {

        // The converter drops the sample first, so the menu and dialog refreshes that follow see
        // the slot as empty.
        mConverter.closeSample(sampleNum);
        updateMenuItems();
        mAnalysisResultsDialog.refresh(sampleNum);
        mAnalysisSettingsDialog.refresh();
        mDualSamplePanel.refresh();
        
    }

    /**
     * Play the sample through the speaker and/or headphones.
     *
     * @param sampleNum either 0 or >=1 for the first or second sample.
     */

    private void playSample(int sampleNum) {

        try {

            // Playback starts from the position the sample panel currently shows for this sample.
            int index = mDualSamplePanel.getIndex(sampleNum);
            mConverter.getSample(sampleNum).play(index, true);
            // The message dialog is modal, so this line blocks until the user presses OK, and only
            // then is playback stopped.
            JOptionPane.showMessageDialog(this, "Playing sample... Hit OK to stop or when finished.", "Playing Sample", JOptionPane.INFORMATION_MESSAGE);
            mConverter.getSample(sampleNum).stopPlaying();
            
        }
        catch (LineUnavailableException exc) {
            // Only an unavailable audio line is handled here; other failures propagate to
            // actionPerformed's catch-all.
            JOptionPane.showMessageDialog(this, "Error playing sample: " + exc, "Error Playing Sample",
                        JOptionPane.ERROR_MESSAGE);
        }
        
    }
    
    /**
     * Shows the listing dialog for a File.
     *
     * @param content the file content.
     */

    public void showListDialog(byte[] content) {

        mListDialog.setFileContent(content);
        mListDialog.setVisible(true);
        
    }

    /**
     * Quit.
     *
     */

    private void quit() {

        // YES_NO_OPTION gives only Yes or No; closing the dialog returns neither, so it also
        // cancels the quit.
        int result = JOptionPane.showConfirmDialog(this, "Are you sure " +
              "you want to quit?", "Confirm Quit", JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            try {
                // Any failure while saving preferences is shown, and the program exits regardless,
                // so a preference error never blocks quitting.
                mPrefs.save(true);
            }
            catch (Throwable exc) {
                unexpectedError("Saving Preferences", exc);
            }
            System.exit(0);
        }
        
    }

    /**
     * Function not implemented.
     *
     * @param function the function that is not implemented.
     */

    public void notImplemented(String function) {

        JOptionPane.showMessageDialog(this, "Function " + function, "Function not implemented",
                      JOptionPane.ERROR_MESSAGE);
        
    }

    /**
     * Unexpected error.
     *
     * @param message the error message.
     */

    public void unexpectedError(String message) {

        JOptionPane.showMessageDialog(this, message, "Unexpected error",
                                                        JOptionPane.ERROR_MESSAGE);
        
    }

    /**
     * Unexpected error.
     *
     * @param message the error message.
     * @param exc an exception that we got.
     */

    public void unexpectedError(String message, Throwable exc) {

        // The message is built as the text, a blank line, the exception's toString, then one stack
        // frame per line, so a deep trace makes a tall dialog.
        StringBuffer errorMessage = new StringBuffer();
        errorMessage.append(message).append('\n').append('\n');
        errorMessage.append(exc.toString()).append('\n');
        StackTraceElement[] e = exc.getStackTrace();
        for (int i = 0; i < e.length; i++) {
            errorMessage.append(e[i].toString()).append('\n');
        }
        JOptionPane.showMessageDialog(this, errorMessage.toString(), "Unexpected error",
                                                        JOptionPane.ERROR_MESSAGE);
        
    }

    /**
     * Saves the file as .P files.
     *
     */

    private void savePFiles() {
        
        // Switching the shared chooser to directories only; loadSample, saveSample and saveTZXFile
        // switch it back to files only.
        mFileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        mFileDialog.setDialogTitle("Save as .P Files - Select Directory");
        File pFileDirectory = mPrefs.get("TapeConverter.pFileDirectory",
                new File(""));
        if (pFileDirectory.exists()) mFileDialog.setCurrentDirectory(pFileDirectory);
        int result = mFileDialog.showSaveDialog(this);
        
        // Keep asking until an existing directory is chosen or the dialog is cancelled
        
        File d = null;
        // The loop repeats while no valid directory has been accepted and the last dialog was
        // approved. A missing path or a non-directory clears d and asks again, and cancelling ends
        // the loop with d null.
        while ((d == null) && (result == JFileChooser.APPROVE_OPTION)) {
        
            d = mFileDialog.getSelectedFile();
            if (!d.exists() || !d.isDirectory()) {
                JOptionPane.showMessageDialog(this, "Please choose a directory " +
                   "in which the .P files will be saved", "Directory selection error",
                   JOptionPane.ERROR_MESSAGE);
                d = null;
                result = mFileDialog.showSaveDialog(this);
            }
            
        }

        // Reaching here with approval guarantees d is an existing directory, since the loop only
        // exits with approval once d is set.
        if (result == JFileChooser.APPROVE_OPTION) {
            if (!d.equals(pFileDirectory)) mPrefs.set("TapeConverter.pFileDirectory",
                    d.getAbsolutePath());
            try {
                // The .P files are always written from sample 0. The count picks the wording: 1
                // gives "Saved 1 .P file", and 3 or 0 give "Saved 3 .P files" or "Saved 0 .P
                // files".
                int files = mConverter.writePFiles(0, d);
                String message = (files==1)?"Saved 1 .P file" :
                           ("Saved " + files + " .P files");
                JOptionPane.showMessageDialog(this, message, "Saved .P Files",
                                                        JOptionPane.INFORMATION_MESSAGE);
            }
            catch (IOException exc) {
                errorSavingFile(d, exc);
            }
        }

    }

    /**
     * Save a TZX file.
     *
     */

    private void saveTZXFile() {

        mFileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        mFileDialog.setDialogTitle("Save as a TZX File");
        File tzxFileDirectory = mPrefs.get("TapeConverter.tzxFileDirectory",
                new File(""));
        if (tzxFileDirectory.exists())
            mFileDialog.setCurrentDirectory(tzxFileDirectory);
        
        int result = mFileDialog.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {

            File f = mFileDialog.getSelectedFile();
            if (!f.isDirectory()) {

                // The directory is remembered from the chosen file's parent before the overwrite
                // question, so it is stored even if the user then declines.
                if (!f.getParentFile().equals(tzxFileDirectory)) {
                    mPrefs.set("TapeConverter.tzxFileDirectory",
                        f.getParentFile().getAbsolutePath());
                }
                if (f.exists()) {
                    int confirmResult = JOptionPane.showConfirmDialog(this,
                           "OK to overwrite existing file: " + f + " ?");
                    if (confirmResult != JOptionPane.YES_OPTION) return;
                }

                try {
                    // Like the .P export, the TZX file is written from sample 0 only.
                    mConverter.writeTZXFile(0, f);
                    JOptionPane.showMessageDialog(this, "Saved to " + f, "Saved .P Files",
                                                        JOptionPane.INFORMATION_MESSAGE);
                }
                catch (IOException exc) {
                    errorSavingFile(f, exc);
                }

            }
        }
                
    }

    /**
     * Sets the start index for the specified sample. 
     *
     * @param sampleNumber the sample number.
     * @param index the index.
     */

    public void setStartIndex(int sampleNumber, int index) {

        // The panel is placed 40 samples before the requested index, clamped at 0: an index of 100
        // gives 60, and an index of 25 gives 0.
        mDualSamplePanel.setIndex(sampleNumber, Math.max(0, index-40));
        
    }

    /**
     * Shows the help page with the given id.
     *
     * @param helpId the help page id.
     */

    public void showHelp(String helpId) {
        
        // The page is chosen before the dialog is shown, so it opens on the requested page.
        mHelpDialog.showHelp(helpId);
        mHelpDialog.setVisible(true);
        
    }

    /**
     * Show the about box.
     *
     */

    public void about() {

        // If the properties lack "About_text", get returns null and the dialog shows no body text.
        JOptionPane.showMessageDialog(this, mComponentText.get("About_text"),
            "About ZX81 Tape Converter", JOptionPane.INFORMATION_MESSAGE,
             new ImageIcon(getIconImage()));
        
    }

    /**
     * Shows the help page for the specified component.
     *
     * @param component the component for which we want to see help.
     */

    public void showHelp(Component component) {

        // Dialogs map to "window_<name>" and other components to "comp_<name>". A button made by
        // createButton with this frame as parent and name "Open" is named "ConversionFrame_Open",
        // giving "comp_ConversionFrame_Open".
        if (component instanceof JDialog) {
            mHelpDialog.showHelp("window_" + component.getName());
        }
        else {
            mHelpDialog.showHelp("comp_" + component.getName());
        }
        mHelpDialog.setVisible(true);
        
    }

    /**
     * Action performed on the component.
     * <P>
     * Implements ActionListener.
     * @param evt the ActionEvent.
     */

    public synchronized void actionPerformed(ActionEvent evt) {

        try {
        
            // Only menu items are dispatched; events from other sources fall through and are
            // ignored.
            Object source = evt.getSource();
            if (source instanceof JMenuItem) {
            
                // Commands are matched as exact strings against the second field of MI's entries.
                // Unmatched commands, such as the menu headings, do nothing.
                String command = ((JMenuItem)source).getActionCommand();
                if (command.equals("Open1")) {
                    loadSample(0);
                }
                else if (command.equals("Save1")) {
                    saveSample(0, false);
                }
                else if (command.equals("Save1As")) {
                    saveSample(0, true);
                }
                else if (command.equals("Open2")) {
                    loadSample(1);
                }
                else if (command.equals("Save2")) {
                    saveSample(1, false);
                }
                else if (command.equals("Save2As")) {
                    saveSample(1, true);
                }
                else if (command.equals("Close2")) {
                    closeSample(1);
                }
                else if (command.equals("ARes")) {
                    mAnalysisResultsDialog.setVisible(true);
                }
                else if (command.equals("ASet")) {
                    mAnalysisSettingsDialog.setVisible(true);
                }
                else if (command.equals("Quit")) {
                    quit();
                }
                else if (command.equals("SaveP")) {
                    savePFiles();
                }
                else if (command.equals("SaveTZX")) {
                    saveTZXFile();
                }
                else if (command.equals("Play1")) {
                    playSample(0);
                }
                else if (command.equals("Play2")) {
                    playSample(1);
                }
                else if (command.equals("Prefs")) {
                    mPreferencesDialog.setVisible(true);
                }
                else if (command.equals("About")) {
                    about();
                }
                else if (command.equals("Help")) {
                    mHelpDialog.setVisible(true);
                }

            }

        }
        catch (Throwable exc) {
            // Any exception or error from a handler is shown with its trace here instead of
            // propagating out of the event thread.
            unexpectedError("Handling action", exc);
        }

    }

    /**
     * Handle window closing.
     * <P>
     * Implements WindowListener.
     * @param evt the WindowEvent.
     */

    public synchronized void windowClosing(WindowEvent evt) {
        // Every close request goes through the quit confirmation, because the default close
        // operation is turned off.
        quit();
    }
    
    /**
     * Other window events need no handling.
     */
    public void windowActivated(WindowEvent evt) {}
    public void windowClosed(WindowEvent evt) {}
    public void windowDeactivated(WindowEvent evt) {}
    public void windowDeiconified(WindowEvent evt) {}
    public void windowIconified(WindowEvent evt) {}
    public void windowOpened(WindowEvent evt) {}

    /**
     * Handle component moved event to save new position of a window.
     * <P>
     * Implements ComponentListener.
     * @param evt the ComponentEvent.
     */

    public void componentMoved(ComponentEvent evt) {

        // Moves of the frame and of each dialog registered in initialize are saved; other sources
        // are ignored.
        if (evt.getSource() instanceof Window) {
            windowMoved((Window)evt.getSource());
        }
        
    }
    
    /**
     * Only position is persisted; size, show and hide events are not recorded.
     */
    public void componentResized(ComponentEvent evt) {}
    public void componentShown(ComponentEvent evt) {}
    public void componentHidden(ComponentEvent evt) {}

}
