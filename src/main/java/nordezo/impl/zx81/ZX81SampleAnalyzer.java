package nordezo.impl.zx81;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import sinclair.basic.ZX81Translate;

import nordezo.AnalysisEvent;
import nordezo.AnalysisListener;
import nordezo.BitProcessor;
import nordezo.ByteProcessor;
import nordezo.Message;
import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.WaveIdentifier;
import nordezo.WaveProcessor;
import nordezo.impl.SimpleBitProcessor;
import nordezo.impl.SimpleByteProcessor;
import nordezo.impl.SineWaveIdentifier;
import nordezo.zx81.DebugLevels;

/**
 * An object that applies the steps of analysis to get from raw audio data to parsed information from it.
 * It is created with the Sample and the analysis parameters.
 * After that analyze will produce the results.
 */

public class ZX81SampleAnalyzer implements SampleAnalyzer {


    /** Sample storing audio signal. */
    private Sample                       mSample;

    /** WaveIdentifier object identifying the next wave. */
    private WaveIdentifier               mWaveIdentifier;

    /** WaveProcessor object turning waves into bits. */
    private WaveProcessor mWaveProcessor;

    /** BitProcessor object identifying the bytes when able to assemble enough bits. */
    private BitProcessor mBitProcessor;

    /** ByteProcessor object handling the bytes once identified. */
    private ByteProcessor mByteProcessor;

    /** flag to say when load completed */
    private boolean                      mLoadComplete = false;

    /* position at which the last analysis was started */
    private int                          mBeginIndex;

    /** The number of errors that occurred during analysis. */
    private int                          mNumErrors;

    /** index of the last message returned (or -1 of none) */
    private int                          mLastMessageIndex;

    /** The number of warnings that occurred during analysis. */
    private int                          mNumWarnings;

    /** The messages returned by the last call to analyze */
    private ArrayList                    mMessages;

    private String                       mProgramName;
    private byte[] mProgramNameBytes;

    DebugLevels                          mDebugLevels;


 /** Listeners for analysis events. */
    private Set                        mListeners;


/**
 * A positive numDataBytes selects a plain fixed-length byte processor. Zero, the default, selects
 * the ZX81 BASIC processor.
 */
public ZX81SampleAnalyzer(Sample sample, ZX81SampleAnalyzerParameters parameters)
{
  mSample = sample;

  if ((parameters.getNumDataBytes()) > 0)
    mByteProcessor = new SimpleByteProcessor(this,parameters.getNumDataBytes());
  else
    mByteProcessor = new ZX81BASICByteProcessor(this);
  // Each stage is built with the stage it feeds: identifier, then wave processor, then bit
  // processor, then byte processor.
  mBitProcessor = new SimpleBitProcessor(this,mByteProcessor);
  mWaveProcessor = new ZX81WaveProcessor(mSample,this,parameters.getMinGap(),parameters.getMaxGap(),mBitProcessor);
  mWaveIdentifier = new SineWaveIdentifier(mSample,this, parameters.getNoiseThreshold(),parameters.getMaxWaveLength(),mWaveProcessor);
  // The wave processor is created before the identifier exists, so the link back to the identifier
  // is set here.
  mWaveProcessor.setWaveIdentifier(mWaveIdentifier);
  mListeners = new HashSet();
}

/**
 * Analyze the sample at a given index position.
 *
 * @param beginIndex Index in the sample from which to begin analysis.
 * @param maxErrors The maximum number of errors allowed. If analyzing/saving to analyze, can restart when more errors allowed.
 * @param maxWarnings The maximum number of warnings allowed. If analyzing/saving to analyze, can restart when more warnings allowed.
 * @param printMessages Should the messages be printed?
 * @return The index at which analysis stopped.
 */

public int analyze(int beginIndex, int maxErrors, int maxWarnings, boolean printMessages ){
    int index = beginIndex;
    // At 44100 samples per second this window is 26,460,000 samples.
    int endIndex = beginIndex+(int)(600.0*mSample.getSamplesPerSecond());	// process at most 10 minutes of sample
    if (endIndex>mSample.numSamples()) endIndex = mSample.numSamples(); // limit to number of samples
    mBeginIndex = beginIndex;
    // Every stage is reset so that repeated calls from setBitValue, undo and redo start from a
    // clean state.
    mLoadComplete = false;
    mNumErrors = 0;
    mLastMessageIndex = -1;
    mNumWarnings = 0;
    mMessages = new ArrayList();
    mWaveIdentifier.initialize();
    mWaveProcessor.initialize();
    mBitProcessor.initialize();
    mByteProcessor.initialize();

    // The loop stops at the first of four limits: the end of the window, a load-complete signal
    // from the byte processor, the warning limit, or the error limit. A limit of 0 processes no
    // waves at all.
    while (index < endIndex && !mLoadComplete && mNumWarnings < maxWarnings && mNumErrors < maxErrors)
      index = mWaveIdentifier.identifyNextWave(index, mSample.getSampleValue(index)); // will call analyzers when go to next wave

    // sort out messages, and other issues

    if (!mLoadComplete)
      mWaveIdentifier.completeProcessing();
    // The returned index is moved back to the end of the last decoded bit, rather than where
    // scanning stopped.
    int lastBitIndex = mBitProcessor.getLastBitEndIndex();
    if (lastBitIndex != -1)
      index = lastBitIndex;
    int numBytes = mByteProcessor.numBytesProcessed();
    // The BASIC processor reports zero until its system variables are loaded. Noise, or a name
    // alone, therefore raises no "not complete" error.
    if (!mLoadComplete && numBytes > 0)
      error(mSample.numSamples(),"Loading not complete - did not load enough bytes ("+ mByteProcessor.numBytesProcessed()+" out of "+mByteProcessor.numExpectedBytes()+")");
    String checkErrorStr = mByteProcessor.checkConsistent();
    if (checkErrorStr != null)
      warning(mSample.numSamples(),checkErrorStr);
    if (printMessages) printMessages();
    // Listeners are told after every analysis, including each reanalysis after an edit.
    fireAnalysisComplete();
    return index;
  }

