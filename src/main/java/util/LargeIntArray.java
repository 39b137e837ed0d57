package util;

/**
 * A list of ints that grows as values are added.
 */
public class LargeIntArray {

    private int[] mValues;
    private int mLength;

    /**
     * Constructs an empty array.
     */
    public LargeIntArray() {
        this(1024);
    }

    /**
     * Constructs an empty array.
     *
     * @param initialSize The number of values it holds before it grows.
     */
    public LargeIntArray(int initialSize) {
        mValues = new int[Math.max(1, initialSize)];
    }

    /**
     * Adds a value at the end.
     */
    public void add(int value) {
        if (mLength == mValues.length) {
            int[] values = new int[mValues.length * 2];
            System.arraycopy(mValues, 0, values, 0, mLength);
            mValues = values;
        }
        mValues[mLength++] = value;
    }

    /**
     * Removes the last value.
     */
    public void remove() {
        if (mLength > 0)
            mLength--;
    }

    /**
     * Returns the value at the index.
     */
    public int get(int index) {
        if (index >= mLength)
            throw new ArrayIndexOutOfBoundsException(index);
        return mValues[index];
    }

    /**
     * Removes all values.
     */
    public void clear() {
        mLength = 0;
    }
}
