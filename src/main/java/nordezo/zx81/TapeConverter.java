package nordezo.zx81;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.UnsupportedAudioFileException;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.MultiSampleAnalyzer;
import nordezo.Sample;
import nordezo.gui.ConversionFrame;
import nordezo.gui.MessageSelectionListener;
import nordezo.impl.zx81.ZX81SampleAnalyzer;
import nordezo.impl.zx81.ZX81SampleAnalyzerFactory;
import nordezo.impl.zx81.ZX81SampleGenerator;

/**
 * The ZX81 Tape Converter: holds up to two samples, their settings and their
 * analyses, and the preferences, for the ConversionFrame that shows them.
 */
public class TapeConverter
{
   /** The preferences file, in the working directory. */
   public static final String PREFERENCES_FILE = "TapeConverter.preferences";

   private ConversionFrame mConversionFrame;
   private Preferences mPreferences;

   /** The files the samples were opened from. */
   private File [] mSourceFiles = new File[2];

   /** The files the samples are saved to. */
   private File [] mSampleFiles = new File[2];

   private Sample [] mSamples = new Sample[2];
   private MultiSampleAnalyzer [] mAnalyzers = new MultiSampleAnalyzer[2];
   private TapeConverterParameters [] mParameters = new TapeConverterParameters[2];
   /**
    * One set per sample; being sets, a listener added twice is called once.
    */
   private Set [] mAnalysisListeners = {new HashSet(), new HashSet()};
   private Set [] mMessageSelectionListeners = {new HashSet(), new HashSet()};

   /**
    * Starts the converter's window.
    */
   public static void main(String [] args) throws IOException
   {
      ConversionFrame frame = new ConversionFrame();
      TapeConverter converter = new TapeConverter(frame);
      frame.initialize(converter);
      frame.setVisible(true);
   }

   /**
    * Creates the converter of the given frame, reading the preferences file.
    */
   public TapeConverter(ConversionFrame frame) throws IOException
   {
      mConversionFrame = frame;
      mPreferences = new Preferences(PREFERENCES_FILE, "ZX81 Tape Converter preferences");
      // Both samples' parameters share this one Properties object, so loading or saving the
      // configuration through the first covers both.
      Properties config = new Properties();
      mParameters[0] = new TapeConverterParameters(config);
      mParameters[1] = new TapeConverterParameters(config);
   }

   public ConversionFrame getConversionFrame()
   {
      return mConversionFrame;
   }

   /**
    * Returns the preferences, seen from the given source.
    */
   public PreferenceAccessor getPreferences(Object source)
   {
      return new PreferenceAccessor(mPreferences, source);
   }

   public void addAnalysisListener(int sampleNumber, AnalysisListener l)
   {
      // sampleNumber must be 0 or 1.
      mAnalysisListeners[sampleNumber].add(l);
   }

   public void addMessageSelectionListener(int sampleNumber, MessageSelectionListener l)
   {
      mMessageSelectionListeners[sampleNumber].add(l);
   }

   /**
    * Tells the listeners of a sample that one of its messages has been chosen.
    */
   public void fireMessageSelectionEvent(int sampleNumber, int messageNumber)
   {
      for (Iterator i = mMessageSelectionListeners[sampleNumber].iterator(); i.hasNext(); )
         ((MessageSelectionListener)i.next()).messageSelected(sampleNumber, messageNumber);
   }

   /**
    * Returns 2 while a second sample is open, else 1.
    */
   public int numSamples()
   {
      // Only the second slot decides; the first sample counts even while none is open.
      return (mSamples[1] != null) ? 2 : 1;
   }

   public Sample getSample(int sampleNumber)
   {
      return mSamples[sampleNumber];
   }

   /**
    * Returns the file the sample is saved to, or null if none is open.
    */
   public File getSampleFile(int sampleNumber)
   {
      return mSampleFiles[sampleNumber];
   }

   public MultiSampleAnalyzer getSampleAnalyzer(int sampleNumber)
   {
      return mAnalyzers[sampleNumber];
   }

   public TapeConverterParameters getParameters(int sampleNumber)
   {
      return mParameters[sampleNumber];
   }

