package util;

/**
 * RadixSortByteArrayHandler is a bean passed to the
 * radix sort methods of RadixSort to manipulate byte arrays.
 *
 */
public final class RadixSortByteArrayHandler implements RadixSortElementHandler {

  /**
   * Gets the unsigned byte at the index, or 0 past the end.
   * @param element The byte array
   * @param keyIndex The index
   */
  public int getSlot(Object element, int keyIndex) {
    byte[] e = (byte[]) element;
    // Masking turns signed bytes into 0 to 255, so (byte) -1 sorts as 255, after 0x7F. Past the
    // end reads as 0.
    return keyIndex < e.length ? e[keyIndex] & 0xFF : 0;
  }

  /**
   * Gets the key at the index
   * @param element The byte array
   * @param keyIndex The index
   */
  public int getKey(Object element, int keyIndex) {
    // No bounds check is made: callers ask only for keyIndex below length.
    byte[] e = (byte[]) element;
    return e[keyIndex] & 0xFF;
  }

  /**
   * Returns the length of the element
   * @param element The byte array
   */
  public int length(Object element) {
    byte[] e = (byte[]) element;
    return e.length;
  }

  /**
   * Returns a String representation of the element
   * @param element The byte array
   */
  public String toString(Object element) {
    byte[] e = (byte[]) element;
    return new String(e);
  }
}
