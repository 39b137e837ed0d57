/*
 * Reads a stream of detected waves and groups them into ZX81 bits: a group of 9 close waves is a
 * 1, a group of 4 to 8 is a 0, and groups must be separated by a silent gap within the configured
 * range. processWave is called once per wave and runs a state machine on mWaveCount. It can guess
 * at one or two missing peaks, drop a stray short group, and retry a region through the
 * WaveIdentifier's drop-out mode by returning an earlier position to resume from. Finished bits go
 * to the BitProcessor through addBit, which also records the observed gap and group lengths.
 * initialize must run before a pass, and setWaveIdentifier before any long gap is met.
 */
package nordezo.impl.zx81;

import nordezo.BitProcessor;
import nordezo.Sample;
import nordezo.SampleAnalyzer;
import nordezo.WaveIdentifier;
import nordezo.WaveProcessor;

public class ZX81WaveProcessor implements WaveProcessor
{
	private SampleAnalyzer mSampleAnalyzer;
	private Sample mSample;
	
	private WaveIdentifier mWaveIdentifier;
	private BitProcessor mBitProcessor;
	
	/**
	 * Allowed silent gap between groups, given at the default rate and scaled to the sample's rate
	 * in the constructor.
	 */
	private int mMinGroupGap;
	private int mMaxGroupGap;
	
	/**
	 * Smallest and largest gaps and group lengths seen so far; the bit-repair step in processWave
	 * uses the one and zero lengths.
	 */
	private int mActualMinGroupGap;
	private int mActualMaxGroupGap;
	private int mActualMinZeroLength;	
	private int mActualMaxZeroLength;
	private int mActualMinOneLength;	
	private int mActualMaxOneLength;
	
	/**
	 * mGroupStart and mGroupEnd span the group being built, mLastGroupStart and mLastGroupEnd the
	 * last group accepted as a bit, and mFourthGroupEnd is where a group's fourth wave ended,
	 * which is where a 0 bit ends.
	 */
	private int mGroupStart = 0;
	private int mWaveCount = 0;
	private int mGroupEnd = 0;
	private int mLastGroupEnd = 0;
	private int mLastGroupStart = 0;
	private int mFourthGroupEnd = 0;

	/**
	 * Width of strong waves skipped as noise, and where the last one ended; in this class only a
	 * debug message reads the width.
	 */
	private int mIgnoredPeaks = 0;
	private int mIgnoredEnd = 0;
	
	/**
	 * Running sum and count of accepted wave amplitudes, giving the average that checkIgnored
	 * compares against.
	 */
	private int mTotalWaveCount;
	private int mTotalWaveAmplitude;
	
	public ZX81WaveProcessor(Sample sample,SampleAnalyzer sampleAnalyzer,int minIOGap,int maxIOGap,BitProcessor bitProcessor) {
		mSample = sample;
		mSampleAnalyzer = sampleAnalyzer;
		mBitProcessor = bitProcessor;

		double multiplier = mSample.getRateMultiplier();
		mMinGroupGap = (int)(minIOGap * multiplier);	
		mMaxGroupGap = (int)(maxIOGap * multiplier);		
	}
	
	public void setWaveIdentifier(WaveIdentifier waveIdentifier) {
		mWaveIdentifier = waveIdentifier;
	}
	
	/**
	 * Seeds each observed minimum with a value above anything expected and each maximum with a
	 * value below, so the first measured bit sets both; the gap pair starts from the swapped
	 * configured limits.
	 */
	public void initialize() {
		mActualMinGroupGap = mMaxGroupGap;
		mActualMaxGroupGap = mMinGroupGap;
		mActualMinZeroLength = 999999;
		mActualMaxZeroLength = 0;
		mActualMinOneLength = 999999;
		mActualMaxOneLength = 0;
		
		mWaveCount = 0;
		mGroupStart = 0;
		mGroupEnd = 0;
		mLastGroupEnd = 0;
		mLastGroupStart = 0;
		mFourthGroupEnd = 0;
		mIgnoredPeaks = 0;
		mIgnoredEnd = 0;
	
		mTotalWaveAmplitude = 0;
		mTotalWaveCount = 0;
	}
	
