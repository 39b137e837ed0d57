/*
 * Lists the addresses of the ZX81 system variables, which start at 0x4000, and reads their values
 * out of a memory image. The image is described by start, the array index that holds address
 * firstVar. Variables below firstVar are not in the image and are skipped or read as 0.
 * dumpSystemVariables formats each variable that is present as a name = value line, using
 * getVariableValue to combine one or two little-endian bytes.
 */
package sinclair.basic;

public class ZX81SysVars
{
   /**
    * Each constant below is START plus the variable's byte offset, and the gap to the next
    * constant is its size; for example, PRBUFF spans 0x3c to 0x5c, which is 33 bytes.
    */
   public static final int START = 0x4000;

   public static final int ERR_NR = START;
   public static final int FLAGS = START + 0x1;
   public static final int ERR_SP = START + 0x2;
   public static final int RAMTOP = START + 0x4;
   public static final int MODE  = START + 0x6;
   public static final int PPC = START + 0x7;
   public static final int VERSN = START + 0x9;
   public static final int E_PPC = START + 0xa;
   public static final int D_FILE = START + 0xc;
   public static final int DF_CC = START + 0xe;
   public static final int VARS  = START + 0x10;
   public static final int DEST  = START + 0x12;
   public static final int E_LINE = START + 0x14;
   public static final int CH_ADD = START + 0x16;
   public static final int X_PTR  = START + 0x18;
   public static final int STKBOT = START + 0x1a;
   public static final int STKEND = START + 0x1c;
   public static final int BREG  = START + 0x1e;
   public static final int MEM   = START + 0x1f;
   public static final int UN1   = START + 0x21;
   public static final int DF_SZ = START + 0x22;
   public static final int S_TOP = START + 0x23;
   public static final int LAST_K = START + 0x25;
   public static final int DEBOUN = START + 0x27;
   public static final int MARGIN = START + 0x28;
   public static final int NXTLIN = START + 0x29;
   public static final int OLDPPC = START + 0x2b;
   public static final int FLAGX = START + 0x2d;
   public static final int STRLEN = START + 0x2e;
   public static final int T_ADDR = START + 0x30;
   public static final int SEED  = START + 0x32;
   public static final int FRAMES = START + 0x34;
   public static final int COORDS = START + 0x36;
   public static final int COORDY = START + 0x37;
   public static final int PR_CC = START + 0x38;
   public static final int S_POSN = START + 0x39;
   public static final int S_POSL = START + 0x3a;
   public static final int CDFLAG = START + 0x3b;
   public static final int PRBUFF = START + 0x3c;
   public static final int MEMBOT = START + 0x5d;
   public static final int UN2   = START + 0x7b;
   public static final int END   = START + 0x7d;
   
   // start of file save system variable (where basic program is saved from)   
   public static final int SAVE_START = VERSN;
   
