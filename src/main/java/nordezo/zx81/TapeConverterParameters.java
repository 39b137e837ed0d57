package nordezo.zx81;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import nordezo.Parameters;
import nordezo.impl.zx81.ZX81SampleAnalyzerParameters;

/**
 * The settings of one sample: its own (begin index, number of expected files,
 * minimum seconds gap, invert, channel) and those of its analysis (defaults
 * for the sample and one set for each file found).
 * All values live in the configuration file's properties, keyed by the sample's file name.
 */
public class TapeConverterParameters extends Parameters
{
   /** Index of begin index option. */
   private static final int BEGIN_INDEX = 0;

   /** Index of number of expected files option. */
   private static final int NUM_EXPECTED_FILES = 1;

   /** Index of minimum seconds gap option. */
   private static final int MIN_SECONDS_GAP = 2;

   /** Index of invert option (1 to invert). */
   private static final int INVERT = 3;

   /** Index of channel option. */
   private static final int CHANNEL = 4;

   /** Array of property keys. */
   private static final String [] KEYS = new String [] {".beginIndex",
                                                        ".numExpectedFiles",
                                                        ".minSecondsGap",
                                                        ".invert",
                                                        ".channel"};

   /** Array of default property values. */
   private static final int [] DEFAULTS = new int [] {0,
                                                      -1,
                                                      2,
                                                      0,
                                                      0};

   /** Root of the keys of a sample's settings. */
   public static final String SAMPLE_ROOT = "TapeConverter.";

   /** Root of the keys of a sample's analysis settings. */
   public static final String ANALYZER_ROOT = "ZX81SampleAnalyzer.";

   /** Key, after the sample's root, of the names of the files found in it. */
   private static final String FILE_NAMES = ".fileNames";

   /** The analysis settings used when nothing else is set. */
   private static final ZX81SampleAnalyzerParameters ANALYZER_DEFAULTS = new ZX81SampleAnalyzerParameters();

   /** The configuration file's properties. */
   private Properties mProperties;

   /** The configuration file, or null. */
   private File mConfigFile;

   /** The name of the sample's file, or null before a sample is set. */
   private String mSampleName;

   /** The sample's default analysis settings. */
   private ZX81SampleAnalyzerParameters mDefaults = ANALYZER_DEFAULTS;

   /** The names of the files found in the sample. */
   private String [] mFileNames = new String[0];

   /** The analysis settings last handed out, one for each file. */
   private ZX81SampleAnalyzerParameters [] mAnalyzerParameters;

   /**
    * Create the parameters of a sample.
    *
    * @param properties The configuration file's properties, shared by all samples.
    */
   public TapeConverterParameters(Properties properties)
   {
      super(KEYS, DEFAULTS);
      mProperties = properties;
   }

   /**
    * Set the name of the sample's file, under which its settings are kept.
    */
   public void setSampleName(String sampleName)
   {
      mSampleName = sampleName;
      init(mProperties, SAMPLE_ROOT + sampleName);
      mDefaults = new ZX81SampleAnalyzerParameters(ANALYZER_DEFAULTS, mProperties, ANALYZER_ROOT, sampleName);
      String names = mProperties.getProperty(SAMPLE_ROOT + sampleName + FILE_NAMES, "");
      StringTokenizer tok = new StringTokenizer(names, ",");
      mFileNames = new String[tok.countTokens()];
      for (int i = 0; i < mFileNames.length; i++)
         mFileNames[i] = tok.nextToken();
   }

   public int getBeginIndex()
   {
      return getValue(BEGIN_INDEX);
   }

   public int getBeginIndex(boolean [] isDefault)
   {
      return getValue(BEGIN_INDEX, isDefault);
   }

   public boolean setBeginIndex(int newValue)
   {
      return setValue(BEGIN_INDEX, newValue);
   }

   /**
    * Get the number of files expected in the sample, -1 for as many as are found.
    */
   public int getNumExpectedFiles()
   {
      return getValue(NUM_EXPECTED_FILES);
   }

   public int getNumExpectedFiles(boolean [] isDefault)
   {
      return getValue(NUM_EXPECTED_FILES, isDefault);
   }

