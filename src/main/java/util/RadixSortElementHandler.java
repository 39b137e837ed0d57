package util;

/**
 * Gives RadixSort access to the keys of the elements it sorts.
 */
public interface RadixSortElementHandler {

  /**
   * Gets the slot (0 to 255) of the element at the key index; 0 past its end.
   */
  public int getSlot(Object element, int keyIndex);

  /**
   * Gets the key of the element at the key index.
   */
  public int getKey(Object element, int keyIndex);

  /**
   * Returns the number of keys of the element.
   */
  public int length(Object element);

  /**
   * Returns a String representation of the element.
   */
  public String toString(Object element);
}
