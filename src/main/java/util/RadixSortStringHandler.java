package util;

/**
 * RadixSortStringHandler is a bean passed to the
 * radix sort methods of RadixSort to manipulate Strings.
 *
 */
public final class RadixSortStringHandler implements RadixSortElementHandler {

  /**
   * Gets the low byte of the character at the index, or 0 past the end.
   * @param element The String
   * @param keyIndex The index
   */
  public int getSlot(Object element, int keyIndex) {
    String e = (String) element;
    return keyIndex < e.length() ?
            ((int) e.charAt(keyIndex)) & 0xFF : 0;
  }

  /**
   * Gets the key at the index keyIndex.
   * @param element The String
   * @param keyIndex The index
   */
  public int getKey(Object element, int keyIndex) {
    String e = (String) element;
    return e.charAt(keyIndex);
  }

  /**
   * Returns the length of the String.
   * @param element The String
   */
  public int length(Object element) {
    String e = (String) element;
    return e.length();
  }

  /**
   * Returns a string representation
   * @param element The String
   */
  public String toString(Object element) {
    String e = (String) element;
    return e;
  }

}
