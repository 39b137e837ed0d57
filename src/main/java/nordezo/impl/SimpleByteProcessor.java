package nordezo.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import sinclair.basic.ZX81Translate;

import nordezo.ByteProcessor;
import nordezo.SampleAnalyzer;

import util.BlockSequence;

/**
 * A SimpleByteProcessor gathers bytes processed from a BitProcessor and stores
 * them for later use.
 **/



public class SimpleByteProcessor 
    implements ByteProcessor {

    /**
     * Create a simple byte processor which stores bytes.
     * @param inSampleAnalyzer reports to this sample analyzer
     **/

    
    public SimpleByteProcessor(SampleAnalyzer inSampleAnalyzer) {
        mSampleAnalyzer = inSampleAnalyzer;
        mBytes = new BlockSequence(BLOCK_SIZE);
    }


    /**
     * Create a simple byte processor which stores a fixed number of bytes.
     * @param inSampleAnalyzer reports to this sample analyzer
     * @param inNumBytesToRead how many bytes to expect
     **/

    
    public SimpleByteProcessor(SampleAnalyzer inSampleAnalyzer,
                               int inNumBytesToRead) {
        this(inSampleAnalyzer);
        mNumExpectedBytes = inNumBytesToRead;
        mFixedNumberOfBytes = true;
    }


    // see interface ByteProcessor

    public void initialize() {
        mBytes.initialize();
        mByteEndMap.clear();
        // Only an open-ended processor resets its expectation; a fixed count set at construction
        // survives initialize.
        if (!mFixedNumberOfBytes)
            mNumExpectedBytes = 99999999;
    }


    // see interface ByteProcessor

    public void processByte(int inStart, int inEnd, int inByte) {
        if (mSampleAnalyzer.debuggingByte(inStart))
            mSampleAnalyzer.debugByteMessage(inStart, "BYTE VALUE to " + inEnd + " @ " 
                                             + mBytes.length() + " = " + 
                                             Integer.toBinaryString(inByte) +
                                             " translated " + 
                                             ZX81Translate.translateZX81ToASCII(inByte));
        mBytes.addBlock(inStart, inEnd, inByte);
        // Maps the sample index where this byte ends to its byte number, so getByteNumber can
        // answer for that exact index.
        mByteEndMap.put(new Integer(inEnd), new Integer(mBytes.length() - 1));
        // Uses >=, so loadCompleted is called again for every byte added once the expected count
        // has been reached.
        if (mBytes.length() >= mNumExpectedBytes) {
            if (mSampleAnalyzer.debuggingByte(inStart))
                mSampleAnalyzer.debugByteMessage(inStart, "Load completed: " 
                                                 + mNumExpectedBytes + " loaded.");
            mSampleAnalyzer.loadCompleted();
        }
    }


    // see interface ByteProcessor
    
    public int undoLastByte() {
        int retVal = 0;
        if (mBytes.length() > 0) {
            // The map is keyed by the end index, which must be read before the block is removed.
            int end = mBytes.getBlockEnd(mBytes.length() - 1);
            mByteEndMap.remove(new Integer(end));
            // The removed byte value is returned, or 0 when nothing is stored.
            retVal = mBytes.getLastBlockValue();
            mBytes.removeLastBlock();
        }
        return retVal;
    }
 

    // see interface ByteProcessor

    public void write(OutputStream outStream) throws IOException {
        outStream.write(getBytes());
    }


    // see interface ByteProcessor

    public byte [] getBytes() {
        byte [] retVal = new byte[mBytes.length()];
        for (int i = 0; i < mBytes.length(); i++)
            retVal[i] = (byte) mBytes.getBlockValue(i);
        return retVal;
    }


    // see interface ByteProcessor

    public int numBytesProcessed() {
        return mBytes.length();
    }
    

    // see interface ByteProcessor
    
    public int numExpectedBytes() {
        return mNumExpectedBytes;
    }


    // see interface ByteProcessor
    
    public int getByteNumber(int inSampleIndex) {
        // Only an exact byte-end index matches; any other index gives -1.
        Integer retVal = (Integer) mByteEndMap.get(new Integer(inSampleIndex));
        if (retVal != null)
            return retVal.intValue();
        else
            return -1;
    }

    
    // see interface ByteProcessor
    
    public void getByteNumber(int inSampleIndex,
                              int [] ioByteNum) {
        mBytes.getBlockNumber(inSampleIndex, ioByteNum);
    }


    // see interface ByteProcessor
    

    public int getByteStartIndex(int inByteNum) {
        return mBytes.getBlockStart(inByteNum);
    }


    // see interface ByteProcessor
    
    public int getByteValue(int inByteNumber) {
        return mBytes.getBlockValue(inByteNumber);
    }

    
    /**
     * Check consistency of internally stored translation of index->byte number 
     * offset to byte number.
     * @return String indicating inconsistency, if any
     **/


    public String checkConsistent() {
        return null;
    }


    protected SampleAnalyzer mSampleAnalyzer; // owning sample analyser
    protected BlockSequence mBytes; // bytes
    protected Map mByteEndMap  = new HashMap(); // maps end of byte to byte number
    /**
     * Large enough that the count test in processByte is not met in practice unless a fixed count
     * was given.
     */
    protected int mNumExpectedBytes = 99999999; // if a fixed number
    private static final int BLOCK_SIZE = 8192;
    protected boolean mFixedNumberOfBytes = false;
}