   /**
    * Opens a sample and analyses it: a WAV file, a ZIP file holding one, or a
    * .P or .TZX file from which a sample is generated.
    */
   public void loadSample(File file, int sampleNumber) throws IOException, UnsupportedAudioFileException
   {
      TapeConverterParameters parameters = mParameters[sampleNumber];
      parameters.setSampleName(file.getName());
      // Lower-cased so extensions match in any case: "GAME.P" is treated like "game.p".
      String name = file.getName().toLowerCase();
      File sampleFile = file;
      Sample sample;
      InputStream in = new BufferedInputStream(new FileInputStream(file));
      try
      {
         if (name.endsWith(".p") || name.endsWith(".tzx"))
         {
            ZX81SampleGenerator generator;
            if (name.endsWith(".p"))
               generator = new ZX81SampleGenerator(new PFile(file, null), mPreferences.get("TapeConverter.pProgramName", "P"));
            else
               generator = new ZX81SampleGenerator(TZXZX81Block.read(in));
            float rate = mPreferences.get("TapeConverter.sampleRate", 22050f);
            sample = new Sample(generator.convertToSample(rate, mPreferences.get("TapeConverter.squareWave", false)), rate);
            // The generated sample saves beside the source as a WAV: "game.p" gives "game.wav".
            // The name always has a '.', as it ends in ".p" or ".tzx".
            sampleFile = new File(file.getParentFile(), file.getName().substring(0, file.getName().lastIndexOf('.')) + ".wav");
         }
         else if (name.endsWith(".zip"))
         {
            ZipInputStream zip = new ZipInputStream(in);
            // Only the first entry of the ZIP file is read.
            if (zip.getNextEntry() == null)
               throw new IOException("No file in " + file);
            sample = new Sample(new BufferedInputStream(zip), parameters.getChannel(), parameters.getInvert());
         }
         else
            sample = new Sample(in, parameters.getChannel(), parameters.getInvert());
      }
      finally
      {
         in.close();
      }
      // The fields change only after the sample has been read; if reading throws, the previous
      // sample stays open.
      mSourceFiles[sampleNumber] = file;
      mSampleFiles[sampleNumber] = sampleFile;
      mSamples[sampleNumber] = sample;
      analyze(sampleNumber);
   }

   /**
    * Reads a sample again after its invert or channel setting changed, and analyses it.
    */
   public void samplePropertiesUpdated(int sampleNumber) throws IOException, UnsupportedAudioFileException
   {
      // Does nothing for a closed sample, as closeSample clears the source file.
      if (mSourceFiles[sampleNumber] != null)
         loadSample(mSourceFiles[sampleNumber], sampleNumber);
   }

   /**
    * Analyses every open sample again.
    */
   public void convert()
   {
      try
      {
         // An IOException stops the loop, so later samples are not analysed again.
         for (int i = 0; i < mSamples.length; i++)
            if (mSamples[i] != null)
               analyze(i);
      }
      catch (IOException exc)
      {
         mConversionFrame.unexpectedError("Analysing", exc);
      }
   }

   private void analyze(int sampleNumber) throws IOException
   {
      TapeConverterParameters parameters = mParameters[sampleNumber];
      ZX81SampleAnalyzerFactory factory = new ZX81SampleAnalyzerFactory(mSamples[sampleNumber], parameters.getAnalyzerParameters());
      factory.setDebugLevels(new DebugLevels(mPreferences));
      MultiSampleAnalyzer analyzer = new MultiSampleAnalyzer(mSamples[sampleNumber], factory, parameters);
      // The relay is added before analysis, so the completion event reaches this sample's
      // listeners with its number.
      analyzer.addAnalysisListener(new AnalysisRelay(sampleNumber));
      if (mAnalyzers[sampleNumber] != null)
         mAnalyzers[sampleNumber].cleanUp();
      // Stored before analyze runs, so listeners calling getSampleAnalyzer while the event is
      // handled get the new analyzer; the old one is cleaned up only after the new one has been
      // built.
      mAnalyzers[sampleNumber] = analyzer;
      analyzer.analyze(parameters.getBeginIndex(), maximumErrors(), maximumWarnings(), false);
   }

   private int maximumErrors()
   {
      // 50 errors unless the preferences say otherwise.
      return mPreferences.get("TapeConverter.maximumErrors", 50);
   }

   private int maximumWarnings()
   {
      // 1000 warnings unless the preferences say otherwise.
      return mPreferences.get("TapeConverter.maximumWarnings", 1000);
   }

   /**
    * Listeners are not told; the dialog shows the old results until it is refreshed.
    */
   public void closeSample(int sampleNumber)
   {
      if (mAnalyzers[sampleNumber] != null)
         mAnalyzers[sampleNumber].cleanUp();
      mAnalyzers[sampleNumber] = null;
      mSamples[sampleNumber] = null;
      mSampleFiles[sampleNumber] = null;
      mSourceFiles[sampleNumber] = null;
   }

