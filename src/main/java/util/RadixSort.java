package util;

/**
 * RadixSort is a class that implements a radix-sort algorithm. It sorts by
 * successive keys of one byte each (256 slots). Currently supports arrays of
 * type byte[][] and String[], or any array with a suitable element handler.
 *
 */
public class RadixSort {

  /**
   * Sorts byte arrays or Strings.
   * @param entries The array to sort, of type byte[][] or String[]
   */
  public static void radixSort(Object[] entries) {
    if (entries.length == 0)
      return;
    else if (entries instanceof byte[][])
      radixSort(entries, 0, 0, entries.length, new RadixSortByteArrayHandler());
    else if (entries instanceof String[])
      radixSort(entries, 0, 0, entries.length, new RadixSortStringHandler());
    else
      throw new IllegalArgumentException("Array type " +
                                          entries.getClass() +
                                          " not supported");
  }

  /**
   * Sorts elements of an Object array.
   * @param entries The array to sort
   * @param handler Gives access to the keys of each element
   */
  public static void radixSort(Object[] entries, RadixSortElementHandler handler) {
    radixSort(entries, 0, 0, entries.length, handler);
  }

  private static void radixSort(Object[] entries,
                                int keyIndex,
                                int start,
                                int end,
                                RadixSortElementHandler handler) {
    // Most significant key first, with one bucket pass per key index. getSlot must return 0 to
    // 255, or indexing counts fails.
    int[] counts = new int[256];
    boolean done = true;
    int variety = 0;

    for (int i = start; i < end; i++) {
      int slot = handler.getSlot(entries[i], keyIndex);
      if (slot < 0) {
        System.out.println("Error! slot " + slot + " < 0! " +
                           handler.toString(entries[i]));
        System.exit(0);
      }
      // done stays true only if no element has a key past keyIndex.
      if (handler.length(entries[i]) > keyIndex + 1)
        done = false;
      counts[slot]++;
      if (counts[slot] == 1)
        variety++;
    }

    // All elements share this key, so redistribution is skipped.
    if (variety == 1) { // all the same
      if (!done)                // recurse
        radixSort(entries, keyIndex + 1, start, end, handler);
      return;                   // all done
    }

    // find offsets

    int offset = 0;
    int[] offsets = new int[257];
    // offsets[i] starts at the first index of bucket i and, after placement, holds its end, hence
    // start + offsets[i] - counts[i] below. Counts of 2 then 3 give the second bucket 2 to 5.
    for (int i = 0; i < counts.length; i++) {
      offsets[i] = offset;
      offset += counts[i];
    }
    offsets[256] = offset;

    // Input order is kept within each bucket.
    Object[] sorted = new Object[end - start];

    for (int i = start; i < end; i++) {
      int slot = handler.getSlot(entries[i], keyIndex);
      sorted[offsets[slot]] = entries[i];
      offsets[slot]++;
    }

    // copy back

    System.arraycopy(sorted, 0, entries, start, end - start);

    if (!done) {
      // Single buckets are already in place. Pairs are ordered directly instead of by another
      // 256-slot pass.
      for (int i = 0; i < counts.length; i++)
        if (counts[i] > 2)
          radixSort(entries, keyIndex + 1, start + offsets[i] - counts[i],
                    start + offsets[i], handler);
        else if (counts[i] == 2)
          directCompare(entries, keyIndex + 1, start + offsets[i] - counts[i],
                        handler);
    }
  }

  // order the two entries at start and start + 1, lesser first

  private static void directCompare(Object[] lines,
                                    int keyIndex,
                                    int start,
                                    RadixSortElementHandler handler) {
    int len1 = handler.length(lines[start]);
    int len2 = handler.length(lines[start + 1]);
    // The extra step reaches the index where the shorter element ends, so a prefix sorts first.
    int checkLen = Math.min(len1, len2) + 1;

    for (;keyIndex < checkLen; keyIndex++) {
      if (len1 == keyIndex)     // line 1 came first
        return;
      int key1 = handler.getKey(lines[start], keyIndex);
      int key2 = (len2 == keyIndex) ? -1 : handler.getKey(lines[start + 1], keyIndex);
      if (len2 == keyIndex || key1 > key2) { // line 2 came first
        Object temp = lines[start];
        lines[start] = lines[start + 1];
        lines[start + 1] = temp;
        return;
      }
      if (key1 < key2) // line 1 came first
        return;
    }
  }
}
