package nordezo;

/**
 * Creates the analyzer of each file found in a sample.
 */
public interface SampleAnalyzerFactory
{
   /**
    * Create and set up a SampleAnalyzer for the file of the given number.
    *
    * @param index The number of the file (0 for the first).
    * @return The analyzer.
    */
   public SampleAnalyzer create(int index);
}