   /**
    * Saves a sample as a WAV file, or as a ZIP file holding one if the name ends in .zip.
    */
   public void saveSample(File file, int sampleNumber) throws IOException
   {
      OutputStream out = new FileOutputStream(file);
      try
      {
         if (file.getName().toLowerCase().endsWith(".zip"))
         {
            ZipOutputStream zip = new ZipOutputStream(out);
            // Drops ".zip" (4 characters) for the entry name: "tape.zip" gives "tape.wav", and
            // "tape.wav.zip" also gives "tape.wav".
            String name = file.getName().substring(0, file.getName().length() - 4);
            zip.putNextEntry(new ZipEntry(name.toLowerCase().endsWith(".wav") ? name : name + ".wav"));
            mSamples[sampleNumber].write(zip);
            // finish writes the ZIP directory without closing out, which the finally block closes.
            zip.finish();
         }
         else
            mSamples[sampleNumber].write(out);
      }
      finally
      {
         out.close();
      }
      // Recorded only after the write has succeeded.
      mSampleFiles[sampleNumber] = file;
   }

   public int undo(int sampleNumber)
   {
      // The sample must have an analyzer.
      return mAnalyzers[sampleNumber].undo(maximumErrors(), maximumWarnings(), false);
   }

   public int redo(int sampleNumber)
   {
      return mAnalyzers[sampleNumber].redo(maximumErrors(), maximumWarnings(), false);
   }

   /**
    * Loads the analysis settings of every sample from a configuration file, and analyses again.
    */
   public void loadConfig(File file) throws IOException
   {
      // Loads into the Properties shared by both samples' parameters.
      mParameters[0].loadConfigFile(file);
      // the second sample's parameters share the same properties: read them again
      if (mSourceFiles[1] != null)
         mParameters[1].setSampleName(mSourceFiles[1].getName());
      convert();
   }

   /**
    * Saves the analysis settings of every sample to a configuration file.
    */
   public void saveConfig(File file) throws IOException
   {
      // The shared Properties hold both samples' settings, so writing through the first saves
      // both.
      mParameters[0].saveConfigFile(file);
   }

   /**
    * Writes one .P file for each program found in a sample, named after the program;
    * a second program of the same name gets a number after it.
    *
    * @return The number of files written.
    */
   public int writePFiles(int sampleNumber, File directory) throws IOException
   {
      MultiSampleAnalyzer analyzer = mAnalyzers[sampleNumber];
      Set written = new HashSet();
      for (int i = 0; i < analyzer.numAnalyzers(); i++)
      {
         ZX81SampleAnalyzer file = (ZX81SampleAnalyzer)analyzer.getSampleAnalyzer(i);
         // A null program name becomes "null"; any character other than a letter, digit, space,
         // '.', '_' or '-' becomes '_': "A/B" gives "A_B".
         String name = String.valueOf(file.getProgramName()).replaceAll("[^A-Za-z0-9 ._-]", "_");
         File pFile = new File(directory, name + ".P");
         // add is false for a file already written in this call: "HELLO.P", then "HELLO_2.P",
         // "HELLO_3.P". Files in the directory from before are overwritten.
         for (int n = 2; !written.add(pFile); n++)
            pFile = new File(directory, name + "_" + n + ".P");
         OutputStream out = new FileOutputStream(pFile);
         try
         {
            out.write(file.getBytes());
         }
         finally
         {
            out.close();
         }
      }
      return analyzer.numAnalyzers();
   }

   /**
    * Writes every program found in a sample as the ZX81 blocks of one TZX file.
    */
   public void writeTZXFile(int sampleNumber, File file) throws IOException
   {
      MultiSampleAnalyzer analyzer = mAnalyzers[sampleNumber];
      List blocks = new ArrayList();
      for (int i = 0; i < analyzer.numAnalyzers(); i++)
      {
         ZX81SampleAnalyzer program = (ZX81SampleAnalyzer)analyzer.getSampleAnalyzer(i);
         blocks.add(new TZXZX81Block(program.getBytes(), program.getProgramNameBytes(),
               1000 * mParameters[sampleNumber].getMinSecondsGap()));
      }
      OutputStream out = new FileOutputStream(file);
      try
      {
         TZXZX81Block.write(blocks, out);
      }
      finally
      {
         out.close();
      }
   }

   /**
    * Hands on the analysis events of one sample's analyzer to that sample's listeners.
    */
   private class AnalysisRelay implements AnalysisListener
   {
      private int mSampleNumber;

      AnalysisRelay(int sampleNumber)
      {
         mSampleNumber = sampleNumber;
      }

      public void analysisComplete(AnalysisEvent event)
      {
         // A new event carries the sample number, so a listener of both samples can tell which one
         // completed.
         AnalysisEvent relayed = new AnalysisEvent(event.getSource(), mSampleNumber);
         // Iterates over a copy, so a listener may add listeners while it is being called.
         for (Iterator i = new ArrayList(mAnalysisListeners[mSampleNumber]).iterator(); i.hasNext(); )
            ((AnalysisListener)i.next()).analysisComplete(relayed);
      }
   }
}
