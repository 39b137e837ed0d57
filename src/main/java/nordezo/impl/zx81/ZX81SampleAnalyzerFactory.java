package nordezo.impl.zx81;

import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.SampleAnalyzerFactory;
import nordezo.zx81.DebugLevels;

/**
 * Creates and sets up a ZX81SampleAnalyzer at a given index.
 */

public class ZX81SampleAnalyzerFactory implements SampleAnalyzerFactory{

  /** Sample to analyze. */
  private Sample mSample;

 /** Parameters. */
  private ZX81SampleAnalyzerParameters [] mParameters;

  /** Object that keeps information about what/where debugging should be done. */
  private DebugLevels mDebugLevels;



  /**
   * Create the factory.
   *
   * @param sample The audio sample.
   * @param parameters The parameters, one set per analyzer index (the last is reused for higher indices).
   */

  public ZX81SampleAnalyzerFactory(Sample sample, ZX81SampleAnalyzerParameters [] parameters)
  {
    mSample = sample;
    mParameters = parameters;
  }

  /**
   * Create and setup a SampleAnalyzer object at the given index.
   *
   * @param index Index for which to create an analyzer.
   * @return The SampleAnalyzer object.
   */

  public SampleAnalyzer create(int index){
    // Indices past the end reuse the last set, so with 3 sets index 5 uses set 2. The array must
    // not be empty.
    int i = Math.min(mParameters.length-1,index);
    ZX81SampleAnalyzer sampleAnalyzer = new ZX81SampleAnalyzer(mSample, mParameters[i]);
    // setDebugLevels must be called before create, because the analyzer reads these levels on
    // every debug check.
    sampleAnalyzer.setDebugLevels(mDebugLevels);
    return sampleAnalyzer;
  }

  /**
   * Set the debugging levels
   *
   * @param debugLevels The debugging levels to use.
   */

  public void setDebugLevels(DebugLevels debugLevels)
  {
    mDebugLevels = debugLevels;
  }


}
