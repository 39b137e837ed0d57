package nordezo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import nordezo.impl.zx81.ZX81SampleAnalyzerFactory;
import nordezo.zx81.DebugLevels;
import nordezo.zx81.Preferences;
import nordezo.zx81.TapeConverterParameters;

/**
 * Makes the .P files and samples that the tests use.
 */
public class TestFiles
{
   /**
    * Returns a .P file: 10 REM text, 20 PRINT "HI", 30 LET A=5; a display
    * showing HELLO; the variables A=5 and B$="HI".
    */
   public static byte [] pFile(String text)
   {
      ByteArrayOutputStream prog = new ByteArrayOutputStream();
      line(prog, 10, cat(new int [] {0xEA}, zx(text)));
      line(prog, 20, cat(new int [] {0xF5, 11}, cat(zx("HI"), new int [] {11})));
      // PFileUtils lists the six bytes after "A=5" as [5.0,131,32,0,0,0]. For "HELLO" the program
      // is 11 + 10 + 15 = 36 bytes.
      line(prog, 30, cat(new int [] {0xF1}, cat(zx("A=5"), new int [] {0x7E, 0x83, 0x20, 0, 0, 0})));
      ByteArrayOutputStream rest = new ByteArrayOutputStream();
      // The display is a 0x76, then HELLO, then 24 more 0x76 bytes, so displayLength is 1 + 5 + 1
      // + 23 = 30.
      write(rest, cat(new int [] {0x76}, cat(zx("HELLO"), new int [] {0x76})));
      for (int i = 0; i < 23; i++)
         rest.write(0x76);
      int displayLength = rest.size();
      write(rest, cat(new int [] {0x66, 0x83, 0x20, 0, 0, 0, 0x47, 2, 0}, cat(zx("HI"), new int [] {0x80})));
      // The program starts right after the 116 system variable bytes (0x4009 + 116 = 0x407D). For
      // "HELLO" dFile is 16509 + 36 = 16545 and vars is 16575, the value PFileUtilsTest expects.
      int dFile = 0x407D + prog.size();
      int vars = dFile + displayLength;
      // This is vars plus the 12 variable bytes: 16587 for "HELLO".
      int eLine = 0x407D + prog.size() + rest.size();
      // Covers addresses 0x4009 to 0x407C; put() indexes it from 0x4009.
      byte [] sysVars = new byte[116];
      put(sysVars, 0x400C, dFile);
      put(sysVars, 0x4010, vars);
      put(sysVars, 0x4014, eLine);
      put(sysVars, 0x4028, 55);
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      file.write(sysVars, 0, sysVars.length);
      file.write(prog.toByteArray(), 0, prog.size());
      file.write(rest.toByteArray(), 0, rest.size());
      return file.toByteArray();
   }

   /** Returns the ZX81 codes of a text of spaces, digits, letters and '='. */
   public static int [] zx(String text)
   {
      // Only space, '=', '0'-'9' and 'A'-'Z' map as intended. Any other character still gives a
      // number without an error: 'a' gives 70. As examples, 'H' gives 38 + 7 = 45 and '5' gives
      // 33.
      int [] codes = new int[text.length()];
      for (int i = 0; i < codes.length; i++)
      {
         char c = text.charAt(i);
         codes[i] = (c == ' ') ? 0 : (c == '=') ? 20 : Character.isDigit(c) ? 28 + c - '0' : 38 + c - 'A';
      }
      return codes;
   }

   /** Returns the ZX81 codes of a text as bytes. */
   public static byte [] zxBytes(String text)
   {
      int [] codes = zx(text);
      // Codes of the supported characters are at most 63, so the cast keeps them.
      byte [] bytes = new byte[codes.length];
      for (int i = 0; i < codes.length; i++)
         bytes[i] = (byte)codes[i];
      return bytes;
   }

   private static void line(ByteArrayOutputStream out, int number, int [] body)
   {
      // The line number is written high byte first. The length is written low byte first with a
      // zero high byte, so a body must stay under 255 bytes. The length counts the closing 0x76.
      write(out, new int [] {number >> 8, number & 255, body.length + 1, 0});
      write(out, body);
      out.write(0x76);
   }

   private static int [] cat(int [] a, int [] b)
   {
      int [] result = new int[a.length + b.length];
      System.arraycopy(a, 0, result, 0, a.length);
      System.arraycopy(b, 0, result, a.length, b.length);
      return result;
   }

