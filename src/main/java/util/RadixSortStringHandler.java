package util;

/**
 * RadixSortStringHandler is a bean passed to the
 * radix sort methods of RadixSort to manipulate Strings.
 *
 */
public final class RadixSortStringHandler implements RadixSortElementHandler {

  /**
   * Gets the byte at the index, or 0 past the end: each character is two
   * keys, its high byte then its low byte.
   * @param element The String
   * @param keyIndex The index
   */
  public int getSlot(Object element, int keyIndex) {
    return keyIndex < length(element) ? getKey(element, keyIndex) : 0;
  }

  /**
   * Gets the key at the index keyIndex: the high byte of the character at
   * half of it if it is even, else its low byte.
   * @param element The String
   * @param keyIndex The index
   */
  public int getKey(Object element, int keyIndex) {
    String e = (String) element;
    // High byte first, so keys order as the char values do: 'A' (0x0041) gives 0x00 at keyIndex 0
    // and 0x41 at keyIndex 1. keyIndex 3 is the low byte of char 1.
    return (e.charAt(keyIndex / 2) >> ((keyIndex % 2 == 0) ? 8 : 0)) & 0xFF;
  }

  /**
   * Returns the number of keys of the String, two for each character.
   * @param element The String
   */
  public int length(Object element) {
    String e = (String) element;
    return 2 * e.length();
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
