package nordezo.impl;

import nordezo.BitProcessor;
import nordezo.ByteProcessor;
import nordezo.SampleAnalyzer;

import util.BlockSequence;

/**
 * A SimpleBitProcessor reconstructs bytes from the supplied bits, processing the bytes
 * by way of a supplied byte processor and storing the bits in a block structure for
 * later use by other classes.
 **/



public class SimpleBitProcessor 
    implements BitProcessor {

    /**
     * Create a simple bit processor which converts bits into bytes.
     * @param inSampleAnalyzer supplies the bits
     * @param inByteProcessor translates the bits into their representations
     **/

    
    public SimpleBitProcessor(SampleAnalyzer inSampleAnalyzer,
                              ByteProcessor inByteProcessor) {
        // The bit store and its block size are fixed here; initialize clears the store but keeps
        // it.
        mSampleAnalyzer = inSampleAnalyzer;
        mByteProcessor = inByteProcessor;
        mBits = new BlockSequence(BLOCK_SIZE);
    }


    // see interface BitProcessor

    public void initialize() {
        mBits.initialize();
        mFirstBitStart = -1;
        mLastBitEnd = -1;
        mCurrentBits = 0;
        mCurrentByte = 0;
    }


    // see interface BitProcessor

    public void addBit(int inStart, int inEnd, int inBit) {
        if (mFirstBitStart == -1)
            mFirstBitStart = inStart;
        // Keeps the greatest end seen, which need not be the end of the bit just added.
        if (mLastBitEnd < inEnd)
            mLastBitEnd = inEnd;
        if (mSampleAnalyzer.debuggingBit(inStart))
            mSampleAnalyzer.debugBitMessage(inStart, "FOUND a " + inBit);
        // Each bit is stored as bit + 1, so 0 and 1 become 1 and 2 and a stored value is never 0;
        // getBitValue and getLastBitValue subtract the 1 again.
        mBits.addBlock(inStart, inEnd, inBit + 1);
        mCurrentBits++;
        // Bits arrive most significant first: 1,0,1,1,0,0,0,1 builds binary 10110001 = 177.
        mCurrentByte = (mCurrentByte << 1) + inBit;
        if (mCurrentBits == 1)
            mCurrentByteStartIndex = inStart;
        // After the eighth bit the byte spans from its first bit's start to this bit's end, and
        // the counters reset for the next byte.
        if (mCurrentBits == 8) {
            mByteProcessor.processByte(mCurrentByteStartIndex, inEnd, mCurrentByte);
            mCurrentByte = 0;
            mCurrentBits = 0;
            if (mSampleAnalyzer.isLoadComplete() &&
                mSampleAnalyzer.debuggingBit(inStart))
                mSampleAnalyzer.debugBitMessage(inStart, "Load complete");
        }
    }


    // see interface BitProcessor

    public int undoLastBit() {
        int retVal = 0;
        if (mBits.length() > 0) {
            if (mCurrentBits > 0) {
                mCurrentBits--;
                mCurrentByte >>= 1;
            } else {
                mCurrentBits = 7;
                mCurrentByte = mByteProcessor.undoLastByte() >> 1;
            }
            mBits.removeLastBlock();
            // The first start and last end return to -1 only when no bits remain; otherwise the
            // end of the new last bit is returned, and 0 is returned when empty.
            if (mBits.length() == 0)
                mFirstBitStart = -1;
            else
                retVal = mBits.getBlockEnd(mBits.length() - 1);
            mLastBitEnd = (mBits.length() == 0) ? -1 : retVal;
        }
        return retVal;
    }
        

    // see interface BitProcessor
    
    public synchronized int getBitValue(int inSampleIndex) {
        return mBits.getValue(inSampleIndex) - 1;
    }


    // see interface BitProcessor

    public void getBitNumber(int inSampleIndex,
                             int [] ioBitNum) {
        mBits.getBlockNumber(inSampleIndex, ioBitNum);
    }


    // see interface BitProcessor

    public int getBitStartIndex(int inBitNum) {
        return mBits.getBlockStart(inBitNum);
    }

    
    // see interface BitProcessor

    public int getBitEndIndex(int inBitNum) {
        return mBits.getBlockEnd(inBitNum);
    }


    // see interface BitProcessor

    public int getLastBitValue() {
        return mBits.getLastBlockValue() - 1;
    }


    // see interface BitProcessor
    
    public int getFirstBitStartIndex() {
        return mFirstBitStart;
    }


    // see interface BitProcessor
    
    public int getLastBitEndIndex() {
        return mLastBitEnd;
    }


    // see interface BitProcessor

    public int getNumberOfBits() {
        return mBits.length();
    }


    private SampleAnalyzer mSampleAnalyzer; // reports to this
    private ByteProcessor mByteProcessor; // converts the bits
    private BlockSequence mBits; // data
    private int mCurrentByte = 0; // bits converted so far
    private int mCurrentByteStartIndex = 0; // where it started
    private int mFirstBitStart = -1;
    private int mLastBitEnd = -1;
    private int mCurrentBits = 0; // how many bits so far
    private static final int BLOCK_SIZE = 8192;
}
