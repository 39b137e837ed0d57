/*
 * Drives one TapeConverter window through WindowDriver from start to quit. The tests run in name
 * order and share static state, so each test starts from the window, samples and dialogs the
 * earlier ones left; running one alone or out of order can fail. start() builds the fixtures: a
 * WAV with two programs, the HELLO .P file, and a WAV where one 1 bit is blanked. It also points
 * stub.sound.file at a file before the window opens. Helpers find components by class, name and
 * order, and read the cursor from a panel label. Component work runs on the event thread through
 * onEventThread, and modal dialogs are answered with answer.
 */
package nordezo.zx81;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import nordezo.MultiSampleAnalyzer;
import nordezo.Sample;
import nordezo.TestFiles;
import nordezo.gui.AnalysisResultsDialog;
import nordezo.gui.AnalysisSettingsDialog;
import nordezo.gui.DualSamplePanel;
import nordezo.gui.HelpDialog;
import nordezo.gui.ListCanvas;
import nordezo.gui.ListDialog;
import nordezo.gui.PreferencesDialog;
import nordezo.gui.SampleCanvas;
import nordezo.impl.zx81.ZX81SampleAnalyzer;
import nordezo.impl.zx81.ZX81SampleGenerator;

/**
 * The window's tasks, one test each, in order, on one window started as its users start it
 * (under Xvfb here).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TapeConverterTest
{
   @ClassRule
   public static TemporaryFolder sFolder = new TemporaryFolder();

   /**
    * Created once in start() and used by every test, since all of them act on the same window.
    */
   private static WindowDriver sDriver;
   private static TapeConverter sConverter;
   private static PreferenceAccessor sPrefs;
   private static final byte [] HELLO = TestFiles.pFile("HELLO");
   private static final byte [] WORLD = TestFiles.pFile("WORLD");
   private static File sTwo, sDamaged, sPFile;
   /**
    * test05 uses this index to place the cursor on the blanked bit.
    */
   private static int sDamagedBitStart;

   @BeforeClass
   public static void start() throws Exception
   {
      ZX81SampleGenerator two = new ZX81SampleGenerator(new byte [][] {HELLO, WORLD},
            new byte [][] {TestFiles.zxBytes("HELLO"), TestFiles.zxBytes("WORLD")}, new int [] {3000, 500});
      // The two programs are written at 22050 samples per second, not inverted, with gaps of 3000
      // and 500.
      sTwo = writeSample(new Sample(two.convertToSample(22050, false), 22050), "two.wav");
      sPFile = TestFiles.writeFile(sFolder.newFile("hello.p"), HELLO);

      // a 1 bit blanked in its middle
      byte [] data = new ZX81SampleGenerator(new nordezo.zx81.PFile(HELLO, null), "HELLO").convertToSample(22050, false);
      Sample damaged = new Sample(data, 22050);
      MultiSampleAnalyzer analyzer = TestFiles.analyze(damaged);
      int bit = 8 * 60;
      // The search starts 60 bytes (480 bits) in and takes the first bit that reads 1 two samples
      // past its start.
      while (analyzer.getBitValue(analyzer.getBitStartIndex(bit) + 2) != 1)
         bit++;
      sDamagedBitStart = analyzer.getBitStartIndex(bit);
      int end = analyzer.getBitEndIndex(bit);
      // A 20-sample margin is left at each end of the bit, and everything between them is zeroed.
      for (int i = sDamagedBitStart + 20; i < end - 20; i++)
         damaged.setSampleValue(i, (byte)0);
      sDamaged = writeSample(damaged, "damaged.wav");

      // Set before the window exists, so every play in these tests writes to played.raw.
      System.setProperty("stub.sound.file", new File(sFolder.getRoot(), "played.raw").getPath());
      sDriver = new WindowDriver(sFolder.newFolder("home"));
      sConverter = sDriver.converter();
      sPrefs = sConverter.getPreferences(new Object());
   }

   /**
    * Writes through the Sample's own write, so the file can be opened as a sample like any WAV.
    */
   private static File writeSample(Sample sample, String name) throws Exception
   {
      File file = new File(sFolder.getRoot(), name);
      java.io.OutputStream out = new java.io.FileOutputStream(file);
      sample.write(out);
      out.close();
      return file;
   }

   /**
    * Used for both opening and saving: the menu command shows a file chooser, and the driver
    * chooses the file.
    */
   private static void open(String command, File file) throws Exception
   {
      sDriver.menu(command);
      sDriver.choose(file);
   }

   private static SampleCanvas canvas(int sampleNumber)
   {
      // Canvases are taken in the order found under the frame, and the tests use that order as the
      // sample number.
      return (SampleCanvas)WindowDriver.findAll(sDriver.frame(), SampleCanvas.class, new ArrayList()).get(sampleNumber);
   }

   /** The cursor index shown by a sample panel's index label. */
   private static int cursor(int sampleNumber)
   {
      // The index label starts with "S:" and ends with "C:" followed by the cursor index, which is
      // parsed from there.
      List labels = WindowDriver.findAll(canvas(sampleNumber).getParent(), JLabel.class, new ArrayList());
      for (int i = 0; i < labels.size(); i++)
      {
         String text = ((JLabel)labels.get(i)).getText();
         if (text != null && text.startsWith("S:"))
            return Integer.parseInt(text.substring(text.indexOf("C:") + 2));
      }
      // -2 is returned when no such label exists, so any assertion against a real index fails.
      return -2;
   }

   /** The text field of the given name, counting from 0. */
   private static JTextField field(Container container, String name, int number)
   {
      // number picks among fields with the same name, such as one per sample panel.
      return (JTextField)WindowDriver.find(container, JTextField.class, name, number);
   }

   private static JButton button(Container container, String name)
   {
      return (JButton)WindowDriver.find(container, JButton.class, name);
   }

   private static JDialog dialog(Class type)
   {
      // Dialogs are owned windows of the frame; the first of the given class is returned, or null
      // when none is open.
      java.awt.Window [] windows = sDriver.frame().getOwnedWindows();
      for (int i = 0; i < windows.length; i++)
         if (type.isInstance(windows[i]))
            return (JDialog)windows[i];
      return null;
   }

   private static void assertPage(JEditorPane page, String name) throws Exception
   {
      // The page may load after the selection, so this polls up to 100 times at 50 ms, about 5
      // seconds, before the final check.
      for (int i = 0; i < 100 && !page.getPage().getPath().endsWith("/help/" + name); i++)
         Thread.sleep(50);
      // Only the part from the last "/help/" on is compared, so the location of the help files
      // does not matter.
      assertEquals("/help/" + name, page.getPage().getPath().substring(page.getPage().getPath().lastIndexOf("/help/")));
   }

   private static byte [] programBytes(int sampleNumber, int file)
   {
      return sConverter.getSampleAnalyzer(sampleNumber).getSampleAnalyzer(file).getBytes();
   }

   @Test
   public void test01StartShowsTheMenusAndAnEmptyPanel() throws Exception
   {
      assertTrue(sDriver.frame().isVisible());
      // Four menus, the second titled Analysis.
      assertEquals(4, sDriver.frame().getJMenuBar().getMenuCount());
      assertEquals("Analysis", sDriver.frame().getJMenuBar().getMenu(1).getText());
      assertTrue(!sDriver.menuItem("Save1").isEnabled());
      // One empty sample slot exists before anything is opened.
      assertEquals(1, sConverter.numSamples());
      assertEquals(null, sConverter.getSample(0));
   }

   @Test
   public void test02OpenFindsEveryFileOfAWavAndOfAPFile() throws Exception
   {
      open("Open1", sTwo);
      assertEquals(2, sConverter.getSampleAnalyzer(0).numAnalyzers());
      assertArrayEquals(WORLD, programBytes(0, 1));
      assertTrue(dialog(AnalysisResultsDialog.class).isVisible());
      assertTrue(sDriver.menuItem("Save1").isEnabled());

      // The .P file is turned into sound at 44100 under the program name HI, and saved beside it
      // as hello.wav.
      sPrefs.set("TapeConverter.pProgramName", "HI");
      sPrefs.set("TapeConverter.sampleRate", 44100f);
      open("Open1", sPFile);
      assertEquals(new File(sFolder.getRoot(), "hello.wav"), sConverter.getSampleFile(0));
      assertEquals(44100, sConverter.getSample(0).getSamplesPerSecond());
      assertEquals("HI", ((ZX81SampleAnalyzer)sConverter.getSampleAnalyzer(0).getSampleAnalyzer(0)).getProgramName());
      assertArrayEquals(HELLO, programBytes(0, 0));
   }

   @Test
   public void test03ResultsShowMessagesListingsAndStarts() throws Exception
   {
      final AnalysisResultsDialog results = (AnalysisResultsDialog)dialog(AnalysisResultsDialog.class);
      // The list shows the current sample's program, HELLO, whose three lines are REM, PRINT and
      // LET.
      sDriver.click(button(results, "AnalysisResultsDialog_list"));
      ListDialog list = (ListDialog)dialog(ListDialog.class);
      assertTrue(list.isVisible());
      assertEquals(3, ((ListCanvas)WindowDriver.find(list, ListCanvas.class, null)).numLines());

      open("Open1", sDamaged);
      // The second JList of the results dialog holds the analysis messages for the damaged sample
      // just opened.
      final JList messages = (JList)WindowDriver.findAll(results, JList.class, new ArrayList()).get(1);
      assertTrue(messages.getModel().getSize() > 0);
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            // Selecting a message must move panel 0's cursor to that message's index.
            messages.setSelectedIndex(0);
         }
      });
      assertEquals(sConverter.getSampleAnalyzer(0).getMessageIndex(0), cursor(0));

      sDriver.click(button(results, "AnalysisResultsDialog_goto"));
      // Goto is expected to scroll so the panel starts 40 samples before the first bit.
      assertEquals(sConverter.getSampleAnalyzer(0).getFirstBitStartIndex() - 40, canvas(0).getStartIndex());
   }

   @Test
   public void test04MoveByScrollBarErrorButtonsAndClicks() throws Exception
   {
      final JScrollBar bar = (JScrollBar)WindowDriver.find(canvas(0).getParent(), JScrollBar.class, null);
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            // The scroll bar's value is the panel's start index, so 1234 must show up there.
            bar.setValue(1234);
         }
      });
      assertEquals(1234, canvas(0).getStartIndex());

      MultiSampleAnalyzer analyzer = sConverter.getSampleAnalyzer(0);
      int error = 0;
      // Messages can be errors or not; this finds the first error, where the next-error button is
      // expected to put the cursor.
      while (!analyzer.isMessageError(error))
         error++;
      sDriver.click(button(canvas(0).getParent(), "SamplePanel_nexterror"));
      assertEquals(analyzer.getMessageIndex(error), cursor(0));

      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            SampleCanvas c = canvas(0);
            // A click at x = 7 must put the cursor at the start index + 7, one sample per pixel at
            // this view.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 7, 9, 1, false));
         }
      });
      assertEquals(canvas(0).getStartIndex() + 7, cursor(0));
   }

   @Test
   public void test05MendABitThenUndoAndRedo() throws Exception
   {
      final int x = 20;
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            SampleCanvas c = canvas(0);
            // Starting the view x samples before the blanked bit and clicking at x puts the cursor
            // on the bit's start, which settoone acts on.
            c.setStartIndex(sDamagedBitStart - x);
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, x, 9, 1, false));
         }
      });
      assertTrue(sConverter.getSampleAnalyzer(0).numErrors() > 0);
      Container panel = canvas(0).getParent();
      sDriver.click(button(panel, "SamplePanel_settoone"));
      assertEquals(0, sConverter.getSampleAnalyzer(0).numErrors());
      // After the mend, the bytes must equal HELLO exactly, not merely show no errors.
      assertArrayEquals(HELLO, programBytes(0, 0));
      sDriver.click(button(panel, "SamplePanel_undo"));
      assertTrue(sConverter.getSampleAnalyzer(0).numErrors() > 0);
      sDriver.click(button(panel, "SamplePanel_redo"));
      assertEquals(0, sConverter.getSampleAnalyzer(0).numErrors());
   }

   @Test
   public void test06SaveAsWavAndAsZip() throws Exception
   {
      File wav = new File(sFolder.getRoot(), "mended.wav");
      open("Save1As", wav);
      assertEquals(wav, sConverter.getSampleFile(0));
      // Save As switches the panel to the new file, and that file must analyse to HELLO, so the
      // mend was saved.
      assertArrayEquals(HELLO, TestFiles.analyze(new Sample(wav, 0, false)).getBytes());
      wav.delete();
      // With the file deleted, the panel's save button must write it again to the same path.
      sDriver.click(button(canvas(0).getParent(), "SamplePanel_save"));
      assertTrue(wav.exists());

      sPrefs.set("TapeConverter.saveSampleAsZIP", true);
      // With the ZIP preference set, a name without an extension is saved as name.zip; the
      // preference is reset at once so later saves are WAV again.
      open("Save1As", new File(sFolder.getRoot(), "mended"));
      sPrefs.set("TapeConverter.saveSampleAsZIP", false);
      File zip = new File(sFolder.getRoot(), "mended.zip");
      assertEquals(zip, sConverter.getSampleFile(0));
      open("Open1", zip);
      assertEquals(0, sConverter.getSampleAnalyzer(0).numErrors());
      assertArrayEquals(HELLO, programBytes(0, 0));
   }

   @Test
   public void test07SaveAsPFiles() throws Exception
   {
      open("Open1", sTwo);
      File directory = sFolder.newFolder("pfiles");
      // Each program is saved as its own .P file named after the program, and a message reports
      // the count.
      open("SaveP", directory);
      assertEquals("Saved 2 .P files", sDriver.answer("OK"));
      assertArrayEquals(HELLO, Files.readAllBytes(new File(directory, "HELLO.P").toPath()));
      assertArrayEquals(WORLD, Files.readAllBytes(new File(directory, "WORLD.P").toPath()));
   }

   @Test
   public void test08SaveAsATZXFileAndOpenIt() throws Exception
   {
      File tzx = new File(sFolder.getRoot(), "two.tzx");
      open("SaveTZX", tzx);
      sDriver.answer("OK");
      byte [] bytes = Files.readAllBytes(tzx.toPath());
      // A TZX file begins with the 8-byte signature "ZXTape!" and 0x1A, followed by two version
      // bytes.
      assertEquals("ZXTape!\u001A", new String(bytes, 0, 8, "ISO-8859-1"));
      // Byte 10 is the ID of the first block; 0x19 is the TZX generalized data block.
      assertEquals(0x19, bytes[10]);
      open("Open1", tzx);
      assertEquals(2, sConverter.getSampleAnalyzer(0).numAnalyzers());
      assertArrayEquals(HELLO, programBytes(0, 0));
      assertArrayEquals(WORLD, programBytes(0, 1));
   }

   @Test
   public void test09TwoSamplesSyncSaveAndClose() throws Exception
   {
      // The rate is set back to 22050, so the sound made from the .P file uses the same rate as
      // the damaged WAV.
      sPrefs.set("TapeConverter.sampleRate", 22050f);
      open("Open1", sPFile);
      open("Open2", sDamaged);
      assertEquals(2, sConverter.numSamples());
      DualSamplePanel dual = (DualSamplePanel)WindowDriver.find(sDriver.frame(), DualSamplePanel.class, null);
      MultiSampleAnalyzer first = sConverter.getSampleAnalyzer(0);
      MultiSampleAnalyzer second = sConverter.getSampleAnalyzer(1);
      int diff = 0;
      // This finds the first byte where the clean and damaged programs differ, which comes from
      // the blanked bit.
      while (first.getByte(diff) == second.getByte(diff))
         diff++;

      sDriver.click(button(dual, "DualSamplePanel_syncfirstdiff"));
      // Each panel is expected to start 50 samples before the differing byte, but not before index
      // 0.
      assertEquals(Math.max(0, first.getByteStartIndex(diff) - 50), canvas(0).getStartIndex());
      assertEquals(Math.max(0, second.getByteStartIndex(diff) - 50), canvas(1).getStartIndex());
      assertTrue(cursor(1) >= second.getByteStartIndex(diff));

      sDriver.click(button(dual, "DualSamplePanel_synctop"));
      int [] pos = new int[2];
      // getBitNumber fills pos with the bit number and the offset within that bit for panel 1's
      // start. Panel 0 must then start at the same bit plus the same offset.
      second.getBitNumber(canvas(1).getStartIndex(), pos);
      assertEquals(first.getBitStartIndex(pos[0]) + pos[1], canvas(0).getStartIndex());

      final DualSamplePanel keys = dual;
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            // Typing e on the dual panel is expected to move the second panel's cursor to its
            // first message.
            keys.dispatchEvent(new KeyEvent(keys, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'e'));
         }
      });
      assertEquals(second.getMessageIndex(0), cursor(1));

      File saved = new File(sFolder.getRoot(), "second.wav");
      open("Save2As", saved);
      assertTrue(saved.exists());
      sDriver.menu("Close2");
      // Closing the second sample leaves one and disables its Save item.
      assertEquals(1, sConverter.numSamples());
      assertTrue(!sDriver.menuItem("Save2").isEnabled());
   }

   @Test
   public void test10PlayFromThePanelsPosition() throws Exception
   {
      File played = new File(System.getProperty("stub.sound.file"));
      played.delete();
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            // The view starts 2205 samples from the end, one tenth of a second at 22050, so play
            // from there writes at most 2205 bytes.
            canvas(0).setStartIndex(sConverter.getSample(0).numSamples() - 2205);
         }
      });
      sDriver.menu("Play1");
      Thread.sleep(300);
      // A message dialog reports the play, and it is answered here after the sleep.
      assertTrue(sDriver.answer("OK").startsWith("Playing sample"));
      assertTrue(played.length() > 0 && played.length() <= 2205);
   }

   @Test
   public void test11AnalysisSettingsAnalyseAgainAndAreSavedAndLoaded() throws Exception
   {
      open("Open1", sTwo);
      sDriver.menu("ASet");
      final AnalysisSettingsDialog settings = (AnalysisSettingsDialog)dialog(AnalysisSettingsDialog.class);
      assertTrue(settings.isVisible());
      final JTextField expected = (JTextField)WindowDriver.find(settings, JTextField.class, "SampleParametersPanel_numexpectedfiles");
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            // Setting the expected number of files to 1 and applying re-analyses the tape into a
            // single file.
            expected.setText("1");
         }
      });
      sDriver.click(button(settings, "AnalysisSettingsDialog_apply"));
      assertEquals(1, sConverter.getSampleAnalyzer(0).numAnalyzers());

      File config = new File(sFolder.getRoot(), "settings.cfg");
      sDriver.click(button(settings, "AnalysisSettingsDialog_saveas"));
      sDriver.choose(config);
      sDriver.answer("OK");
      // The saved key is rooted at the sample name two.wav.
      assertTrue(new String(Files.readAllBytes(config.toPath())).contains("TapeConverter.two.wav.numExpectedFiles=1"));

      final JTextField reset = (JTextField)WindowDriver.find(settings, JTextField.class, "SampleParametersPanel_numexpectedfiles");
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            // Typing Default clears the setting, so OK brings back both files.
            reset.setText("Default");
         }
      });
      sDriver.click(button(settings, "AnalysisSettingsDialog_ok"));
      assertEquals(2, sConverter.getSampleAnalyzer(0).numAnalyzers());

      // a number that isn't one and an empty file name are refused, and the settings kept
      String fileName = sConverter.getParameters(0).getFileNames()[0];
      // Index 1 picks the second program-name field in the dialog.
      final JTextField name = field(settings, "AnalysisSettingsPanel_programname", 1);
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            field(settings, "SampleParametersPanel_numexpectedfiles", 0).setText("two");
            name.setText("");
         }
      });
      sDriver.click(button(settings, "AnalysisSettingsDialog_apply"));
      // Both errors are shown in turn, the number first, and each must be answered before the next
      // appears.
      assertEquals("Invalid number: two", sDriver.answer("OK"));
      assertEquals("Invalid file name: ", sDriver.answer("OK"));
      assertEquals(fileName, sConverter.getParameters(0).getFileNames()[0]);
      assertEquals(2, sConverter.getSampleAnalyzer(0).numAnalyzers());

      sDriver.click(button(settings, "AnalysisSettingsDialog_load"));
      sDriver.choose(config);
      sDriver.answer("OK");
      // Loading the saved file brings back one expected file and re-analyses.
      assertEquals(1, sConverter.getSampleAnalyzer(0).numAnalyzers());

      // inverting reads the sample again
      int index = sConverter.getSampleAnalyzer(0).getFirstBitStartIndex() + 2;
      int value = sConverter.getSample(0).getSampleValue(index);
      final JCheckBox invert = (JCheckBox)WindowDriver.find(settings, JCheckBox.class, "SampleParametersPanel_invert");
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            invert.setSelected(true);
         }
      });
      sDriver.click(button(settings, "AnalysisSettingsDialog_ok"));
      // The chosen index must read positive before inverting and the same value negated after.
      assertTrue(value > 0);
      assertEquals(-value, sConverter.getSample(0).getSampleValue(index));

      // cancel puts back the second sample's settings too
      open("Open2", sDamaged);
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            // Field index 1 belongs to the second sample just opened; cancel must put it back to
            // its default text.
            field(settings, "SampleParametersPanel_numexpectedfiles", 1).setText("5");
         }
      });
      sDriver.click(button(settings, "AnalysisSettingsDialog_cancel"));
      assertEquals("Default: -1", field(settings, "SampleParametersPanel_numexpectedfiles", 1).getText());
      sDriver.menu("Close2");
   }

   @Test
   public void test12PreferencesAreChangedAndKept() throws Exception
   {
      sDriver.menu("Prefs");
      PreferencesDialog prefs = (PreferencesDialog)dialog(PreferencesDialog.class);
      final JTextField errors = (JTextField)WindowDriver.find(prefs, JTextField.class, "PreferencesDialog_maximumerrors");
      final JCheckBox zip = (JCheckBox)WindowDriver.find(prefs, JCheckBox.class, "PreferencesDialog_saveaszip");
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            errors.setText("7");
            zip.setSelected(true);
         }
      });
      sDriver.click(button(prefs, "PreferencesDialog_cancel"));
      // Cancel must leave the stored maximum errors at its default of 50 and put the check box
      // back.
      assertEquals(50, sPrefs.get("TapeConverter.maximumErrors", 50));
      assertTrue(!zip.isSelected());
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            errors.setText("7");
         }
      });
      sDriver.click(button(prefs, "PreferencesDialog_ok"));
      assertEquals(7, sPrefs.get("TapeConverter.maximumErrors", 50));
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            errors.setText("seven");
         }
      });
      sDriver.click(button(prefs, "PreferencesDialog_ok"));
      // A non-number is refused, and the field shows the stored 7 again.
      assertEquals("7", errors.getText());

      // the first change is saved with the new value
      new Preferences("first.preferences", "First").set(null, "TapeConverter.maximumErrors", "9");
      // The Preferences object writes its file in user.dir, and its first set already writes the
      // new value there.
      File first = new File(System.getProperty("user.dir"), "first.preferences");
      assertTrue(new String(Files.readAllBytes(first.toPath())).contains("TapeConverter.maximumErrors=9"));

      File directory = sFolder.newFolder("tzx");
      sDriver.click(button(prefs, "PreferencesDialog_tzxdirectorybrowse"));
      sDriver.choose(directory);
      // The directory chosen with browse is stored as the TZX file directory.
      assertEquals(directory.getPath(), sPrefs.get("TapeConverter.tzxFileDirectory", ""));

      File log = new File(sFolder.getRoot(), "debug.log");
      sPrefs.set("TapeConverter.debugFile", log.getPath());
      sPrefs.set("TapeConverter.debugBit", true);
      sPrefs.set("TapeConverter.debugEnd", 20000);
      // With bit debugging on and an end index of 20000, converting writes bit lines to the debug
      // file; bit debugging is switched off afterwards.
      sConverter.convert();
      sPrefs.set("TapeConverter.debugBit", false);
      assertTrue(new String(Files.readAllBytes(log.toPath())).contains("bit : "));
   }

   @Test
   public void test13HelpPagesLinksAndAbout() throws Exception
   {
      sDriver.menu("Help");
      HelpDialog help = (HelpDialog)dialog(HelpDialog.class);
      assertTrue(help.isVisible());
      JEditorPane page = (JEditorPane)WindowDriver.find(help, JEditorPane.class, null);
      assertPage(page, "index.html");
      final JTree tree = (JTree)WindowDriver.find(help, JTree.class, null);
      sDriver.onEventThread(new Runnable()
      {
         public void run()
         {
            // Row 3 of the help tree is expected to open settings.html.
            tree.setSelectionRow(3);
         }
      });
      assertPage(page, "settings.html");
      sDriver.click(button(help, "HelpDialog_back"));
      assertPage(page, "index.html");
      sDriver.click(button(help, "HelpDialog_forward"));
      assertPage(page, "settings.html");

      // The Preferences dialog's help button opens its page in the same help dialog.
      sDriver.click(button(dialog(PreferencesDialog.class), "PreferencesDialog_help"));
      assertPage(page, "preferences.html");

      sDriver.menu("About");
      assertTrue(sDriver.answer("OK").startsWith("ZX81 Tape Converter"));
   }

   @Test
   public void test14QuitAsksFirst() throws Exception
   {
      // The closing event is posted for later, so answer can wait for the confirm dialog it brings
      // up.
      sDriver.later(new Runnable()
      {
         public void run()
         {
            sDriver.frame().dispatchEvent(new WindowEvent(sDriver.frame(), WindowEvent.WINDOW_CLOSING));
         }
      });
      assertTrue(sDriver.answer("No").startsWith("Are you sure"));
      assertTrue(sDriver.frame().isVisible());

      // answered yes, in a program of its own: the preferences are saved and it ends
      File home = sFolder.newFolder("quit");
      // The yes case runs in a separate process with user.dir set to a fresh folder. Empty output
      // shows that the process ended before QuitDriver printed its line, and that the preferences
      // file was written with the window location.
      String output = TestFiles.run(new String [] {"-Duser.dir=" + home}, QuitDriver.class.getName(), new String[0]);
      assertEquals("", output.trim());
      assertTrue(new String(Files.readAllBytes(new File(home, TapeConverter.PREFERENCES_FILE).toPath())).contains("ConversionFrame.Location="));
   }

   /**
    * Starts the program, closes its window and answers yes.
    */
   public static class QuitDriver
   {
      public static void main(String [] args) throws Exception
      {
         // The window is started with user.dir as its home, so its preferences file lands in the
         // folder the test reads.
         final WindowDriver driver = new WindowDriver(new File(System.getProperty("user.dir")));
         driver.later(new Runnable()
         {
            public void run()
            {
               driver.frame().dispatchEvent(new WindowEvent(driver.frame(), WindowEvent.WINDOW_CLOSING));
            }
         });
         driver.answer("Yes");
         // If answering yes ends the program, this line is never passed; if not, "Still running"
         // is printed after 10 seconds and the caller's empty-output check fails.
         Thread.sleep(10000);
         System.out.println("Still running");
      }
   }
}
