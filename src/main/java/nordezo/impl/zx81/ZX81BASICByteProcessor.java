/*
 * Splits a ZX81 tape load into a program name and the bytes after it, on top of the byte handling
 * of its superclass. Name bytes are gathered until one has bit 7 set; that count is stored and the
 * name is passed to the analyzer. Once the name plus the system variable area has arrived, a PFile
 * built from the bytes after the name sets the expected byte count. The PFile is rebuilt when the
 * whole file is in, and undoLastByte can reopen the name phase.
 */
package nordezo.impl.zx81;

import sinclair.basic.ZX81SysVars;
import sinclair.basic.ZX81Translate;

import nordezo.impl.SimpleByteProcessor;
import nordezo.zx81.PFile;

public class ZX81BASICByteProcessor extends SimpleByteProcessor {

    private PFile                        mPFile;

    /**
     * Stays -1 while the name is unterminated; afterwards it is the name's byte count, including
     * its last byte.
     */
    private int                          mProgramNameLength = -1;
    private byte [] mProgramNameBytes;
    private int                          mProgramNameNumBytes;
    private StringBuffer                 mProgramNameBuffer;


    public ZX81BASICByteProcessor(ZX81SampleAnalyzer sampleAnalyzer) {
        super(sampleAnalyzer);
    }

    public void initialize()
    {
      super.initialize();

      mProgramNameLength = -1;
      mProgramNameBuffer = new StringBuffer();
      mProgramNameBytes = new byte[200];
      mProgramNameNumBytes = 0;
    }

    public void processByte(int startIndex, int endIndex, int value){
        super.processByte(startIndex, endIndex, value);


        if (mProgramNameLength == -1)
          {
          /**  first part of file is program name so process that **/
            if (mProgramNameNumBytes == mProgramNameBytes.length)
              { // name buffer full - give up on this load
                // Setting load complete stops the analyzer's wave loop, so no further bytes
                // arrive.
                mSampleAnalyzer.loadCompleted();
                return;
              }

            if (mSampleAnalyzer.debuggingByte(startIndex))
              mSampleAnalyzer.debugByteMessage(startIndex,"BYTE VALUE number "+mBytes.length()+
                                               " = "+Integer.toBinaryString(value)+" translated "+
                                               ZX81Translate.translateZX81ToASCII(value));

            // Masking off bit 7 lets the name's last byte translate as an ordinary character.
            mProgramNameBuffer.append(ZX81Translate.translateZX81ToASCII(value&127));
            mProgramNameBytes[mProgramNameNumBytes++] = (byte)value;
            if ((value&128) != 0)
              {
                mProgramNameLength = mProgramNameNumBytes;
                ((ZX81SampleAnalyzer)mSampleAnalyzer).setProgramName(mProgramNameBuffer.toString());
                ((ZX81SampleAnalyzer)mSampleAnalyzer).setProgramNameBytes(mProgramNameBytes,mProgramNameNumBytes);
              }
          }
        else if (mBytes.length() == mProgramNameLength + ZX81SysVars.END - ZX81SysVars.SAVE_START)
          {  // System variables loaded (up to the program area) - enough to know the file layout
             // getBytes now skips the name, so the PFile sees the saved data from its first byte.
             mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
             // Expected number of bytes is the start of the program, plus total length
             mNumExpectedBytes = mProgramNameLength+mPFile.getTotalFileLength();
             // The difference is just the PFile's total length, so this fires only when that
             // length is negative.
             if (mNumExpectedBytes-mProgramNameLength < 0)
              {
                mSampleAnalyzer.error(startIndex,"Number of expected program bytes ("+(mNumExpectedBytes-mProgramNameLength )+
                                      ") < 0");
                mSampleAnalyzer.loadCompleted();
              }
          }
        else if (mPFile == null)
          return; // no BASIC program found yet
        else
          { // program start found so do stuff that needs to be done in relation to a new byte
            if (mSampleAnalyzer.debuggingByte(startIndex))
              {
                // The PFile built at the system variables only holds bytes up to then, so it is
                // rebuilt from the bytes loaded so far before each listing.
                if (mBytes.length() == mProgramNameLength+mPFile.getProgramEndOffset())
                  {
                    mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
                    mSampleAnalyzer.debugByteMessage(startIndex,mPFile.listProgram(false,false));
                  }
                else if (mBytes.length() == mProgramNameLength+mPFile.getDisplayEndOffset())
                  {
                    mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
                    mSampleAnalyzer.debugByteMessage(startIndex,mPFile.listDisplay(false));
                  }
                else if (mBytes.length() == mProgramNameLength+mPFile.getTotalFileLength())
                  {
                    mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
                    mSampleAnalyzer.debugByteMessage(startIndex,mPFile.listVariables(false));
                  }
                }
              // Rebuilding once every expected byte has arrived leaves mPFile holding the complete
              // file.
              if (mBytes.length() == mProgramNameLength+mPFile.getTotalFileLength())  // whole file loaded so rebuild the P file
                mPFile = new PFile(getBytes(), mProgramNameBuffer.toString());
              else
                return;
          }

      }

    public int undoLastByte()
      {
        // This branch runs while the name is unterminated, or when the byte being undone still
        // lies inside the name.
        if (mProgramNameLength == -1 || mBytes.length() <= mProgramNameLength)    // undoing from program name area
          {
            mProgramNameNumBytes--;
            int value = mProgramNameBytes[mProgramNameNumBytes];
            String string = ZX81Translate.translateZX81ToASCII(value&127);
            // The buffer is shortened by the translation's length, which may be more than one
            // character.
            mProgramNameBuffer.setLength(mProgramNameBuffer.length()-string.length());

            // Resetting to -1 sends the next byte back through the name phase, which can then
            // terminate the name again.
            mProgramNameLength = -1;
           }
        return super.undoLastByte();
      }

    public byte[] getBytes()
      {
        if (mProgramNameLength == -1 )
            return super.getBytes();
        else
          { // bytes after the program name
            // With a 5-byte name and 120 bytes loaded, this copies 115 bytes, starting at byte 5.
            byte[] bytes = new byte[mBytes.length()-mProgramNameLength];
            for (int i = 0; i < bytes.length; i++)
              bytes[i] = (byte)mBytes.getBlockValue(i+(mProgramNameLength));

            return bytes;
          }
      }

      public int numBytesProcessed()
      { // returns zero until more bytes than the system variable area length have been processed
          // Because the analyzer only reports an incomplete load when this is positive, a load
          // that stops inside the system variables raises no such error.
          if (mBytes.length() <= ZX81SysVars.END - ZX81SysVars.SAVE_START)
            return 0;
          else
            return super.numBytesProcessed();
      }

        public String checkConsistent()
      { // last byte should be 128
        // Masking with 255 reads the value as unsigned, so 128 compares correctly.
        if (mBytes.length() > 0 && (mBytes.getLastBlockValue()&255)!=128)
          return "Possible loading error - last byte not 128 ("+(mBytes.getLastBlockValue()&255) +")";
        else
          return super.checkConsistent();
      }


}
