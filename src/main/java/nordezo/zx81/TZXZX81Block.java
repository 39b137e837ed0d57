package nordezo.zx81;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One ZX81 program of a TZX file: a generalized data block (0x19) holding the
 * program name and the .P bytes, one pulse symbol a bit.
 */
public class TZXZX81Block
{
   private byte [] mBytes;
   private byte [] mProgramNameBytes;
   private int mPause;

   /** The TZX file header: "ZXTape!", 0x1A, version 1.20. */
   private static final byte [] HEADER = {'Z', 'X', 'T', 'a', 'p', 'e', '!', 0x1A, 1, 20};

   /** The id of a generalized data block. */
   private static final int GENERALIZED_DATA = 0x19;

   /** The maximum number of pulses in a symbol. */
   private static final int MAX_PULSES = 18;

   /** The length of a pulse and of the gap after it, in T-states. */
   private static final int PULSE = 530, GAP = 520, LAST_GAP = 4689;

   /**
    * Creates a block.
    *
    * @param bytes The .P bytes.
    * @param programNameBytes The program name in ZX81 characters.
    * @param pause The pause after the block, in ms.
    */
   public TZXZX81Block(byte [] bytes, byte [] programNameBytes, int pause)
   {
      mBytes = bytes;
      mProgramNameBytes = programNameBytes;
      mPause = pause;
   }

   public byte [] getBytes()
   {
      return mBytes;
   }

   public byte [] getProgramNameBytes()
   {
      return mProgramNameBytes;
   }

   public int getPause()
   {
      return mPause;
   }

   /**
    * Writes a TZX file of the given blocks.
    */
   public static void write(List blocks, OutputStream out) throws IOException
   {
      out.write(HEADER);
      for (int i = 0; i < blocks.size(); i++)
         ((TZXZX81Block)blocks.get(i)).write(out);
   }

   private void write(OutputStream out) throws IOException
   {
      int numBytes = mProgramNameBytes.length + mBytes.length;
      int symbolSize = 1 + 2 * MAX_PULSES;
      out.write(GENERALIZED_DATA);
      writeNumber(out, 2 + 4 + 1 + 1 + 4 + 1 + 1 + 2 * symbolSize + numBytes, 4);
      writeNumber(out, mPause, 2);
      writeNumber(out, 0, 4);          // TOTP: no pilot
      writeNumber(out, 0, 2);          // NPP, ASP
      writeNumber(out, numBytes * 8, 4);
      out.write(MAX_PULSES);
      out.write(2);
      for (int bit = 0; bit < 2; bit++)
      {
         int numPulses = (bit == 0) ? 4 : 9;
         out.write(3);
         for (int p = 0; p < MAX_PULSES; p++)
         {
            int length = 0;
            if (p < 2 * numPulses)
               length = (p % 2 == 0) ? PULSE : ((p == 2 * numPulses - 1) ? LAST_GAP : GAP);
            writeNumber(out, length, 2);
         }
      }
      for (int i = 0; i < mProgramNameBytes.length; i++)
         out.write((i == mProgramNameBytes.length - 1) ? (mProgramNameBytes[i] | 0x80) : (mProgramNameBytes[i] & 0x7F));
      out.write(mBytes);
   }

   private static void writeNumber(OutputStream out, int value, int numBytes) throws IOException
   {
      for (int i = 0; i < numBytes; i++)
         out.write(value >> (8 * i));
   }

   /**
    * Reads the ZX81 blocks of a TZX file.
    *
    * @return The TZXZX81Block objects read.
    */
   public static List read(InputStream in) throws IOException
   {
      DataInputStream data = new DataInputStream(in);
      byte [] header = new byte[HEADER.length];
      data.readFully(header);
      if (!new String(header, 0, 8, "ISO-8859-1").equals("ZXTape!\u001A"))
         throw new IOException("Not a TZX file");
      List blocks = new ArrayList();
      int id;
      while ((id = data.read()) != -1)
      {
         if (id != GENERALIZED_DATA)
            throw new IOException("Unsupported TZX block 0x" + Integer.toHexString(id));
         byte [] block = new byte[readNumber(data, 4)];
         data.readFully(block);
         blocks.add(readBlock(block));
      }
      return blocks;
   }

   private static TZXZX81Block readBlock(byte [] block) throws IOException
   {
      int pause = getNumber(block, 0, 2);
      int numBits = getNumber(block, 8, 4);
      int symbolSize = 1 + 2 * (block[12] & 0xFF);
      int numSymbols = (block[13] & 0xFF) == 0 ? 256 : (block[13] & 0xFF);
      int pos = 14 + numSymbols * symbolSize;
      if (getNumber(block, 2, 4) != 0 || numSymbols != 2 || numBits % 8 != 0 || pos + numBits / 8 > block.length)
         throw new IOException("Not a ZX81 TZX block");
      int nameLength = 0;
      while (pos + nameLength < block.length && (block[pos + nameLength] & 0x80) == 0)
         nameLength++;
      nameLength++;
      byte [] name = new byte[nameLength];
      System.arraycopy(block, pos, name, 0, nameLength);
      name[nameLength - 1] &= 0x7F;
      byte [] bytes = new byte[numBits / 8 - nameLength];
      System.arraycopy(block, pos + nameLength, bytes, 0, bytes.length);
      return new TZXZX81Block(bytes, name, pause);
   }

   private static int readNumber(DataInputStream in, int numBytes) throws IOException
   {
      byte [] number = new byte[numBytes];
      in.readFully(number);
      return getNumber(number, 0, numBytes);
   }

   private static int getNumber(byte [] bytes, int pos, int numBytes)
   {
      int value = 0;
      for (int i = 0; i < numBytes; i++)
         value |= (bytes[pos + i] & 0xFF) << (8 * i);
      return value;
   }
}
