package util;

/**
 *
 * Provides an efficient representation of a value associated with each position
 * of a potentially large sequence, stored as a series of blocks.<p>
 *
 * Note that indexing is by base 0, rather than base 1.
 *
 */
public class BlockSequence {

    /**
     * Parallel arrays: block i covers [mStarts[i], mEnds[i]) with value mValues[i]. addBlock keeps
     * each block starting at or after the previous end, which findPosition relies on.
     */
    private LargeIntArray mStarts;
    private LargeIntArray mEnds;
    private LargeIntArray mValues;
    private int mNumBlocks;
    private int mFirstBlockStart;
    private int mFirstBlockEnd;
    private int mLastBlockEnd;
    /**
     * Cache for the sequential shortcut in findPosition: the last index looked up, its block and
     * that block's end. -9999 marks the cache as unusable.
     */
    private int mPreviousFindIndex;
    private int mPreviousFindPosition;
    private int mPreviousFindBlockEnd;


    /**
     * Constructs an empty BlockSequence.
     */
    public BlockSequence() {
        mValues = new LargeIntArray();
        mStarts = new LargeIntArray();
        mEnds = new LargeIntArray();
    }


    /**
     * Constructs an empty BlockSequence.
     *
     * @param initialSize The size of its internal arrays.
     */
    public BlockSequence(int initialSize) {
        mValues = new LargeIntArray(initialSize);
        mStarts = new LargeIntArray(initialSize);
        mEnds = new LargeIntArray(initialSize);
    }


    /**
     * Initializes the BlockSequence.
     */
    public void initialize() {
        mValues.clear();
        mStarts.clear();
        mEnds.clear();
        mNumBlocks = 0;
        mFirstBlockStart = -1;
        mFirstBlockEnd = -1;
        mLastBlockEnd = -1;
        mPreviousFindPosition = -1;
        mPreviousFindBlockEnd = -1;
        mPreviousFindIndex = -9999;
    }


  /**
   * Adds one block to the BlockSequence.
   * The interval [<code>start</code>, <code>end</code>) defines the range of the value.
   * Blocks that end after <code>start</code> are removed first.
   * @param start The index to start from
   * @param end The index to end at
   * @param value The associated value
   */
    public void addBlock(int start, int end, int value) {
        if (end == 0) {
            throw new IllegalArgumentException("Cannot add block ending at 0");
        }
        // Later blocks are dropped whole, not trimmed. With [0,10) and [10,20), adding [15,30)
        // removes [10,20), leaving a gap from 10 to 14 that reads as 0.
        while (start < mLastBlockEnd) {
            removeLastBlock();
        }
        if (mFirstBlockStart == -1) {
            mFirstBlockStart = start;
            mFirstBlockEnd = end;
        }
        mStarts.add(start);
        mEnds.add(end);
        mValues.add(value);
        mNumBlocks++;
        mLastBlockEnd = end;
    }


    /**
     * Removes the last block in this BlockSequence.
     */
    public void removeLastBlock() {
        if (mNumBlocks > 0) {
            mStarts.remove();
            mEnds.remove();
            mValues.remove();
            mNumBlocks--;
            // The cached position may name the removed block.
            mPreviousFindIndex = -9999;
            if (mNumBlocks == 0) {
                mFirstBlockStart = -1;
                mFirstBlockEnd = -1;
                mLastBlockEnd = -1;
            } else {
                mLastBlockEnd = mEnds.get(mNumBlocks - 1);
            }
        }
    }


    /**
     * Checks to see if the provided index represents a block end.
     *
     * @param index The index to test
     * @return int The block position (otherwise -1)
     */
    public int isBlockEnd(int index) {
        // Ends are exclusive, so a block ending at index last covers index - 1.
        int position = findPosition(index - 1);
        if ((position < mNumBlocks) && (index == mEnds.get(position))) {
            return position;
        } else {
            return -1;
        }
    }


    /**
     * A method to find out which block the provided index
     * falls into.
     *
     * Consecutive lookups are answered from the previous result;
     * otherwise interpolation is used to improve on binary search,
     * relying on the block ends tending to be roughly linear.
     *
     * @param index The index to find
     * @return int The number of the relevant block
     */
    private int findPosition(int index) {
        // Returns the first block ending after index: the block holding it, or the next one if
        // index is in a gap, so callers must check the start. mNumBlocks means at or past the last
        // end.
        if (index < mFirstBlockEnd) {
            return 0;
        }
        if (index >= mLastBlockEnd) {
            return mNumBlocks;
        }
        int oldFindIndex = mPreviousFindIndex;
        mPreviousFindIndex = index;
        // One past the previous lookup either stays in the cached block or, having reached its
        // end, falls into the very next block.
        if (index == oldFindIndex + 1) {
            if (index < mPreviousFindBlockEnd) {
                return mPreviousFindPosition;
            } else {
                mPreviousFindPosition++;
                mPreviousFindBlockEnd = mEnds.get(mPreviousFindPosition);
                return mPreviousFindPosition;
            }
        }
        // The loop keeps mEnds[rangeStart-1] <= index < mEnds[rangeEnd]. Every miss shrinks the
        // range, and the loop exits only by returning.
        int rangeStart = 1;
        int rangeEnd = mNumBlocks - 1;
        int testPos = getFindPosition(rangeStart, rangeEnd, index);
        while (true) {
            int previousEnd = mEnds.get(testPos - 1);
            if (index >= previousEnd) {
                int end = mEnds.get(testPos);
                if (index < end) {
                    mPreviousFindPosition = testPos;
                    mPreviousFindBlockEnd = end;
                    return testPos;
                } else {
                    rangeStart = testPos + 1;
                }
            } else {
                rangeEnd = testPos;
            }
            testPos = getFindPosition(rangeStart, rangeEnd, index);
        }
    }


