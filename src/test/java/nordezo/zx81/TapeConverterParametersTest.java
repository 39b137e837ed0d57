/*
 * Checks how TapeConverterParameters stores settings in a Properties object. A key holds a value
 * only when it differs from the default. Keys are rooted at the class name and the sample name,
 * and file-level keys also at the file's number or name. The test then saves the settings to a
 * configuration file and loads them into new parameters, whose values appear only once
 * setSampleName is called with the same name.
 */
package nordezo.zx81;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nordezo.impl.zx81.ZX81SampleAnalyzerParameters;

/**
 * The settings of a sample: defaults, key roots, and the configuration file.
 */
public class TapeConverterParametersTest
{
   @Rule
   public TemporaryFolder mFolder = new TemporaryFolder();

   @Test
   public void keepsOnlyChangedValuesUnderTheSampleAndFileKeys() throws Exception
   {
      Properties props = new Properties();
      TapeConverterParameters params = new TapeConverterParameters(props);
      boolean [] isDefault = new boolean[1];
      // isDefault is a one-element out array that the getter sets when it returned the default.
      assertEquals(2, params.getMinSecondsGap(isDefault));
      assertTrue(isDefault[0]);
      assertEquals(-1, params.getNumExpectedFiles());
      assertEquals(1, params.getAnalyzerParameters().length);
      assertEquals(null, params.getDefaults().getFileName());

      params.setSampleName("tape.wav");
      assertTrue(params.setChannel(1));
      // setChannel reports whether the value changed, so setting 1 again returns false.
      assertTrue(!params.setChannel(1));
      assertTrue(params.setInvert(true));
      assertEquals("1", props.getProperty("TapeConverter.tape.wav.channel"));
      assertTrue(params.setChannel(-1));
      // Setting the channel back to -1 leaves no key for it.
      assertEquals(null, props.getProperty("TapeConverter.tape.wav.channel"));

      params.getDefaults().setNoiseThreshold(8);
      assertEquals("8", props.getProperty("ZX81SampleAnalyzer.tape.wav.noise"));
      params.setNumFiles(2);
      ZX81SampleAnalyzerParameters [] files = params.getAnalyzerParameters();
      assertEquals(2, files.length);
      // File 2 takes the sample's noise threshold of 8 and still reports it as a default, since
      // nothing is set at file level.
      assertEquals(8, files[1].getNoiseThreshold(isDefault));
      assertTrue(isDefault[0]);
      files[1].setMaxGap(80);
      files[1].setFileName("HELLO");
      params.fileNamesUpdated();
      assertEquals("80", props.getProperty("ZX81SampleAnalyzer.tape.wav.HELLO.maxGap"));
      // Once the file is named, its keys move from its number (2 for index 1) to the name HELLO.
      assertEquals(null, props.getProperty("ZX81SampleAnalyzer.tape.wav.2.maxGap"));

      File config = mFolder.newFile("tape.cfg");
      params.saveConfigFile(config);
      TapeConverterParameters loaded = new TapeConverterParameters(new Properties());
      loaded.loadConfigFile(config);
      // Loaded values are seen only after the sample name is set, because the keys are rooted at
      // that name.
      loaded.setSampleName("tape.wav");
      assertEquals(config, loaded.getConfigFile());
      assertTrue(loaded.getInvert());
      // The stored channel of -1 was removed, and the channel reads as 0 after loading.
      assertEquals(0, loaded.getChannel());
      // A file with no name is listed by its number from 1.
      assertEquals("[1, HELLO]", java.util.Arrays.toString(loaded.getFileNames()));
      assertEquals(80, loaded.getAnalyzerParameters()[1].getMaxGap());
      assertEquals(8, loaded.getAnalyzerParameters()[0].getNoiseThreshold());
      // The minimum gap was never set and comes back as its default of 48.
      assertEquals(48, loaded.getAnalyzerParameters()[0].getMinGap());
      loaded.setSampleName("other.wav");
      // Settings of tape.wav do not carry over to another sample name.
      assertTrue(!loaded.getInvert());
   }
}