  public boolean isLoadComplete(){
    return mLoadComplete;
  }

  public void loadCompleted()
  {
    mLoadComplete = true;
  }

  public void write(OutputStream out) throws IOException{
    mByteProcessor.write(out);
  }

/**
   * Return the raw signal value at the given sample index (delegate to wave identifier)
   */

  public int getWaveValue(int index){
    return mWaveIdentifier.getWaveValue(index);
  }

  /**
   * Return the wave fit value at the given sample index (delegate to wave identifier)
   */

  public int getFitValue(int index){
    return mWaveIdentifier.getFitValue(index);
  }

  /**
   * Return the Bit value at the given sample index (delegate to bit processor)
   */

  public int getBitValue(int index){
    return mBitProcessor.getBitValue(index);
  }

 /** Gets the bit number (0-based) corresponding to the given index
   * (delegate to bit processor).
   *
   * @param index The index for which to return the bit.
   * @param info
   * int[0] = bit number
   */
  public void getBitNumber(int index, int [] info)
  {
    mBitProcessor.getBitNumber(index,info);
  }

  /**
   * Get the sample index at which the given Bit starts.
   */

  public int getBitStartIndex(int bitNumber){
    return mBitProcessor.getBitStartIndex(bitNumber);
  }

  /**
   * Get the sample index at which the given Bit ends.
   */

  public int getBitEndIndex(int bitNumber){
    return mBitProcessor.getBitEndIndex(bitNumber);
  }

  // sample values of one wave used when drawing a bit
private static final int [] WAVE_VALUES = new int[] {70, 90, 100, 100, 90, 70, 0, -70, -90, -100, -100, -90, -70};