   public boolean setNumExpectedFiles(int newValue)
   {
      return setValue(NUM_EXPECTED_FILES, newValue);
   }

   /**
    * Get the minimum gap between two files, in seconds.
    */
   public int getMinSecondsGap()
   {
      return getValue(MIN_SECONDS_GAP);
   }

   public int getMinSecondsGap(boolean [] isDefault)
   {
      return getValue(MIN_SECONDS_GAP, isDefault);
   }

   public boolean setMinSecondsGap(int newValue)
   {
      return setValue(MIN_SECONDS_GAP, newValue);
   }

   public boolean getInvert()
   {
      return getValue(INVERT) != 0;
   }

   public boolean setInvert(boolean newValue)
   {
      return setValue(INVERT, newValue ? 1 : 0);
   }

   public int getChannel()
   {
      return getValue(CHANNEL);
   }

   public int getChannel(boolean [] isDefault)
   {
      return getValue(CHANNEL, isDefault);
   }

   public boolean setChannel(int newValue)
   {
      return setValue(CHANNEL, newValue);
   }

   /**
    * Set the number of files found in the sample: there is one set of analysis
    * settings for each.
    */
   public void setNumFiles(int numFiles)
   {
      String [] names = new String[numFiles];
      for (int i = 0; i < numFiles; i++)
         names[i] = (i < mFileNames.length) ? mFileNames[i] : "" + (i + 1);
      mFileNames = names;
      storeFileNames();
   }

   /**
    * Returns the names of the files found in the sample.
    */
   public String [] getFileNames()
   {
      return mFileNames;
   }

   /**
    * Returns the sample's default analysis settings.
    */
   public ZX81SampleAnalyzerParameters getDefaults()
   {
      return mDefaults;
   }

   /**
    * Returns the analysis settings of each file found, or the sample's defaults
    * alone if none was found.
    */
   public ZX81SampleAnalyzerParameters [] getAnalyzerParameters()
   {
      if (mFileNames.length == 0 || mSampleName == null)
         mAnalyzerParameters = new ZX81SampleAnalyzerParameters [] {mDefaults};
      else
      {
         mAnalyzerParameters = new ZX81SampleAnalyzerParameters[mFileNames.length];
         for (int i = 0; i < mFileNames.length; i++)
            mAnalyzerParameters[i] = new ZX81SampleAnalyzerParameters(mDefaults, mProperties,
                  mDefaults.getPropertyKey() + ".", mFileNames[i]);
      }
      return mAnalyzerParameters;
   }

   /**
    * Called when the names of the settings last handed out by getAnalyzerParameters
    * have been changed: they are kept as the names of the files.
    */
   public void fileNamesUpdated()
   {
      if (mAnalyzerParameters == null || mAnalyzerParameters[0] == mDefaults)
         return;
      for (int i = 0; i < mAnalyzerParameters.length; i++)
         mFileNames[i] = mAnalyzerParameters[i].getFileName();
      storeFileNames();
   }

   private void storeFileNames()
   {
      if (mSampleName == null)
         return;
      StringBuffer names = new StringBuffer();
      for (int i = 0; i < mFileNames.length; i++)
         names.append((i > 0) ? "," : "").append(mFileNames[i]);
      mProperties.setProperty(SAMPLE_ROOT + mSampleName + FILE_NAMES, names.toString());
   }

   /**
    * Returns the configuration file, or null if none was loaded or saved.
    */
   public File getConfigFile()
   {
      return mConfigFile;
   }

   /**
    * Loads the configuration file: its settings replace all others.
    */
   public void loadConfigFile(File configFile) throws IOException
   {
      InputStream in = new FileInputStream(configFile);
      try
      {
         mProperties.clear();
         mProperties.load(in);
      }
      finally
      {
         in.close();
      }
      mConfigFile = configFile;
      if (mSampleName != null)
         setSampleName(mSampleName);
   }

   /**
    * Saves all settings to the configuration file.
    */
   public void saveConfigFile(File configFile) throws IOException
   {
      OutputStream out = new FileOutputStream(configFile);
      try
      {
         mProperties.store(out, "ZX81 Tape Converter analysis settings");
      }
      finally
      {
         out.close();
      }
      mConfigFile = configFile;
   }
}
