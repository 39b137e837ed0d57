package nordezo.impl.zx81;

import java.util.Properties;

import nordezo.Parameters;

/**
 * Run-time parameters used to analyze a given sample.
 */

public class ZX81SampleAnalyzerParameters extends Parameters {

  
  /** Index of noise threshold option. */
  private static final int NOISE_THRESHOLD = 0;

  /** Index of min gap option. */
  private static final int MIN_GAP = 1;

  /** Index of max gap option. */
  private static final int MAX_GAP = 2;

  /** Index of max wave length option. */
  private static final int MAX_WAVE_LENGTH = 3;

  /** Index of numDataBytes option. */
  private static final int NUM_DATA_BYTES = 4;
  

  /** Array of property keys. */
  private static final String [] KEYS = new String [] {".noise",
                                                       ".minGap",
                                                       ".maxGap",
                                                       ".maxWaveLength",
                                                       ".numDataBytes"};

  /** Array of default property values. */
  private static final int [] DEFAULTS = new int [] {5,
                                                     48,
                                                     76,
                                                     18,
                                                     0};
  

  /** Root of properties file key. */
  String mFileRoot;

  /** Name of the file for which the options are set. Null for default options only. */
  String mFileName;

  /** The default options. */
  ZX81SampleAnalyzerParameters mDefaults;


  /**
   * Create the default options.
   */

  public ZX81SampleAnalyzerParameters(){
    // mFileName stays null, which marks this object as the defaults and makes setFileName refuse
    // it.
    super(KEYS,DEFAULTS);
  }

  /**
   * Create a parameters object for the given file.
   *
   * @param defaults The default parameters.
   * @param properties The properties file.
   * @param fileRoot The root of keys for ZX81SampleAnalyzer in properties files.
   * @param fileName The name of the file for which to load options.
   */
  public ZX81SampleAnalyzerParameters(ZX81SampleAnalyzerParameters defaults, Properties properties, String fileRoot, String fileName){
    super(KEYS,defaults);
    // The root and file name must be set before init, because init builds the property key from
    // them.
    mFileRoot = fileRoot;
    mFileName = fileName;
    init(properties);

  }

  /**
   * Initialize options based on the current mFileRoot and mFileName members.
   */

  private void init(Properties properties){
    // The key is the plain concatenation of root and file name. A null root or null name becomes
    // the text "null" in the key.
    init(properties,mFileRoot+mFileName);
  }

  /**
   * Set the file name for which options are changed.
   *
   * @param newFile The new file to change options for.
   * @return True if changed, false otherwise.
   */

  public boolean setFileName(String newFile){
    // Only per-file parameters can be renamed. The defaults object has no file name.
    if (mFileName == null)
      throw new IllegalArgumentException("Cannot set filename on default analyzer parameters.");
    if (newFile == null)
      throw new IllegalArgumentException("Cannot set null filename.");
    // Passing the same name returns false and leaves the property key untouched.
    if (newFile.equals(mFileName))
      return false;
    // The name must change before the key root is updated, because the new root is built from it.
    mFileName = newFile;
    return updatePropertyKeyRoot(mFileRoot+mFileName);
  }

  /**
   * Get the full options key known to properties for this file.
   */

  public String getPropertyKey(){
    return mFileRoot+mFileName;
  }

  /**
   * Returns the name of the file for which this object is set.
   */

  public String getFileName(){
    return mFileName;
  }


  /**
   * Set the noise threshold in the options.
   *
   * @param newValue The new value.
   * @return True if value changed, false otherwise.
   */

  public boolean setNoiseThreshold(int newValue){
    return setValue(NOISE_THRESHOLD, newValue);
  }


  /**
   * Set the min gap in the options.
   *
   * @param newValue The new value.
   * @return True if value changed, false otherwise.
   */

  public boolean setMinGap(int newValue){
    return setValue(MIN_GAP, newValue);
  }

  /**
   * Set the max gap in the options.
   *
   * @param newValue The new value.
   * @return True if value changed, false otherwise.
   */

  public boolean setMaxGap(int newValue){
    return setValue(MAX_GAP, newValue);
  }

/**
   * Set the max wavelength in the options.
   *
   * @param newValue The new value.
   * @return True if value changed, false otherwise.
   */

  public boolean setMaxWaveLength(int newValue)
  {
    return setValue(MAX_WAVE_LENGTH, newValue);
  }

   /**
    * Set the number of data bytes in the options.
    *
    * @param newValue The new value.
    * @return True if value changed, false otherwise.
    */

   public boolean setNumDataBytes(int newValue)
   {
       return setValue(NUM_DATA_BYTES, newValue);
   }


  /**
   * Get the noise threshold value.
   * For the method without parameters, gets the current value from options for the file.
   * Set isDefault to any boolean array (e.g. new boolean[1]) to find out if
   * the returned value came from the defaults or from the actual file.
   */

  public int getNoiseThreshold(){
    return getValue(NOISE_THRESHOLD);
  }

  /**
   * isDefault is an output argument and needs at least one element.
   */
  public int getNoiseThreshold(boolean [] isDefault){
    return getValue(NOISE_THRESHOLD,isDefault);
  }


/**
   * Get the min gap value.
   * For the method without parameters, gets the current value from options for the file.
   * Set isDefault to any boolean array (e.g. new boolean[1]) to find out if
   * the returned value came from the defaults or from the actual file.
   */

  public int getMinGap(){
    return getValue(MIN_GAP);
  }

  public int getMinGap(boolean [] isDefault){
    return getValue(MIN_GAP, isDefault);
  }

  /**
   * Get the max gap value.
   * For the method without parameters, gets the current value from options for the file.
   * Set isDefault to any boolean array (e.g. new boolean[1]) to find out if
   * the returned value came from the defaults or from the actual file.
   */

  public int getMaxGap(){
    return getValue(MAX_GAP);
  }

  public int getMaxGap(boolean [] isDefault){
    return getValue(MAX_GAP,isDefault);
  }


  /**
   * Get the max wave length value.
   * For the method without parameters, gets the current value from options for the file.
   * Set isDefault to any boolean array (e.g. new boolean[1]) to find out if
   * the returned value came from the defaults or from the actual file.
   */

  public int getMaxWaveLength()
  {
    return getValue(MAX_WAVE_LENGTH);
  }

  public int getMaxWaveLength(boolean [] isDefault)
  {
    return getValue(MAX_WAVE_LENGTH,isDefault);
  }


 /**
  * Get the num data bytes value.
  * For the method without parameters, gets the current value from options for the file.
  * Set isDefault to any boolean array (e.g. new boolean[1]) to find out if
  * the returned value came from the defaults or from the actual file.
  */

 public int getNumDataBytes()
 {
   return getValue(NUM_DATA_BYTES);
 }

 public int getNumDataBytes(boolean [] isDefault)
 {
   return getValue(NUM_DATA_BYTES,isDefault);
 }
}