   private static void write(ByteArrayOutputStream out, int [] values)
   {
      for (int i = 0; i < values.length; i++)
         out.write(values[i]);
   }

   private static void put(byte [] sysVars, int address, int value)
   {
      // Little-endian. The address must lie in 0x4009..0x407B so that both bytes fit.
      sysVars[address - 0x4009] = (byte)value;
      sysVars[address - 0x4009 + 1] = (byte)(value >> 8);
   }

   /** Writes bytes to a file. */
   public static File writeFile(File file, byte [] bytes) throws IOException
   {
      FileOutputStream out = new FileOutputStream(file);
      out.write(bytes);
      out.close();
      return file;
   }

   /**
    * Analyzes a sample as the window does, with the given parameters.
    */
   public static MultiSampleAnalyzer analyze(Sample sample, TapeConverterParameters parameters) throws IOException
   {
      ZX81SampleAnalyzerFactory factory = new ZX81SampleAnalyzerFactory(sample, parameters.getAnalyzerParameters());
      factory.setDebugLevels(new DebugLevels(new Preferences("no-such-preferences", "")));
      MultiSampleAnalyzer analyzer = new MultiSampleAnalyzer(sample, factory, parameters);
      analyzer.analyze(parameters.getBeginIndex(), 50, 1000, false);
      return analyzer;
   }

   /**
    * Analyzes a sample with new parameters.
    */
   public static MultiSampleAnalyzer analyze(Sample sample) throws IOException
   {
      TapeConverterParameters parameters = new TapeConverterParameters(new Properties());
      // Keys for per-sample settings include the sample name, as TapeConverterParametersTest
      // shows.
      parameters.setSampleName("tape.wav");
      return analyze(sample, parameters);
   }

   /**
    * Runs a program's main class in a new JVM on the tests' class path, as its user does.
    *
    * @return What it printed, standard output then standard error.
    */
   public static String run(String [] systemProperties, String mainClass, String [] args) throws Exception
   {
      java.util.List command = new java.util.ArrayList();
      command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
      command.add("-cp");
      command.add(System.getProperty("java.class.path"));
      for (int i = 0; i < systemProperties.length; i++)
         command.add(systemProperties[i]);
      command.add(mainClass);
      for (int i = 0; i < args.length; i++)
         command.add(args[i]);
      ProcessBuilder builder = new ProcessBuilder(command);
      // One merged stream lets the single read below drain everything, so the child never blocks
      // on a full error pipe.
      builder.redirectErrorStream(true);
      Process process = builder.start();
      InputStream in = process.getInputStream();
      // The output is read to its end before waitFor; otherwise a child with more output than the
      // pipe holds would never finish.
      String output = new String(in.readAllBytes());
      process.waitFor();
      return output;
   }

   /**
    * Writes signed 8 bit mono data as a 16 bit WAV file; with two channels the
    * second holds the signal a sixteenth as loud.
    */
   public static File writeWav16(File file, byte [] data, float rate, int channels) throws IOException
   {
      return writeWav(file, data, rate, channels, 16);
   }

   /**
    * Writes signed 8 bit mono data as a little-endian WAV file of the given
    * sample size; with two channels the second holds the signal a sixteenth as loud.
    */
   public static File writeWav(File file, byte [] data, float rate, int channels, int bits) throws IOException
   {
      int size = bits / 8;
      byte [] out = new byte[data.length * size * channels];
      for (int i = 0; i < data.length; i++)
         for (int c = 0; c < channels; c++)
         {
            // The first channel puts the 8-bit value in the top byte. The second shifts 4 bits
            // less, a sixteenth as loud: at 16 bits, 100 gives 25600 and 1600. With two channels,
            // bits must be at least 12.
            int value = (c == 0) ? data[i] << (bits - 8) : data[i] << (bits - 12);
            // Bytes go low byte first, matching the little-endian format below, and each frame
            // interleaves the channels.
            for (int b = 0; b < size; b++)
               out[(i * channels + c) * size + b] = (byte)(value >> (8 * b));
         }
      javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(rate, bits, channels, true, false);
      // The stream length is counted in frames, one per input value.
      javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
            new java.io.ByteArrayInputStream(out), format, data.length), javax.sound.sampled.AudioFileFormat.Type.WAVE, file);
      return file;
   }
}