  /**
   * Set the value of the given bit to the given value.
   *
   * @param index The index for which to set the bit value.
   * @param value The value for which the bit should be set (0 or 1)
   * @param maxErrors The maximum number of errors allowed. If analyzing/saving to analyze, can restart when more errors allowed.
   * @param maxWarnings The maximum number of warnings allowed. If analyzing/saving to analyze, can restart when more warnings allowed.
   * @param printMessages Should the messages be printed?
   * @return The index at which analysis stopped.
   */
  public int setBitValue(int index, int value, int maxErrors, int maxWarnings, boolean printMessages)
    {
      // A 1 bit is drawn as 9 waves and a 0 bit as 4.
      int numberWaves = (value != 0)?9:4;                    // need to generate 4 or 9 waves depending on bit value of 0 or 1
      // For example, a rate multiplier of 0.5 gives skip 2, so every other table value is drawn.
      // Any multiplier of 1 or more gives skip 1.
      int skip = Math.max(1,(int)(1/mSample.getRateMultiplier())); // waveform may have been compressed or expanded from original or oversampled
      // This rounds up. With skip 2, each 13-entry wave becomes 7 samples, so a 1 bit takes 63
      // samples.
      int waveLength = numberWaves*((WAVE_VALUES.length+skip-1)/skip); // number of samples drawn for the bit
      // This is 39 samples with skip 1 and 19 with skip 2.
      int gap = 3*WAVE_VALUES.length/skip;                   // number of 0 samples written before and after the bit
      // The position is adjusted before the modification region is recorded, so the region matches
      // what is actually written.
      index = checkBitPosition(index);                       // check this is sensible to do
      // The region covers the leading silence, the waves and the trailing silence, so an undo
      // restores all three.
      mSample.startModification(index-gap,waveLength+2*gap); // region about to be modified
      for (int i = 0; i<gap; i++)                            // write out some room at the start of 0 samples before we draw wave
        mSample.setSampleValue(index-1-i,(byte)(0));
      // index advances as the waves are written. Afterwards it points just past the last wave
      // sample.
      for (int j = 0; j< numberWaves; j++)
      {
        for (int i = 0; i < WAVE_VALUES.length; i+=skip)
          mSample.setSampleValue(index++,(byte)WAVE_VALUES[i]);
      }
      for (int i = 0; i<gap; i++)                            // write out some room of 0 samples after drawing wave
        mSample.setSampleValue(index+i,(byte)(0));
      mSample.endModification();
      // index - waveLength is the start of the bit, and subtracting gap reaches the start of the
      // leading silence. Analysis restarts no later than that point.
      if (index - waveLength - gap < mBeginIndex) mBeginIndex = index - waveLength - gap;
      return analyze(mBeginIndex,maxErrors,maxWarnings,printMessages); // reanalyze what has changed (OK its a bit inefficient)
    }


   /**
    * Check a bit index still makes sense to use - if the wave processor suggests
    * a different gap after the previous bit, the index is moved to the end of the
    * previous bit plus that gap; otherwise index is not altered.
    * @param index The sample index of a bit which we might want to overwrite
    * @return The index to use
    */
   private int checkBitPosition(int index)
   {
     int [] bitInfo = new int[2];
     getBitNumber(index,bitInfo);
     // Bit 0 gives -1 here and is left where it is, having no earlier bit to align to.
     int previousBit = bitInfo[0]-1;
     if (previousBit != -1)
      {
        int lastBitEnd=getBitEndIndex(previousBit);
        // A result of 0 means the gap is acceptable and index stays unchanged.
        int suggestion = mWaveProcessor.checkGroupGap(lastBitEnd,index);
        if (suggestion != 0)
          index = lastBitEnd+suggestion;
      }
     return index;
   }
   /**
    * Undo the last modification of the sample and reanalyze.
    *
    * @param maxErrors The maximum number of errors allowed. If analyzing/saving to analyze, can restart when more errors allowed.
    * @param maxWarnings The maximum number of warnings allowed. If analyzing/saving to analyze, can restart when more warnings allowed.
    * @param printMessages Should the messages be printed?
    * @return The index returned by the sample's undo.
    */

  public int undo(int maxErrors, int maxWarnings, boolean printMessages)
  {
    // Reanalysis starts from mBeginIndex, which setBitValue may have moved back to cover the
    // edited region.
    int index = mSample.undo();
    analyze(mBeginIndex, maxErrors, maxWarnings, printMessages);
    return index;
  }

  /**
   * Redo the next modification of the sample and reanalyze.
   *
   * @param maxErrors The maximum number of errors allowed. If analyzing/saving to analyze, can restart when more errors allowed.
   * @param maxWarnings The maximum number of warnings allowed. If analyzing/saving to analyze, can restart when more warnings allowed.
   * @param printMessages Should the messages be printed?
   * @return The index returned by the sample's redo.
   */
  public int redo(int maxErrors, int maxWarnings, boolean printMessages)
  {
    int index = mSample.redo();
    analyze(mBeginIndex, maxErrors, maxWarnings, printMessages);
    return index;
  }

  /**
   * Returns the value of the byte corresponding to the given index, in string form.
   * It is returned in string form so that this object's implementation details are hidden.
   *
   * @return The value in string form, or null if no byte at that index.
   */

