/*
 * Splits a run of signed sample values into single waves and passes each accepted wave to the wave
 * processor. The caller calls initialize, then feeds each sample to identifyNextWave, always
 * continuing from the position it returns, then calls completeProcessing once at the end. A state
 * machine follows each wave across the noise threshold: outside a wave, rising first, falling
 * first, or falling after a rise. The state is kept in shared fields for start, end, peak
 * amplitude and crossover markers. Waves whose length is within the scaled limits are stored in a
 * block sequence for getWaveValue and for the length statistics, and are then handed to the
 * processor.
 */
package nordezo.impl;

import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.WaveIdentifier;
import nordezo.WaveProcessor;

import util.BlockSequence;

/**
 * A SineWaveIdentifier is responsible for identifying sine waves from a
 * sequence of samples, handing each wave to a supplied processor for further
 * use.
 **/


public class SineWaveIdentifier
    implements WaveIdentifier {

    /**
     * Create a sine wave identifier which identifies waves for a particular sample.
     * @param inNoiseThreshold if a sample exceeds this level, a wave is deemed to have started
     * @param inMaxWaveLength longest length for a wave, before scaling by the sample rate
     **/

    
    public SineWaveIdentifier(Sample inSample, SampleAnalyzer inSampleAnalyzer,
                              int inNoiseThreshold,
                              int inMaxWaveLength,
                              WaveProcessor inWaveProcessor) {
        // The length fields start with unscaled defaults and are scaled here once, so a second
        // constructor call on the same field values would never happen; every length below is in
        // samples at this sample's rate.
        mSample = inSample;
        mSampleAnalyzer = inSampleAnalyzer;
        mWaveProcessor = inWaveProcessor;
        double rateMult = mSample.getRateMultiplier();
        mMinWaveLength = (int) (mMinWaveLength * rateMult);
        mMaxWaveLength = (int) (inMaxWaveLength * rateMult);
        mCrossThreshold = (int) (mCrossThreshold * rateMult);
        mNormalGap = (int) (mNormalGap * rateMult);
        mNormalWaveLength = (int) (mNormalWaveLength * rateMult);
        int bytesPerSample = mSample.getBytesPerSample();
        // The threshold is given in 8-bit units and moved up to the sample width, e.g. 10 with 2
        // bytes per sample becomes 10 << 8 = 2560.
        mNoiseThreshold = inNoiseThreshold << ((bytesPerSample - 1) * 8);
        mWaveData = new BlockSequence(BLOCK_SIZE);
    }


    // see interface WaveIdentifier
    
    public void initialize() {
        // Resets the state machine and statistics so that one identifier can scan the sample
        // again; the stored waves are cleared too.
        mWaveData.initialize();
        // Starts above any accepted length, so the first accepted wave always sets the minimum.
        mActualMinWaveLength = 999999;
        mActualMaxWaveLength = 0;
        mTotalWaveLength = 0;
        mTotalWaves = 0;
        mRestoreNoiseThreshold = -1;
        mRestoreNoiseIndex = -1;
        mWaveState = OUTSIDE;
        mWaveAmplitude = 0;
        mWaveStart = -1;
        mWaveEnd = -1;
        mCrossoverStart = -1;
        mIgnoredBlip = false;
        mCurrentNoiseThreshold = mNoiseThreshold;
    }


    // see interface WaveIdentifier

    public int identifyNextWave(int inPos,
                                int inSample) {
        boolean debugWave = mSampleAnalyzer.debuggingWave(inPos);
        // A threshold halved by startProcessingDropOut is restored only when this method is called
        // with exactly the saved index.
        if (inPos == mRestoreNoiseIndex) {
            mCurrentNoiseThreshold = mRestoreNoiseThreshold;
            mRestoreNoiseThreshold = -1;
        }
        switch (mWaveState) {
        case OUTSIDE:
            if (debugWave)
                mSampleAnalyzer.debugWaveMessage(inPos, "OUTSIDE (" + inSample
                                                 + "); Noise threshold = " +
                                                 mCurrentNoiseThreshold);
            // If the previous sample is already positive, the wave is taken to begin one sample
            // earlier, closer to the real zero crossing.
            if (inSample > mCurrentNoiseThreshold) {
                if ((inPos > 0) && 
                    (mSample.getSampleValue(inPos - 1) > 0)) {
                    mWaveStart = inPos - 1;
                } else {
                    mWaveStart = inPos;
                }
                mWaveAmplitude = inSample;
                mWaveState = UP_FIRST;
            } else if (- inSample > mCurrentNoiseThreshold) {
                // This mirrors the positive case: a negative swing past the threshold starts a
                // wave that falls first.
                if ((inPos > 0) &&
                    (mSample.getSampleValue(inPos - 1) < 0))
                    mWaveStart = inPos - 1;
                else
                    mWaveStart = inPos;
                mWaveAmplitude = -inSample;
                mWaveState = DOWN_FIRST;
            } else if ((mLastNonOutside != -1) &&
                       ((inPos - mLastNonOutside) > (mNormalGap * 10)))
                return mWaveProcessor.processWave(inPos, inPos, 0,
                                                  0, 0, inPos);
            // A sample outside a wave never carries a crossover or a skipped blip over into the
            // next wave.
            mCrossoverStart = -1;
            mIgnoredBlip = false;
            break;
        case UP_FIRST:
            if (debugWave)
                mSampleAnalyzer.debugWaveMessage(inPos, "UP_FIRST (" + inSample +
                                                 ")");
            // A new positive peak after a quiet run longer than half the cross threshold closes
            // the previous wave at this sample; the start is clamped to at most half the maximum
            // length back.
            if (inSample > mCurrentNoiseThreshold) {
                if ((mCrossoverStart != -1) && 
                    (inPos - mCrossoverStart > (mCrossThreshold / 2))) {
                    if ((inPos - mWaveStart) > (mMaxWaveLength / 2))
                        mWaveStart = inPos - (mMaxWaveLength / 2);
                    mWaveEnd = inPos;
                    int nextPos = setWave(inPos);
                    // When setWave returns the same position (the wave was rejected, or the
                    // processor kept the position), this sample starts a fresh rising wave rather
                    // than going outside.
                    if (nextPos == inPos) {
                        mIgnoredBlip = false;
                        mWaveStart = inPos;
                        mWaveAmplitude = inSample;
                    } else {
                        inPos = nextPos;
                        mWaveState = OUTSIDE;
                    }
                }
                if (inSample > mWaveAmplitude)
                    mWaveAmplitude = inSample;
                mCrossoverStart = -1;
            } else if (-inSample > mCurrentNoiseThreshold) {
                // The wave swings below zero, so it becomes a rise followed by a fall;
                // mCrossoverStart keeps the first quiet or negative point as the preferred end.
                if (((inPos - mWaveStart) > (mMaxWaveLength / 2)))
                    mWaveStart = (inPos - (mMaxWaveLength / 2));
                mWaveState = DOWN_SECOND;
                if (mCrossoverStart == -1)
                    mCrossoverStart = inPos;
                mCrossover2Start = -1;
                mIgnoredBlip = false;
                if ((- inSample) > mWaveAmplitude)
                    mWaveAmplitude = -inSample;
            } else {
                // On a quiet sample the crossover timer starts; if the quiet run then lasts more
                // than mCrossThreshold samples, the wave ends here.
                if (mCrossoverStart == -1)
                    mCrossoverStart = inPos;
                else if ((inPos - mCrossoverStart) > mCrossThreshold) {
                    if (debugWave)
                        mSampleAnalyzer.debugWaveMessage(inPos, "Crossover threshold exceeded; wave size = "
                                                         + (inPos - mWaveStart)
                                                         + " half wave = " + (mMaxWaveLength / 2)
                                                         + " plus crossover=" +
                                                         ((inPos - mCrossoverStart) + (mMaxWaveLength / 2)));
                    // Example with max 18 and cross threshold 4: crossover at 100, inPos 105,
                    // start 80; 25 > 5 + 9, so the start moves to 100 - 9 = 91, giving length 14.
                    if (((inPos - mWaveStart) > ((inPos - mCrossoverStart) +
                                                 (mMaxWaveLength / 2))))
                        mWaveStart = mCrossoverStart - (mMaxWaveLength / 2);
                    mWaveEnd = inPos;
                    inPos = setWave(inPos);
                    mWaveState = OUTSIDE;
                }
            }
            break;
        case DOWN_FIRST:
            if (debugWave)
                mSampleAnalyzer.debugWaveMessage(inPos, "DOWN_FIRST (" + inSample +
                                                 ") crossover=" + 
                                                 (mCrossoverStart == -1 ? -1 :
                                                  inPos - mCrossoverStart));
            // While the sample stays below the negative threshold, the peak is tracked and any
            // crossover is cancelled.
            if (-inSample > mCurrentNoiseThreshold) {
                if (-inSample > mWaveAmplitude)
                    mWaveAmplitude = -inSample;
                mCrossoverStart = -1;
            } else if ((inPos < (mSample.numSamples() - 1)) && 
                       ((inPos - mWaveStart) <
                        ((mMaxWaveLength / 2))) &&
                       (mSample.getSampleValue(inPos + 1) < 0) &&
                       !mIgnoredBlip) {
                // One non-negative sample is skipped if the next one is negative again and the
                // wave is still under half the maximum length; mIgnoredBlip allows only one skip
                // per wave.
                if (debugWave)
                    mSampleAnalyzer.debugWaveMessage(inPos, "    Ignoring blip.");
                mIgnoredBlip = true;
            } else if (inSample > mCurrentNoiseThreshold) {
                // A fall shorter than half the minimum length is dropped, and the wave restarts
                // here as a rising wave.
                if ((inPos - mWaveStart) < (mMinWaveLength / 2)) {
                    mWaveState = UP_FIRST;
                    mWaveStart = inPos;
                    mCrossoverStart = -1;
                    mWaveAmplitude = inSample;
                } else {
                    if ((inPos - mWaveStart) > mMaxWaveLength)
                        mWaveStart = inPos - mMaxWaveLength;
                    else {
                        if ((inPos - mWaveStart) >= (mMinWaveLength / 2)) {
                            // If the previous wave ended more than half the maximum length before
                            // this start, the start moves back; otherwise the wave joins on from
                            // the previous end. Example with max 18: previous end 100, start 104,
                            // inPos 112; 100 is not below 95 and 112 - 100 = 12 < 18, so the start
                            // becomes 100.
                            if (mWaveEnd < (mWaveStart - (mMaxWaveLength / 2)))
                                if ((inPos - mWaveStart) < (mMaxWaveLength / 2))
                                    mWaveStart = mWaveStart - (mMaxWaveLength / 2);
                                else
                                    mWaveStart = inPos - mMaxWaveLength;
                            else 
                                if ((inPos - mWaveEnd) < mMaxWaveLength) {
                                    mWaveStart = mWaveEnd;
                                } else
                                    mWaveStart = inPos - mMaxWaveLength;
                        }
                    }
                    mWaveEnd = inPos;
                    int nextPos = setWave(inPos);
                    // As in UP_FIRST, an unchanged position means that this positive sample opens
                    // a new rising wave.
                    if (nextPos == inPos) {
                        mWaveStart = inPos;
                        mWaveAmplitude = inSample;
                        mWaveState = UP_FIRST;
                        mCrossoverStart = -1;
                    } else {
                        mWaveState = OUTSIDE;
                        inPos = nextPos;
                    }
                }
                mIgnoredBlip = false;
            } else {
                // A quiet sample that is not a blip ends a falling-first wave here, using the same
                // start adjustment as the positive case above.
                if ((inPos - mWaveStart) > mMaxWaveLength) {
                    mWaveStart = inPos - mMaxWaveLength;
                } else if ((inPos - mWaveStart) >= (mMinWaveLength / 2)) {
                    if ((mWaveEnd < (mWaveStart - (mMaxWaveLength / 2))))
                        if ((inPos - mWaveStart) < (mMaxWaveLength / 2))
                            mWaveStart = mWaveStart - (mMaxWaveLength / 2);
                        else
                            mWaveStart = inPos - mMaxWaveLength;
                    else
                        if ((inPos - mWaveEnd) < mMaxWaveLength)
                            mWaveStart = mWaveEnd;
                        else
                            mWaveStart = inPos - mMaxWaveLength;
                }
                mWaveEnd = inPos;
                inPos = setWave(inPos);
                mWaveState = OUTSIDE;
            }
            break;
        case DOWN_SECOND:
            if (debugWave)
                mSampleAnalyzer.debugWaveMessage(inPos, "DOWN_SECOND (" + inSample +
                                                 ")");
            // A negative sample counts as part of the fall only within half the maximum length of
            // the first crossover; after that it falls through and is treated like a quiet sample.
            if ((-inSample > mCurrentNoiseThreshold) && 
                ((inPos - mCrossoverStart) < (mMaxWaveLength / 2))) {
            if ((-inSample) > mWaveAmplitude)
                mWaveAmplitude = - inSample;
            } else if (inSample > mCurrentNoiseThreshold) {
                // The blip rule is the same as in DOWN_FIRST, but it is measured from the
                // crossover and not from the wave start.
                if (((inPos - mCrossoverStart) < (mMaxWaveLength / 2)) &&
                    (inPos < (mSample.numSamples() - 1)) && 
                    (mSample.getSampleValue(inPos + 1) < 0) && !mIgnoredBlip) {
                    if (debugWave)
                        mSampleAnalyzer.debugWaveMessage(inPos, "    Ignoring blip.");
                    mIgnoredBlip = true;
                } else {
                    // The end is clamped to start plus maximum length, so an over-long wave keeps
                    // its start and loses its tail.
                    if ((inPos - mWaveStart) > mMaxWaveLength)
                        mWaveEnd = mWaveStart + mMaxWaveLength;
                    else
                        mWaveEnd = inPos;
                    int nextPos = setWave(inPos);
                    // When the position is unchanged, the triggering positive sample starts the
                    // next rising wave at once.
                    if (nextPos == inPos) {
                        mIgnoredBlip = false;
                        if (inSample > mCurrentNoiseThreshold) {
                            mWaveStart = inPos;
                            mWaveAmplitude = inSample;
                            mWaveState = UP_FIRST;
                            mCrossoverStart = -1;
                        } else if (-inSample > mCurrentNoiseThreshold) {
                            mWaveStart = inPos;
                            mWaveAmplitude = - inSample;
                            mWaveState = DOWN_FIRST;
                            mCrossoverStart = -1;
                        } else
                            mWaveState = OUTSIDE;
                    } else {
                        inPos = nextPos;
                        mWaveState = OUTSIDE;
                    }
                }
            } else if (mCrossover2Start == -1)
                mCrossover2Start = inPos;
            else if (((inPos - mCrossover2Start) > (mCrossThreshold / 2)) ||
                     (((inPos - mCrossoverStart) >= (mMaxWaveLength / 2)))) {
                // A second quiet run longer than half the cross threshold, or a fall lasting half
                // the maximum length past the crossover, ends the wave.
                if ((inPos - mWaveStart) > mMaxWaveLength)
                    mWaveEnd = mWaveStart + mMaxWaveLength;
                else
                    mWaveEnd = inPos;
                inPos = setWave(inPos);
                mWaveState = OUTSIDE;
            }
            break;
        }
        // The caller continues one past the processed position; if setWave returned an advanced
        // position from the processor, scanning resumes after it.
        return inPos + 1;
    }


    // see interface WaveIdentifier

    public void completeProcessing() {
        // Sends one final wave of amplitude 1 and minimum length, which lies wholly beyond the
        // last sample index, with the last sample given as the current position.
        int numSamples = mSample.numSamples();
        mWaveProcessor.processWave(2 * numSamples,
                                   2 * numSamples + mMinWaveLength,
                                   1, 
                                   mMinWaveLength, 
                                   mMaxWaveLength,
                                   numSamples - 1);
    }
        
        
    /**
     * Determine if a wave is within limits and, if so, perform housekeeping and
     * hand off wave to supplied wave processor.
     * @param inCurrentPos current sample position
     * @return position returned by the wave processor, or inCurrentPos if the
     * wave is out of limits
     **/


    private int setWave(int inCurrentPos) {
        // Adjustments such as inPos - mMaxWaveLength can go negative near the start of the sample,
        // so the start is clamped to 0 before the length is measured.
        if (mWaveStart < 0)
            mWaveStart = 0;
        int length = mWaveEnd - mWaveStart;
        // With min 6 and max 18, a length of 5 or 19 is rejected and inCurrentPos comes back
        // unchanged, which callers take as a cue to restart at this sample.
        if ((length >= mMinWaveLength) && 
            (length <= mMaxWaveLength)) {
            if (mSampleAnalyzer.debuggingBit(inCurrentPos))
                mSampleAnalyzer.debugBitMessage(inCurrentPos, "Setting wave at " +
                                                mWaveStart + " length " + length +
                                                " amplitude " + mWaveAmplitude);
            setWaveData(mWaveStart, mWaveEnd, mWaveAmplitude);
            // The processor decides where scanning resumes; the statistics below count only
            // accepted waves.
            inCurrentPos = mWaveProcessor.processWave(mWaveStart,
                                                      mWaveEnd,
                                                      mWaveAmplitude, 
                                                      mMinWaveLength, 
                                                      mMaxWaveLength,
                                                      inCurrentPos);
            if (length < mActualMinWaveLength)
                mActualMinWaveLength = length;
            if (length > mActualMaxWaveLength)
                mActualMaxWaveLength = length;
            mTotalWaveLength += length;
            mTotalWaves++;
        } else if (mSampleAnalyzer.debuggingBit(inCurrentPos))
            mSampleAnalyzer.debugBitMessage(inCurrentPos, "Ignoring wave length " + 
                                            length + " as too big/small");
        return inCurrentPos;
    }


    /**
     * Store wave data for a single wave.
     * @param inStart start sample index
     * @param inEnd end sample index
     * @param inThreshold the peak amplitude of the wave
     **/


    private void setWaveData(int inStart,
                             int inEnd,
                             int inThreshold) {
        mWaveData.addBlock(inStart, inEnd, inThreshold);
    }


    // see interface WaveIdentifier

    public boolean processingDropOut() {
        // Returns false only when no halved threshold is waiting to be restored and the current
        // wave started after the drop index.
        if ((mRestoreNoiseThreshold == -1) && (mWaveStart > mRestoreNoiseIndex))
            return false;
        else
            return true;
    }


    // see interface WaveIdentifier

    public void startProcessingDropOut(int inDropIndex) {
        // Halves the threshold until inDropIndex is reached, e.g. 2560 becomes 1280; the saved
        // value is restored in identifyNextWave.
        mRestoreNoiseThreshold = mCurrentNoiseThreshold;
        mRestoreNoiseIndex = inDropIndex;
        mCurrentNoiseThreshold = mCurrentNoiseThreshold / 2;
    }


    // see interface WaveIdentifier

    public int getActualMinWaveLength() {
        return mActualMinWaveLength;
    }


    // see interface WaveIdentifier

    public int getActualMaxWaveLength() {
        return mActualMaxWaveLength;
    }


    // see interface WaveIdentifier
    
    public int getAverageWaveLength() {
        // Uses integer division, e.g. 130 samples over 10 waves gives 13; -1 means no wave has
        // been accepted yet.
        if (mTotalWaves == 0)
            return -1;
        else
            return mTotalWaveLength / mTotalWaves;
    }


    // see interface WaveIdentifier

    public int getNoiseThreshold() {
        // Returns the scaled base threshold, not the threshold currently halved for a drop-out.
        return mNoiseThreshold;
    }

    
    // see interface WaveIdentifier

    public int getWaveValue(int inRealIndex) {
        // Returns the stored peak amplitude of the accepted wave that covers the index, as held by
        // the block sequence.
        return mWaveData.getValue(inRealIndex);
    }


    // see interface WaveIdentifier
    
    public int getFitValue(int inRealIndex) {
        return 0;
    }


    // see interface WaveIdentifier

    public void cleanUp() {
        // Drops references to the sample, the processor and the wave store, so no method that uses
        // them may be called afterwards.
        mWaveData = null;
        mSample = null;
        mWaveProcessor = null;
    }


    private Sample mSample; // access to sample storage
    private SampleAnalyzer mSampleAnalyzer; // who we report to
    private WaveProcessor mWaveProcessor; // who gets the waves we find
    private BlockSequence mWaveData; // wave store for local use
    private int mNoiseThreshold; // level a sample must exceed to start a wave
    private int mCurrentNoiseThreshold; // effective current threshold
    /**
     * After scaling, a quiet run longer than this ends a rising wave, and a second quiet run
     * longer than half of it ends a falling-after-rise wave.
     */
    private int mCrossThreshold = 4; // points after which need two crosses
    /**
     * Half of this is the shortest fall accepted before a rising edge, and the whole value is the
     * shortest wave that setWave passes on.
     */
    private int mMinWaveLength = 6; // shortest length for a wave
    /**
     * The longest wave setWave accepts; half of it bounds blip skipping and the start clamps.
     */
    private int mMaxWaveLength = 18; // longest length for a wave
    private int mActualMinWaveLength; // just for information
    private int mActualMaxWaveLength; // just for information
    private int mTotalWaveLength; // for calculating average
    private int mTotalWaves; // for calculating average
    private int mNormalWaveLength = 13;
    private int mNormalGap = 50; // a gap of ten times this outside a wave is reported
    private int mLastNonOutside = -1; // index of last point not outside
    private static final int OUTSIDE = 0; // not in wave
    private static final int UP_FIRST = 1; // in wave at up point
    private static final int DOWN_FIRST = 2; // in wave at down part
    private static final int DOWN_SECOND = 4; // in wave at down at end
    private int mWaveState; // which of the previous states are we in
    private int mWaveAmplitude; // peak amplitude of current wave
    private int mWaveStart; // start of current wave
    private int mWaveEnd; // end of current wave
    /**
     * Stays at -1 while no quiet or crossing point has been seen in the current wave.
     */
    private int mCrossoverStart; // first occurrence of crossing threshhold; this is preferred
    // point for end of wave
    private int mCrossover2Start; // start of second crossing, if there is one
    /**
     * Reset whenever a wave ends or restarts, so each wave can skip at most one blip.
     */
    private boolean mIgnoredBlip; // used to ignore blip immediately after transition
    private int mRestoreNoiseThreshold = -1; // level to restore noise threshold
    /**
     * Kept at -1 when no drop-out is active; processingDropOut compares the current wave start
     * against it.
     */
    private int mRestoreNoiseIndex = -1; // point at which mRestoreNoiseThreshold is restored
    /**
     * The block size passed to the block sequence that stores the waves.
     */
    private static final int BLOCK_SIZE = 49152;
}