   /**
    * Appends one line per variable in table order. The sizes passed match the gaps between
    * addresses, but wider values such as PRBUFF and MEMBOT print only their first two bytes
    * combined. Names are padded to six characters so the equals signs line up.
    */
   public static void dumpSystemVariables(byte [] memory, int start, int firstVar, StringBuffer buff)
   {
      dumpSystemVariable(memory, start, firstVar, buff, ERR_NR, "ERR_NR", 1);
      dumpSystemVariable(memory, start, firstVar, buff, FLAGS, "FLAGS ", 1);
      dumpSystemVariable(memory, start, firstVar, buff, ERR_SP, "ERR_SP", 2);
      dumpSystemVariable(memory, start, firstVar, buff, RAMTOP, "RAMTOP", 2);
      dumpSystemVariable(memory, start, firstVar, buff, MODE , "MODE  ", 1);
      dumpSystemVariable(memory, start, firstVar, buff, PPC, "PPC   ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, VERSN, "VERSN ", 1);
      dumpSystemVariable(memory, start, firstVar, buff, E_PPC, "E_PPC ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, D_FILE, "D_FILE", 2);
      dumpSystemVariable(memory, start, firstVar, buff, DF_CC, "DF_CC ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, VARS , "VARS  ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, DEST , "DEST  ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, E_LINE, "E_LINE", 2);
      dumpSystemVariable(memory, start, firstVar, buff, CH_ADD, "CH_ADD", 2);
      dumpSystemVariable(memory, start, firstVar, buff, X_PTR , "X_PTR ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, STKBOT, "STKBOT", 2);
      dumpSystemVariable(memory, start, firstVar, buff, STKEND, "STKEND", 2);
      dumpSystemVariable(memory, start, firstVar, buff, BREG , "BREG  ", 1);
      dumpSystemVariable(memory, start, firstVar, buff, MEM  , "MEM   ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, UN1  , "UN1   ", 1);
      dumpSystemVariable(memory, start, firstVar, buff, DF_SZ, "DF_SZ ", 1);
      dumpSystemVariable(memory, start, firstVar, buff, S_TOP, "S_TOP ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, LAST_K, "LAST_K", 2);
      dumpSystemVariable(memory, start, firstVar, buff, DEBOUN, "DEBOUN", 1);
      dumpSystemVariable(memory, start, firstVar, buff, MARGIN, "MARGIN", 1);
      dumpSystemVariable(memory, start, firstVar, buff, NXTLIN, "NXTLIN", 2);
      dumpSystemVariable(memory, start, firstVar, buff, OLDPPC, "OLDPPC", 2);
      dumpSystemVariable(memory, start, firstVar, buff, FLAGX, "FLAGX ", 1);
      dumpSystemVariable(memory, start, firstVar, buff, STRLEN, "STRLEN", 2);
      dumpSystemVariable(memory, start, firstVar, buff, T_ADDR, "T_ADDR", 2);
      dumpSystemVariable(memory, start, firstVar, buff, SEED, "SEED  ", 2);
      dumpSystemVariable(memory, start, firstVar, buff, FRAMES, "FRAMES", 2);
      dumpSystemVariable(memory, start, firstVar, buff, COORDS, "COORDS", 1);
      dumpSystemVariable(memory, start, firstVar, buff, COORDY, "COORDY", 1);
      dumpSystemVariable(memory, start, firstVar, buff, PR_CC, "PR_CC ", 1);
      dumpSystemVariable(memory, start, firstVar, buff, S_POSN, "S_POSN", 1);
      dumpSystemVariable(memory, start, firstVar, buff, S_POSL, "S_POSL", 1);
      dumpSystemVariable(memory, start, firstVar, buff, CDFLAG, "CDFLAG", 1);
      dumpSystemVariable(memory, start, firstVar, buff, PRBUFF, "PRBUFF", 33);
      dumpSystemVariable(memory, start, firstVar, buff, MEMBOT, "MEMBOT", 30);
      dumpSystemVariable(memory, start, firstVar, buff, UN2  , "UN2   ", 2);
   }
   
   private static void dumpSystemVariable(byte [] memory, int start, int firstVar, StringBuffer buff, int varAddr, String varName, int varSize)
   {
      // Variables below firstVar are left out of the dump entirely rather than printed as 0.
      if (varAddr >= firstVar)
      {
         int value = getVariableValue(memory, start, firstVar, varAddr, varSize);
         buff.append(varName);
         buff.append(" = ");
         buff.append(value);
         buff.append('\n');
      }
   }
   
   /**
    * For a pointer variable, turns the stored address into an offset from firstVar. With firstVar
    * = VERSN, a stored value of VERSN + 100 gives 100, the index of that address in an image that
    * starts at VERSN.
    */
   public static int getVariableValueOffset(byte [] memory, int varAddr, int varSize)
   {
      return getVariableValue(memory, 0, VERSN, varAddr, varSize) - VERSN;
   }
   
   public static int getVariableValueOffset(byte [] memory, int start, int firstVar, int varAddr, int varSize)
   {
      return getVariableValue(memory, start, firstVar, varAddr, varSize) - firstVar;
   }
   
   /**
    * Uses the default layout, in which index 0 of memory holds address VERSN, as in a saved image.
    */
   public static int getVariableValue(byte [] memory, int varAddr, int varSize)
   {
      return getVariableValue(memory, 0, VERSN, varAddr, varSize);
   }
   
   /**
    * Reads one byte for size 1 and two bytes for larger sizes, low byte first, so bytes 0x34 and
    * 0x12 give 0x1234 = 4660. A size of 0 or an address below firstVar gives 0, and a position
    * outside the array throws ArrayIndexOutOfBoundsException.
    */
   public static int getVariableValue(byte [] memory, int start, int firstVar, int varAddr, int varSize)
   {
      int value = 0;
      
      if (varAddr >= firstVar)
      {
         // For example, with start 0 and firstVar VERSN, D_FILE at offset 0xc maps to memPos 3.
         int memPos = start + (varAddr - firstVar);
         if (varSize > 0)
            value = memory[memPos] & 0xFF;
         
         if (varSize > 1)
            value += (memory[memPos+1] & 0xFF) << 8;
      }
      
      return value;
   }
      
}