  public String getByteValue(int index)
  {
    int byteNumber = mByteProcessor.getByteNumber(index);
    if (byteNumber != -1)
      {
        int byteValue = mByteProcessor.getByteValue(byteNumber);
        // The format is the value, its translated character in quotes, then "@" and the byte
        // number.
        return byteValue+" '"+ZX81Translate.translateZX81ToASCII(byteValue)+"'"+" @ "+byteNumber;
      }
    else
    return null;

  }

  public byte[] getBytes()
  {
    return mByteProcessor.getBytes();
  }

  public int getByteNumber(int index)
  {
    return mByteProcessor.getByteNumber(index);
  }

  public void getByteNumber(int index, int [] info)
  {
    mByteProcessor.getByteNumber(index,info);
  }

  public int getByte(int byteNumber)
  {
    return mByteProcessor.getByteValue(byteNumber);
  }

  public int getNumBytes()
  {
    return mByteProcessor.numBytesProcessed();
  }
  public int getByteStartIndex(int byteNumber)
  {
    return mByteProcessor.getByteStartIndex(byteNumber);
  }

/**
 * returns the threshold used for a given index used to work out when a signal is return to 0 (usually)
 *  we only use a fixed value at the moment so index is not needed
 */

public int getNoiseThreshold(int index)
  {
    return mWaveIdentifier.getNoiseThreshold();
  }
  /**
   * Get the sample index at which the first Bit starts.
   */

  public int getFirstBitStartIndex(){
    return mBitProcessor.getFirstBitStartIndex();
  }

  /**
   * Get the sample index at which the last Bit ends.
   */

  public int getLastBitEndIndex(){

    return mBitProcessor.getLastBitEndIndex();
  }

  /**
   * Add a warning.
   *
   * @param position The position of the warning.
   * @param warning The text of the warning.
   */

  public void warning(int position, String warning){
    // Messages are appended in analysis order. clearMessages relies on the newest message being
    // the one furthest along.
    mLastMessageIndex = position;
    Message m = new Message(false,position,warning);
    mMessages.add(m);
    mNumWarnings++;
  }


  /**
   * Get the number of warnings and errors returned by last analysis.
   */

  public int numMessages(){
    return mNumWarnings+mNumErrors;
  }

  public int numWarnings(){
    return mNumWarnings;
  }

  /**
   * Add an error.
   *
   * @param position The position of the error.
   * @param error The text of the error.
   */

  public void error(int position, String error)
    {
      mLastMessageIndex = position;
      Message m = new Message(true,position,error);
      mMessages.add(m);
      mNumErrors++;
    }

    /**
     * Removes all messages with an index greater than the given index.
     * Used when analysis retries, to remove any old messages overlapping the retry.
     */

    public void clearMessages(int index)
    {
      // -1 means there are no messages.
      if (mLastMessageIndex == -1) return;
      // Messages are dropped from the end while the newest lies past index. The counters drop with
      // them, so the analyze loop limits count only the surviving messages.
      while (index < mLastMessageIndex && mMessages.size()>0)
        {
          Message m = (Message) mMessages.remove(mMessages.size()-1);
         if (debuggingWave(index))
           debugWaveMessage(index, "Removing message "+m.getText()+" at "+m.getIndex()+" when retrying at "+index);
          if (m.isError())
            mNumErrors--;
          else
            mNumWarnings--;
          if (mMessages.size()>0)
            {
              m = (Message) mMessages.get(mMessages.size()-1);
              mLastMessageIndex = m.getIndex();
            }
          else
            {
              mLastMessageIndex = -1;
            }
        }
    }

  /**
   * Get the number of serious errors returned by last analysis.
   */

  public int numErrors(){
    return mNumErrors;
  }


/**
   * Get the index of the given warning or error.
   *
   * @param messageNumber The number of the message.
   * @return Index of the warning or error.
   */

  public int getMessageIndex(int messageNumber){
    Message m = (Message)mMessages.get(messageNumber);
    return m.getIndex();
  }

  /**
   * Is the given message an error?
   *
   * @param messageNumber The number of the message.
   * @return True if message was a serious error, false if just a warning.
   */

  public boolean isMessageError(int messageNumber)
  {
    Message m = (Message) mMessages.get(messageNumber);
    return m.isError();
  }

  /**
   * Print all errors and warnings.
   */