    /**
     * Private method for working out where in the array to look in
     * next during a find search.
     *
     * @param start The index to start from
     * @param end The index to end at
     * @param index The actual index
     * @return int The result
     */
    private final int getFindPosition(int start, int end, int index) {
        int startIndex = mEnds.get(start - 1);
        int endIndex = mEnds.get(end);
        if ((index < startIndex) || (index > endIndex)) {
            System.out.println("Error whilst searching: index out of range: "+startIndex+","+index+","+endIndex);
        }
        // Linear guess between the bounding ends, landing within [start, end). Ends 100 and 300
        // with start 1, end 5 and index 200 give 1 + (int)(4 * 0.5) = 3.
        double ratio = (double) (index - startIndex) / (endIndex - startIndex);
        return start + (int) ((end - start) * ratio);
    }


    /**
     * Copies the points values for some contiguous region into user
     * provided storage.
     *
     * @param values The result
     * @param start The index to start from
     */
    public void getValues(int[] values, int start) {

        int position = findPosition(start);
        int end = start + values.length;
        // With no block at or after start, every entry stays below blockStart and becomes 0.
        int blockStart = end;
        int blockEnd = 0;
        int blockValue = 0;

        if (position < mNumBlocks) {
            blockStart = mStarts.get(position);
            blockEnd = mEnds.get(position);
            blockValue = mValues.get(position);
        }

        for (int i = start; i < end; i++) {
            if (i < blockStart) {
                values[i - start] = 0;
            } else if (i < blockEnd) {
                values[i - start] = blockValue;
            } else {
                // Nothing is written on this pass. Each pass advances either i or position, so the
                // loop ends.
                position++;
                if (position < mNumBlocks) {
                    blockStart = mStarts.get(position);
                    blockEnd = mEnds.get(position);
                    blockValue = mValues.get(position);
                } else {
                    blockStart = end; // To catch ends
                }
                // Re-examine this index against the next block
                i--;
            }
        }
    }


    /**
     * Returns the value associated with a precise position in the data, or 0 if no
     * value was defined.
     *
     * @param index The index to get the value from
     * @return int The associated value
     */
    public int getValue(int index) {

        int position = findPosition(index);
        if (position == mNumBlocks) {
            return 0;
        } else if (index < mStarts.get(position)) {
            return 0;
        } else {
            return mValues.get(position);
        }
    }


    /**
     * Returns the block number and position within that block as part of the provided index.
     *
     * @param index The index to get the block from
     * @param pos The returned block number and position
     */
    public void getBlockNumber(int index, int[] pos) {
        int position = findPosition(index);
        pos[0] = position;
        if (position < mNumBlocks) {
            // Negative in a gap: with a first block [10,20), index 5 gives pos[0] = 0 and pos[1] =
            // -5.
            pos[1] = index - mStarts.get(position);
        } else {
            pos[1] = 0;
        }
    }


    /**
     * Returns the start of block in question.
     *
     * @param position The block number to query
     * @return int The block's start
     */
    public int getBlockStart(int position) {
        if ((position < 0) || (position >= mNumBlocks)) {
            return -1;
        } else {
            return mStarts.get(position);
        }
    }


    /**
     * Returns the end index of block in question.
     *
     * @param position The block number to query
     * @return int The block's end
     */
    public int getBlockEnd(int position) {
        if ((position < 0) || (position >= mNumBlocks)) {
            return -1;
        } else {
            return mEnds.get(position);
        }
    }


    /**
     * Returns the block value for the nth block.
     *
     * @param position The block number to query
     * @return int The block's value
     */
    public int getBlockValue(int position) {
        return mValues.get(position);
    }


    /**
     * Returns the last block's value.
     *
     * @return The last block's value.
     */
    public int getLastBlockValue() {
        if (mNumBlocks == 0) {
            return 0;
        } else {
            return mValues.get(mNumBlocks - 1);
        }
    }


    /**
     * Clears the block sequence so it can be reused.
     */
    public void clear() {
        initialize();
    }


    /**
     * Return the number of defined blocks.
     *
     * @return int The number of defined blocks
     */
    public int length() {
        return mNumBlocks;
    }
}
