/*
 * Checks RadixSort on byte arrays, strings and on elements keyed through a
 * RadixSortElementHandler, then checks BlockSequence as blocks are added over one another, looked
 * up and removed again. Each test builds its input, runs the calls and compares the outcome with
 * the expected order or lookups.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The radix sort and the block sequence the analysis keeps its waves, bits and bytes in.
 */
public class UtilTest
{
   @Test
   public void radixSortSortsByteArraysStringsAndHandledElements()
   {
      // Bytes compare as unsigned, so (byte)200 sorts last, a prefix such as {1, 2} comes before
      // {1, 2, 3}, and duplicates are kept.
      byte [][] bytes = {{3, 1}, {1, 2, 3}, {(byte)200}, {1, 2}, {3}, {1, 2}};
      RadixSort.radixSort(bytes);
      assertArrayEquals(new byte [][] {{1, 2}, {1, 2}, {1, 2, 3}, {3}, {3, 1}, {(byte)200}}, bytes);
      byte [][] zeros = {{1}, {0, 3}, {0, 1}, {0, 2}};
      RadixSort.radixSort(zeros);
      assertArrayEquals(new byte [][] {{0, 1}, {0, 2}, {0, 3}, {1}}, zeros);

      String [] strings = {"PRINT", "LET", "POKE", "PAUSE", "LIST", "P", "PRINT"};
      RadixSort.radixSort(strings);
      assertArrayEquals(new String [] {"LET", "LIST", "P", "PAUSE", "POKE", "PRINT", "PRINT"}, strings);
      String [] wide = {"\u0200", "\u0101", "b", "\u0100"};
      RadixSort.radixSort(wide);
      assertArrayEquals(new String [] {"b", "\u0100", "\u0101", "\u0200"}, wide);

      // sort line numbers high byte first
      Integer [] numbers = {new Integer(300), new Integer(10), new Integer(256), new Integer(20)};
      RadixSort.radixSort(numbers, new RadixSortElementHandler() {
         public int getSlot(Object element, int keyIndex) { return getKey(element, keyIndex); }
         // Key 0 is the high byte and key 1 the low byte; 300 gives keys 1 and 44 and 256 gives 1
         // and 0, so 256 sorts before 300.
         public int getKey(Object element, int keyIndex) { return (((Integer)element).intValue() >> (8 - 8 * keyIndex)) & 0xFF; }
         public int length(Object element) { return 2; }
         public String toString(Object element) { return element.toString(); }
      });
      assertArrayEquals(new Integer [] {new Integer(10), new Integer(20), new Integer(256), new Integer(300)}, numbers);
   }

   @Test
   public void aBlockReplacesTheBlocksItOverlaps()
   {
      BlockSequence blocks = new BlockSequence(2);
      blocks.initialize();
      blocks.addBlock(10, 20, 1);
      blocks.addBlock(30, 40, 2);
      // The asserts expect only 5..15 and 20..25 to remain, so 30..40 is gone too.
      blocks.addBlock(5, 15, 3);
      blocks.addBlock(20, 25, 4);
      assertEquals(2, blocks.length());
      assertEquals(0, blocks.getValue(4));
      assertEquals(3, blocks.getValue(12));
      assertEquals(0, blocks.getValue(17));
      assertEquals(4, blocks.getValue(22));
      assertEquals(0, blocks.getValue(35));
      int [] pos = new int[2];
      blocks.getBlockNumber(22, pos);
      assertArrayEquals(new int [] {1, 2}, pos);
      // isBlockEnd gives the index of the block ending there, 15 for block 0 and 25 for block 1,
      // and -1 elsewhere.
      assertEquals(0, blocks.isBlockEnd(15));
      assertEquals(1, blocks.isBlockEnd(25));
      assertEquals(-1, blocks.isBlockEnd(22));
      // Removing 20..25 leaves block 0, which still ends at 15.
      blocks.removeLastBlock();
      assertEquals(0, blocks.getValue(22));
      assertEquals(15, blocks.getBlockEnd(0));

      // a block replaced after a lookup: the next index is looked up again
      blocks.addBlock(20, 25, 4);
      blocks.addBlock(30, 40, 5);
      assertEquals(4, blocks.getValue(23));
      blocks.removeLastBlock();
      blocks.removeLastBlock();
      blocks.addBlock(16, 18, 6);
      blocks.addBlock(19, 30, 7);
      assertEquals(7, blocks.getValue(24));
   }
}
