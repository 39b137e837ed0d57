package sinclair.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nordezo.TestFiles;

/**
 * The library calls on ZX81 programs and the character set.
 */
public class ZX81BasicTest
{
   @Test
   public void comparesPrograms()
   {
      byte [] hello = TestFiles.pFile("HELLO");
      assertEquals(0, ZX81Basic.comparePrograms(hello, TestFiles.pFile("HELLO"), true, Integer.MAX_VALUE));
      // REM HELLO and REM HELP differ by one replacement and one deletion
      assertEquals(2, ZX81Basic.comparePrograms(hello, TestFiles.pFile("HELP"), true, Integer.MAX_VALUE));
      assertEquals(1, ZX81Basic.comparePrograms(hello, TestFiles.pFile("HELP"), false, 1));
   }

   @Test
   public void listsEveryRowOfATwoDimensionalArray()
   {
      // DIM A$(2,3) holding ABC and DEF: dimensions, their sizes, the characters
      byte [] array = new byte [] {2, 2, 0, 3, 0, 38, 39, 40, 41, 42, 43};
      StringBuffer buff = new StringBuffer();
      ZX81Basic.getArray(array, 0, array.length, buff, false, false);
      assertEquals("{{\"ABC\"},{\"DEF\"}}", buff.toString());
   }

   @Test
   public void distanceCountsEditsUpToTheAllowable()
   {
      byte [] kitten = "KITTEN".getBytes();
      assertEquals(3, Distance.getDistance(kitten, "SITTING".getBytes(), 10));
      assertEquals(6, Distance.getDistance(kitten, new byte[0], 10));
      assertEquals(2, Distance.getDistance(kitten, "SITTING".getBytes(), 2));
   }

   @Test
   public void translatesBothWays()
   {
      assertEquals("PRINT ", ZX81Translate.translateZX81ToASCII(245));
      assertEquals("REM ", ZX81Translate.translateZX81ToASCII(234));
      assertEquals("A", ZX81Translate.translateZX81ToASCII(38));
      assertEquals("a", ZX81Translate.translateZX81ToASCII(38 + 128));
      assertEquals("RND", ZX81Translate.translateZX81ToASCII(64));
      assertEquals("\"", ZX81Translate.translateZX81ToASCII((byte)11));
      for (int code = 0; code < 256; code++)
      {
         String text = ZX81Translate.translateZX81ToASCII(code);
         boolean character = (code == 0 || code > 10) && (code < 64 || (code >= 166 && code < 192));
         if (character)
            assertEquals(code, ZX81Translate.translateASCIIToZX81(text.charAt(0)));
      }
      assertEquals(-1, ZX81Translate.translateASCIIToZX81('!'));
      assertTrue(ZX81Translate.checkTranslatableToZX81("HELLO 1+2=3"));
      assertTrue(!ZX81Translate.checkTranslatableToZX81("HI!"));

      StringBuffer buff = new StringBuffer();
      ZX81Translate.translateASCIIToZX81("  10 ", buff);
      assertEquals("\u0000\u0000\u001D\u001C\u0000", buff.toString());
      assertEquals("\u0035\u0037\u002E\u0033\u0039\u0000", ZX81Translate.expandZX81(245));
      assertEquals("\u00A6", ZX81Translate.expandZX81(166));
      assertEquals("", ZX81Translate.expandZX81(100));
   }
}