	/**
	 * Returns currentPos unless a drop-out retry starts, in which case it returns a position just
	 * before the last accepted group so scanning can resume from there.
	 */
	public int processWave(int waveStart,int waveEnd,int amplitude,int thresholdPeakToPeakMin,int halfWaveLength,int currentPos) {
		boolean debugBit = mSampleAnalyzer.debuggingBit(waveStart);
		switch (mWaveCount) {
		case 0:
			// With no group yet, or after at least the minimum gap, this wave opens a group; a
			// wave arriving sooner is treated as noise after the last group.
			if (mGroupEnd == 0 || waveStart - mGroupEnd >= mMinGroupGap) {
				if (debugBit)
					mSampleAnalyzer.debugBitMessage(waveStart,"Adding peak 1 at " + waveStart + " distance from last = " + (waveStart - mGroupEnd));
				
				if (waveStart - mGroupEnd < 0)
					new Exception().printStackTrace();
				
				// A gap longer than the maximum is only warned about here; the group is still
				// started.
				if (mGroupEnd != 0 && waveStart < mSample.numSamples() && waveStart - mGroupEnd > mMaxGroupGap)
					mSampleAnalyzer.warning(waveStart,
						"Maximum group gap (" + mMaxGroupGap + ") exceeded: " +
						 		(waveStart - mGroupEnd) + " group end at " + mGroupEnd
						);
				
				mGroupStart = waveStart;
				mGroupEnd = waveEnd;		
				mTotalWaveAmplitude += amplitude;
				mWaveCount++;
				mTotalWaveCount++;
				mIgnoredPeaks = 0;
				mIgnoredEnd = 0;
			} else {
				checkIgnored(waveStart,waveEnd,amplitude,"E");
				if (debugBit)
					mSampleAnalyzer.debugBitMessage(waveStart,"Ignoring peak at " + waveStart + " distance from last = "
						+ (waveStart - mGroupEnd) + " Total ignored = " + mIgnoredPeaks);
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// A wave joins the group if the group, counted to this wave's end, is under 4/3 of
			// (count + 1) half-waves and the wave starts within a third of a half-wave of the last
			// one; with halfWaveLength 6 and 3 waves, the end must be within 32 samples and the
			// start within 2.
			if ((mWaveCount < 9 &&
				 ( waveEnd - mGroupStart < halfWaveLength * (mWaveCount + 1) * 4 / 3 &&
					waveStart - mGroupEnd < halfWaveLength / 3))) {
				mWaveCount++;					
				mTotalWaveCount++;
				mTotalWaveAmplitude += amplitude;
				if (debugBit)
					mSampleAnalyzer.debugBitMessage(waveStart,"Adding peak " + mWaveCount + " at " + waveStart + " distance from last = "
						+ (waveStart - mGroupEnd));
				mGroupEnd = waveEnd;
				if (mWaveCount == 4)
					mFourthGroupEnd = waveEnd;
				else if (mWaveCount > 4)
					checkIgnored(waveStart,waveEnd,amplitude,"W");
			} else if (mLastGroupEnd > 0 && mWaveCount < 3 &&
				 ( waveEnd - mGroupStart < halfWaveLength * (mWaveCount + 2) + halfWaveLength / 2 &&
					waveStart - mGroupEnd < halfWaveLength * 4 / 3 &&
					waveStart - mGroupEnd > thresholdPeakToPeakMin ) ) {
					// One peak seems lost: the wave sits more than thresholdPeakToPeakMin but
					// under 4/3 of a half-wave after the last, so it counts as two waves; this
					// only applies once a bit has been accepted and under 3 waves.
					mWaveCount += 2;					
					mTotalWaveCount += 2;
					mTotalWaveAmplitude += 2 * amplitude;
					mSampleAnalyzer.warning(waveStart,"Assuming one missing peak");
					if (debugBit)
						mSampleAnalyzer.debugBitMessage(waveStart,"Adding peak " + mWaveCount + " plus missing peak at " + waveStart +
						 " distance from last = " + (waveStart - mGroupEnd));
					mGroupEnd = waveEnd;
					if (mWaveCount == 4)
						mFourthGroupEnd = waveEnd;
			} else if (mLastGroupEnd > 0 && mWaveCount == 1 &&
				 ( waveEnd - mGroupStart < halfWaveLength * (mWaveCount + 3) + halfWaveLength / 2 &&
					waveStart - mGroupEnd < halfWaveLength * 7 / 3  &&
					waveStart - mGroupEnd > thresholdPeakToPeakMin * 2) ) {
					// A lone first wave followed by a gap of up to 7/3 half-waves counts as three
					// waves, taking the group straight to 4, which is the size of a 0 bit.
					mSampleAnalyzer.warning(waveStart,"Assuming two missing peaks");
					mWaveCount += 3;					
					mTotalWaveCount += 3;
					mTotalWaveAmplitude += 3 * amplitude;
					if (debugBit)
						mSampleAnalyzer.debugBitMessage(waveStart,"Adding peak " + mWaveCount + " plus two missing peaks at " + waveStart +
						 " distance from last = " + (waveStart - mGroupEnd));
					mGroupEnd = waveEnd;
					if (mWaveCount == 4)
						mFourthGroupEnd = waveEnd;
			} else {
				if (debugBit)
					mSampleAnalyzer.debugBitMessage(waveStart,"Adding peak after " + mWaveCount + " outside group at " + waveStart +
					 " distance from last = " + (waveStart - mGroupEnd) +
					"; max distance allowed " + halfWaveLength / 3 + "  End of peak distance = " + (waveEnd - mGroupStart) + "; max allowed " + (halfWaveLength * (mWaveCount + 1) + halfWaveLength / 2));
					// The wave does not fit, so the group closes: under 4 waves it is dropped and
					// mGroupEnd goes back to the last bit's end, 4 to 8 waves make a 0 bit ending
					// at the fourth wave, and 9 make a 1.
					int errorGroupCount = -1;
					if (mWaveCount < 4) {
						if (waveStart - mLastGroupEnd >= mMaxGroupGap && mLastGroupEnd != 0)
							errorGroupCount = mWaveCount;
						mGroupEnd = mLastGroupEnd;
					} else if (mWaveCount < 9) {
						mGroupEnd = mFourthGroupEnd;
						addBit(0);
						mIgnoredPeaks = 0;
						mIgnoredEnd = 0;
					} else {
						addBit(1);
						mIgnoredPeaks = 0;
						mIgnoredEnd = mGroupEnd;
					}
					mWaveCount = 0;
					mFourthGroupEnd = 0;
					
					// A new group may only begin after the minimum gap and while the load is still
					// running; otherwise the wave is counted as noise.
					if (waveStart - mGroupEnd >= mMinGroupGap && !mSampleAnalyzer.isLoadComplete()) {
						if (debugBit)
							mSampleAnalyzer.debugBitMessage(waveStart,"Minimum group gap exceeded; distance from previous group: " + (waveStart - mGroupEnd)+ " min: " + mMinGroupGap);
							
						
						if (waveStart < mSample.numSamples() && mLastGroupEnd != 0 && waveStart - mLastGroupEnd > mMaxGroupGap) {
							// For a gap over the maximum but under three times it, the last bit is
							// undone once and the region is scanned again in drop-out mode; the
							// processingDropOut check stops a second retry from looping.
							if (!mWaveIdentifier.processingDropOut() && waveStart - mLastGroupEnd < 3 * mMaxGroupGap) {
								if (mSampleAnalyzer.debuggingWave(waveStart))
									mSampleAnalyzer.debugWaveMessage(waveStart,"Attempting with lower noise threshold");
								if (debugBit)
									mSampleAnalyzer.debugBitMessage(waveStart,"Undoing last bit while attempting with lower noise threshold");
								mLastGroupEnd = mBitProcessor.undoLastBit();
								mWaveIdentifier.startProcessingDropOut(waveStart);
								mWaveCount = 0;
								mGroupEnd = mLastGroupEnd;
								mSampleAnalyzer.clearMessages(mLastGroupStart - 2);
								return (mLastGroupStart > 1)?mLastGroupStart - 2:0;	
							}
							
							int numBits = mBitProcessor.getNumberOfBits();
							// With under 8 bits decoded, not even one byte, all of them are thrown
							// away and the wave identifier and messages are reset, so decoding
							// restarts at this wave.
							if (numBits < 8) {
								if (debugBit)
									mSampleAnalyzer.debugBitMessage(waveStart,
										"Maximum group gap (" + mMaxGroupGap + ") exceeded: " + (waveStart - mLastGroupEnd) + " group end at " + mLastGroupEnd);
								
								if (debugBit)
									mSampleAnalyzer.debugBitMessage(waveStart,"Ignoring " + numBits + " previous bit(s)");
								if (debugBit)
									mSampleAnalyzer.debugBitMessage(waveStart,"Undoing last bits as not within program");
								while (numBits-- > 0)
									mBitProcessor.undoLastBit();
								mLastGroupStart = 0;
								mLastGroupEnd = 0;
								errorGroupCount = -1;
								mWaveIdentifier.initialize();
								mSampleAnalyzer.clearMessages(0);
							} else {
								mSampleAnalyzer.warning(waveStart,
									"Maximum group gap (" + mMaxGroupGap + ") exceeded: " + (waveStart - mLastGroupEnd) + " group end at " + mLastGroupEnd);
								int lastGroupSize = waveStart - mGroupEnd;
								int curNormOneLength = mLastGroupStart + (mActualMinOneLength + mActualMaxOneLength)/2;
								// If the last bit was a 0 and the gap would be normal had it been
								// a 1, it is replaced by a 1 ending at the last group start plus
								// the average observed 1 length, provided that end still leaves
								// the minimum gap before this wave.
								if (mBitProcessor.getLastBitValue() == 0 &&
									lastGroupSize >= mMinGroupGap + mActualMinOneLength - mActualMaxZeroLength &&
									lastGroupSize <= mMaxGroupGap + mActualMinOneLength - mActualMaxZeroLength &&
									curNormOneLength < waveStart - mMinGroupGap) {
										if (debugBit)
											mSampleAnalyzer.debugBitMessage(waveStart,"Replacing last 0 bit with a 1 bit");
										mBitProcessor.undoLastBit();
										mLastGroupEnd = curNormOneLength;
										mBitProcessor.addBit(mLastGroupStart,mLastGroupEnd,1);
										mSampleAnalyzer.warning(waveStart,"    Changed previous bit from a 0 to a 1");
										errorGroupCount = -1;
								}
							}
						}
						if (debugBit)
							mSampleAnalyzer.debugBitMessage(waveStart,"Starting new group");
						// The wave that ended the old group, or broke the gap, becomes wave 1 of
						// the next group.
						mGroupStart = waveStart;
						mGroupEnd = waveEnd;
						mWaveCount++;
						mTotalWaveCount++;
						mTotalWaveAmplitude += amplitude;
					} else {
						if (debugBit)
							mSampleAnalyzer.debugBitMessage(waveStart,"Ignoring noise; distance from previous group: " +
							(waveStart - mGroupEnd)+ " min: " + mMinGroupGap);
							checkIgnored(waveStart,waveEnd,amplitude,"B");
					}

					if (errorGroupCount != -1)
						mSampleAnalyzer.error(waveStart,"Group of " + errorGroupCount);
			}
			break;
		default:
			mSampleAnalyzer.error(waveStart,"Group of " + mWaveCount);
		}
		return currentPos;
	}
	
	private void checkIgnored(int waveStart,int waveEnd,int amplitude,String strType) {
		// Only waves stronger than half the average accepted amplitude count; with 1000 total over
		// 10 waves, the bar is 50. A wave more than 4 samples past the last ignored one, and not
		// at the fourth wave's end, restarts the sum for types E and B and is skipped for type W.
		if (mTotalWaveCount > 0 && amplitude > mTotalWaveAmplitude / (2 * mTotalWaveCount)) {
			boolean gapViolation = waveStart != mFourthGroupEnd && mIgnoredEnd <= (waveStart - 4);
			if (!strType.equals("W") && gapViolation)
				mIgnoredPeaks = 0;
			if (strType.equals("W") && gapViolation)
				; // Ignored
			else {
				mIgnoredPeaks += (waveEnd - waveStart);
				mIgnoredEnd = waveEnd;
			}
		}
	}
	
	/**
	 * Measures the gap from the previous bit's end to this group's start, and this group's length,
	 * before making this group the last one and passing it to the BitProcessor.
	 */
	private void addBit(int bitVal) {
		if (mLastGroupEnd != 0) {
			int gapSize = mGroupStart - mLastGroupEnd;
			if (gapSize < mActualMinGroupGap)
				mActualMinGroupGap = gapSize;
			if (gapSize > mActualMaxGroupGap)
				mActualMaxGroupGap = gapSize;
		}
		int groupSize = mGroupEnd - mGroupStart;
		if (bitVal == 1) {
			if (groupSize < mActualMinOneLength)
				mActualMinOneLength = groupSize;
			if (groupSize > mActualMaxOneLength)
				mActualMaxOneLength = groupSize;
		} else {
			if (groupSize < mActualMinZeroLength)
				mActualMinZeroLength = groupSize;
			if (groupSize > mActualMaxZeroLength)
				mActualMaxZeroLength = groupSize;
		}
		mLastGroupStart = mGroupStart;
		mLastGroupEnd = mGroupEnd;
		mBitProcessor.addBit(mGroupStart,mGroupEnd,bitVal);
	}
	
	/**
	 * Returns 0 once the span from startGap to curPos passes the minimum gap; before that it
	 * returns the larger of the observed and configured minimum gaps, and before any bit the
	 * observed value is still the configured maximum.
	 */
	public int checkGroupGap(int startGap,int curPos) {
		return (curPos - startGap > mMinGroupGap)?0:Math.max(mActualMinGroupGap,mMinGroupGap);
	}
	
	public int getActualMinGroupGap() {
		return mActualMinGroupGap;
	}

	public int getActualMaxGroupGap() {
		return mActualMaxGroupGap;
	}

	public int getActualMinZeroLength() {
		return mActualMinZeroLength;
	}

	public int getActualMaxZeroLength() {
		return mActualMaxZeroLength;
	}

	public int getActualMinOneLength() {
		return mActualMinOneLength;
	}

	public int getActualMaxOneLength() {
		return mActualMaxOneLength;
	}
}