  public void printMessages() {
      if (mProgramName != null)
        System.out.println("    Program name is '"+mProgramName+"'");
      int firstBit = getFirstBitStartIndex();
      for (int messageNumber = 0; messageNumber < mMessages.size(); messageNumber++)
      {
          Message m = (Message) mMessages.get(messageNumber);
          String where;
          // Messages placed before the first decoded bit are labelled as being before the start
          // rather than given an index.
          if (m.getIndex() < firstBit)
            where = "(before start)";
          else
            where = "("+m.getIndex()+")";

          if (m.isError())
            System.err.println("    ERROR: "+where+" "+m.getText());
          else
            System.out.println("    Warning: "+where+" "+m.getText());
      }
  }


  public Message[] getMessages(){
    return (Message[]) mMessages.toArray(new Message[mMessages.size()]);
  }

  public void setProgramName(String name)
    {
      mProgramName=name;
    }

    public String getProgramName()
    {
      return mProgramName;
    }

    public void setProgramNameBytes(byte[] bytes, int length)
    {
      // This keeps only the name's length, not the processor's whole 200-byte buffer.
      mProgramNameBytes = new byte[length];
      System.arraycopy(bytes,0,mProgramNameBytes,0,length);
    }

    public byte[] getProgramNameBytes()
    {
      return mProgramNameBytes;
    }
  /**
   * Clean up all references to objects.
   */

  public void cleanUp(){
    // After this the analyzer cannot analyze again, because the stages and the message list are
    // gone.
    mByteProcessor=null;
    mBitProcessor=null;
    mWaveProcessor=null;
    mWaveIdentifier.cleanUp();
    mWaveIdentifier = null;
    mMessages.clear();
    mMessages = null;
    mSample = null;
  }

  public void addAnalysisListener(AnalysisListener l){
    mListeners.add(l);
}

  private void fireAnalysisComplete(){
    // A HashSet gives no defined notification order, and a listener added twice is called once.
    Iterator it = mListeners.iterator();

    while (it.hasNext()){
      ((AnalysisListener)it.next()).analysisComplete(new AnalysisEvent(this));
    }
}


/**
  * Sets the debug levels
  */

  public void setDebugLevels(DebugLevels debugLevels){
    mDebugLevels = debugLevels;
  }


  /**
   * Write a debugging message, if wave debugging is on and the message is in range.
   *
   * @param position Position to which the message applies (index of wave).
   * @param message The message to display, if we need to debug.
   */

  public void debugWaveMessage(int position, String message){

    // mDebugLevels must be set before any analysis, because every debug check dereferences it,
    // including the one in clearMessages.
    if (mDebugLevels.mDebugWave && position >= mDebugLevels.mStart && position <= mDebugLevels.mEnd)
      debug("wave: ", position,message);
  }

  public void debugBitMessage(int position, String message){

    if (mDebugLevels.mDebugBit && position >= mDebugLevels.mStart && position <= mDebugLevels.mEnd)
      debug("bit : ", position,message);
  }

  public void debugByteMessage(int position, String message){
    if (mDebugLevels.mDebugByte && position >= mDebugLevels.mStart && position <= mDebugLevels.mEnd)
      debug("byte: ", position,message);
  }

  /**
   * Write a debug message to the debug writer.
   *
   * @param type Type of component to which the message applies.
   * @param message Message to display.
   */

  private void debug(String type, int position, String message){
    mDebugLevels.mWriter.print(type);
    // This zero-pads the position to 10 digits, so 42 prints as "0000000042: ".
    String s="000000000"+position+": ";
    s=s.substring(s.length()-12);
    mDebugLevels.mWriter.print(s);
    mDebugLevels.mWriter.println(message);
    mDebugLevels.mWriter.flush();
  }

  public final boolean debuggingWave(int position)
  {
   if (mDebugLevels.mDebugWave && position >= mDebugLevels.mStart && position <= mDebugLevels.mEnd)
     return true;
   else
     return false;
  }

  public final boolean debuggingBit(int position)
  {
  if (mDebugLevels.mDebugBit && position >= mDebugLevels.mStart && position <= mDebugLevels.mEnd)
    return true;
  else
    return false;
  }

  public final boolean debuggingByte(int position)
  {
  if (mDebugLevels.mDebugByte && position >= mDebugLevels.mStart && position <= mDebugLevels.mEnd)
    return true;
  else
    return false;
  }

  }
