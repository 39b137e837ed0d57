package sinclair.basic;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns ZX81 memory images into text listings, and parses and compares their BASIC lines and
 * variables.
 */
public class ZX81Basic {

    /** How long a line before we wrap it. */
    private static final int LINE_WRAP = 80;

    /**
     * When set, parsing and comparison steps are traced to standard output.
     */
    public static boolean DEBUG = false;

    /**
     * Dumps a BASIC program, and its variables, into text form.
     * @param memory  The memory/content.
     * @param start  The offset of the start of the BASIC program.
     * @param display  The offset of the start of the display file.
     * @param vars  The offset of the start of the variables.
     * @param varsEnd  The offset of the end of the variables.
     * @param dumpNumberValues  If true, dump extended number values
     *          as well as human-readable numeric value.
     * @param buff  A StringBuffer to append the program to.
     */
    public static void dumpProgram(
            byte[] memory, int start, int display, int vars, int varsEnd,
            boolean dumpNumberValues,
            StringBuffer buff)
    {
        buff.append("BASIC listing:\n\n");
        dumpProgramLines(memory, start, display, dumpNumberValues, buff);

        buff.append("\nDisplay:\n\n");
        dumpDisplay(memory, display, vars, buff);

        buff.append("\nVariables:\n\n");
        dumpVariables(memory, vars, varsEnd, buff);
    }

    /**
     * Dump a BASIC program's lines, but not variables, into text form.
     * @param memory  The memory/content.
     * @param start  The offset of the start of the BASIC program.
     * @param end  The offset of the end of the BASIC program.
     * @param dumpNumberValues  If true, dump extended number values
     *          as well as human-readable numeric value.
     * @param buff  A StringBuffer to append the program to.
     */
    public static void dumpProgramLines(byte[] memory, int start, int end,
            boolean dumpNumberValues,
            StringBuffer buff)
    {
        Map programLines = getProgramLines(memory, start, end);
        Iterator i = programLines.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            int lineNumber = ((Integer) e.getKey()).intValue();
            byte[] line = (byte[]) e.getValue();
            dumpLine(line, lineNumber, dumpNumberValues, true, true, buff);
        }
    }

    /**
     * Dumps a single BASIC line into translated text form.
     * @param memory  The memory/content.
     * @param number  The line number (just to write down).
     * @param dumpNumberValues  If true, dump extended number values
     *          as well as human-readable numeric value.
     * @param buff  A StringBuffer to append the line to.
     */
    public static void dumpLine(byte[] memory, int number,
            boolean dumpNumberValues,
            StringBuffer buff)
    {
        dumpLine(memory, number, dumpNumberValues, true, true, buff);
    }

    /**
     * Dumps a single BASIC line into either translated or ZX81 char text form.
     * @param memory  The memory/content.
     * @param number  The line number (just to write down).
     * @param dumpNumberValues  If true, dump extended number values
     *          as well as human-readable numeric value.
     * @param translate  Whether to use translated character codes.
     * @param wrap If true, break up long lines in line length LINE_WRAP
     * @param buff  A StringBuffer to append the line to.
     */
    public static void dumpLine(byte[] memory, int number,
            boolean dumpNumberValues,
            boolean translate,
            boolean wrap,
            StringBuffer buff)
    {
        StringBuffer lineBuffer = new StringBuffer();

        // Line numbers are right-aligned to four columns: 5 becomes "   5 " and 123 becomes " 123
        // ". Numbers of 1000 or more get no padding.
        String pad = number < 10 ? "   " : (number < 100 ? "  " : number < 1000 ? " " : "");
        if (translate) {
            lineBuffer.append(pad).append(number).append(' ');
        }
        else {
            ZX81Translate.translateASCIIToZX81(pad+number+" ", lineBuffer);
        }
        int pos = 0;
        // Inside a line treated as REM, the number marker byte is ordinary text and no 5-byte
        // value follows it.
        boolean remStatement = (memory[0] & 0xff) == 0xea;
        // The last byte is left out of the loop so that it can be checked as the NEWLINE
        // terminator afterwards.
        while ( (pos < memory.length-1)) {
            int ch = memory[pos++] & 0xff;
            if ((ch == 0x7e) && !remStatement) {
                if (dumpNumberValues) {
                    lineBuffer.append("{");
                    pos = getNumber(memory, pos, lineBuffer);
                    lineBuffer.append("}");
                }
                else {
                    // Skipping the five hidden number bytes may move pos past the final byte, and
                    // then the NEWLINE check below sees ch == -1.
                    pos += 5;
                }
            }
            else {
                if (translate) {
                    lineBuffer.append(ZX81Translate.translateZX81ToASCII(ch));
                }
                else {
                    lineBuffer.append(ZX81Translate.expandZX81(ch));
                }
            }
            // Long lines are flushed in pieces once they pass LINE_WRAP characters, so a piece can
            // end a little past 80.
            if (wrap && (lineBuffer.length() > LINE_WRAP)) {
                buff.append(lineBuffer);
                buff.append('\n');
                lineBuffer.setLength(0);
            }
        }

        int ch = -1;
        if (pos < memory.length)
            ch = memory[pos++] & 0xff;
        if (ch != 0x76)
            System.out.println(
                    "Warning: BASIC line " + number + " does not end with NEWLINE");

        buff.append(lineBuffer);
        // Untranslated output ends each line with 'v' instead of a newline.
        if (translate)
            buff.append('\n');
        else
            buff.append('v');
    }

    /**
     * Dumps the ZX81 display file into a text form, without
     * any funny ZX81 graphics or ZX81 control codes.
     * @param memory  The memory/content.
     * @param start  The offset of the start of display.
     * @param end  The offset of end of display.
     * @param buff  A StringBuffer to append the display to.
     */
    public static void dumpDisplay(byte[] memory, int start, int end, StringBuffer buff) {
        int pos = start;
        if (end > memory.length)
            end = memory.length;
        while (pos < end) {
            int ch = memory[pos++] & 0xff;
            // Each NEWLINE closes one row with '#' and opens the next row with '#'.
            if (ch == 0x76)
                // NEWLINE ends a display row.
                buff.append("#\n#");
            else
                buff.append(ZX81Translate.translateZX81ToASCII(ch));
        }
    }

    /** Dump the variables to text. */
    public static void dumpVariables(byte[] memory, int start, int end, StringBuffer buff) {
        Map variables = getVariables(memory, start, end, true);
        Iterator i = variables.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            String varName = (String) e.getKey();
            String varValue = (String) e.getValue();
            buff.append(varName).append("=").append(varValue).append('\n');
        }
    }

    /**
     * Parses a ZX81 5-byte ROM number, and appends the value to a StringBuffer,
     * followed by the raw bytes, all in brackets.
     * @param content  The memory/content.
     * @param pos  Start reading from here in memory.
     * @param buff  Buffer to output to.
     *
     * @return  Pointer to the byte after the number, or in case of an error,
     *   the unchanged position.
     */
    public static int getNumber(byte[] content, int pos, StringBuffer buff) {
        // With fewer than five bytes left, pos comes back unchanged, so callers carry on reading
        // those bytes as something else.
        if (pos > content.length-5) {
            buff.append("[invalid number data]");
            return pos;
        }
        long exponent = content[pos] & 0xff;
        long mantissa1 = content[pos+1] & 0xff;
        long mantissa2 = content[pos+2] & 0xff;
        long mantissa3 = content[pos+3] & 0xff;
        long mantissa4 = content[pos+4] & 0xff;
        // The five bytes are an exponent and a 32-bit mantissa whose top bit holds the sign. A
        // clear top bit means positive, and the implied leading 1 is put back by adding 128. The
        // value is the mantissa times 2^(exponent-160), and 160 is 128 plus the 32 mantissa bits.
        // For example, 0x81,0x00,0,0,0 gives +1 * 2^(129-160) * 2^31 = 1.0, while 0x81,0x80,0,0,0
        // gives -1.0.
        double number = (2 * (mantissa1 < 128 ? 1 : 0) - 1)
                * Math.pow(2.0, exponent - 160)
                * ((((256 * (mantissa1 + 128 * (mantissa1 < 128 ? 1 : 0)) + mantissa2)
                                * 256 + mantissa3) * 256) + mantissa4);
        buff.append('[').append(number);
        for (int i=0; i<5; i++)
            buff.append(',').append(Integer.toString(content[pos++] & 0xff));
        buff.append(']');
        return pos;
    }

    /**
     * Appends the contents of an array variable to a buffer; if it can't be
     * parsed, the buffer is replaced by the raw characters.
     */
    public static void getArray(byte[] content, int start, int len,
            StringBuffer buff,
            boolean number, boolean wrap)
    {
        try {
            int totalSize = 1;
            int pos = start;
            // The array body is a dimension count byte, then a 2-byte little-endian size per
            // dimension, then the elements.
            int numDims = content[pos++] & 0xff;
            if (DEBUG) System.out.println("Array number of dimensions " + numDims);
            int[] dims = new int[numDims];
            for (int i = 0; i < numDims; i++) {
                dims[i] = (content[pos++] & 0xff)
                    + ((content[pos++] & 0xff) << 8);
                if (DEBUG) System.out.println("Array dimension " + i + " size = "
                        + dims[i] + " at byte " + (pos-2));
                // This counts elements, not bytes, and checks them against the byte length. DIM
                // A(3,2) gives 6, which must not exceed len.
                totalSize *= dims[i];
                if (totalSize > len)
                    throw new IllegalArgumentException("Error: total array size > length");
            }
            getArray(content, pos, buff, dims, 0, number);
        }
        catch (RuntimeException exc) {
            if (DEBUG) {
                System.out.println("   Failed to parse array: " + exc);
                exc.printStackTrace();
            }
            int pos = start;
            int lastWrap = pos;
            // The parse output is thrown away, and the buffer then holds only the raw bytes of
            // this array.
            buff.setLength(0);
            while (pos < start+len)
            {
                buff.append(ZX81Translate.translateZX81ToASCII(content[pos++] & 0xff));
                if (wrap && (pos - lastWrap) > LINE_WRAP) {
                    buff.append('\n');
                    lastWrap = pos;
                }
            }
        }
    }

    /**
     * Recurse down the array dimensions and output contents.
     * Returns the position after them.
     */
    public static int getArray(byte[] content, int pos,
            StringBuffer buff,
            int[] dims, int dim,
            boolean number)
    {
        buff.append('{');
        // For string arrays the innermost dimension is printed as one quoted string with no
        // commas. Dims [2,3] print as {{"ABC"},{"DEF"}}.
        boolean lastChars = (dim == dims.length-1) && !number;
        if (lastChars)
            buff.append('"');
        for (int i=0; i<dims[dim]; i++) {
            if (dim == dims.length-1) {
                if (number)
                    pos = getNumber(content, pos, buff);
                else
                    buff.append(ZX81Translate.translateZX81ToASCII((char) content[pos++]));
            }
            else {
                pos = getArray(content, pos, buff, dims, dim+1, number);
            }
            if ((i < dims[dim]-1) && !lastChars)
                buff.append(',');
        }
        if (lastChars)
            buff.append('"');
        buff.append('}');
        return pos;
    }

    /**
     * Compares whether two programs are identical.
     * @param prog1  First program.
     * @param prog2  Second program.
     * @param compVars  Whether to compare the variables.
     * @param allowable  Stop comparing once this number of differences is
     *   reached.  You can use Integer.MAX_VALUE if you don't care.
     * @return  Number of character differences.  Zero if perfect, positive
     *   integer for imperfect.
     */
    public static int comparePrograms(byte[] prog1, byte[] prog2,
            boolean compVars, int allowable)
    {
        Map lines1 = getProgramLines(prog1);
        Map lines2 = getProgramLines(prog2);
        Map vars1 = null;
        Map vars2 = null;
        if (compVars) {
            vars1 = getVariableMemory(prog1);
            vars2 = getVariableMemory(prog2);
        }
        return comparePrograms(lines1, vars1, lines2, vars2, compVars, allowable);
    }

    /**
     * Compares whether two programs are identical.
     * @param lines1  First program.
     * @param vars1  First program's variables.
     * @param lines2  Second program.
     * @param vars2  Second program's variables.
     * @param compVars  Whether to compare the variables.
     * @param allowable  Stop comparing once this number of differences is
     *   reached.  You can use Integer.MAX_VALUE if you don't care.
     * @return  Number of character differences.  Zero if perfect, positive
     *   integer for imperfect.
     */
    public static int comparePrograms(Map lines1, Map vars1,
            Map lines2, Map vars2,
            boolean compVars, int allowable)
    {
        int difference = 0;
        Iterator i = lines1.entrySet().iterator();
        // The loop stops once difference reaches allowable. The result can then be above allowable
        // and is not the full count.
        while (i.hasNext() && (difference < allowable)) {
            Map.Entry entry = (Map.Entry) i.next();
            Integer lineNumber = (Integer) entry.getKey();
            byte[] line1 = (byte[]) entry.getValue();
            byte[] line2 = (byte[]) lines2.get(lineNumber);
            if (line2 == null) {
                // A line missing from prog2 costs its full byte length.
                difference += line1.length;
                if (DEBUG) System.out.println("ddd Line " + lineNumber
                        + " not in prog2 difference = " + line1.length
                        + " total " + difference);
            }
            else {
                int olddiff = difference;
                difference += Distance.getDistance(line1, line2, allowable);
                if (DEBUG && (difference > olddiff))
                    System.out.println("ddd Line " + lineNumber
                            + " difference = " + (difference-olddiff)
                            + " total " + difference);
            }
        }
        // This pass only counts lines missing from prog1, since lines in both programs were
        // already compared above.
        i = lines2.entrySet().iterator();
        while (i.hasNext() && (difference < allowable)) {
            Map.Entry entry = (Map.Entry) i.next();
            Integer lineNumber = (Integer) entry.getKey();
            byte[] line2 = (byte[]) entry.getValue();
            byte[] line1 = (byte[]) lines1.get(lineNumber);
            if (line1 == null) {
                difference += line2.length;
                if (DEBUG) System.out.println("ddd Line " + lineNumber
                        + " not in prog1 difference = " + line2.length
                        + " total " + difference);
            }
        }
        // Variables are compared only when the line differences left room under allowable.
        if (compVars && (difference <  allowable)) {
            int varsDiff = compareVariables(vars1, vars2, allowable);
            difference += varsDiff;
            if (DEBUG) System.out.println("ddd Vars difference = " + varsDiff
                    + " total " + difference);
        }
        return difference;
    }

    /**
     * Helper function for comparePrograms():
     * Compare all variables only.  Returns 0 if same.  Numbers > 0 for different.
     * @param vars1  First variables to compare.
     * @param vars2  Second variables to compare.
     * @param allowable  Stop comparing once this number of differences is
     *   reached.
     */
    private static int compareVariables(Map vars1, Map vars2, int allowable)
    {
        int difference = 0;
        if (DEBUG) System.out.println(
                "Prog 1 has " + vars1.size() + " vars; prog 2 has " + vars2.size());
        // An empty variable map on either side counts as no difference at all.
        if ((vars1.size() == 0) || (vars2.size() == 0))
            return 0;
        Iterator i = vars1.entrySet().iterator();
        while (i.hasNext() && (difference < allowable)) {
            Map.Entry entry = (Map.Entry) i.next();
            String varName = (String) entry.getKey();
            byte[] varValue1 = (byte[]) entry.getValue();
            byte[] varValue2 = (byte[]) vars2.get(varName);
            if (varValue2 == null) {
                // A missing variable costs its value length plus its name length.
                difference += varValue1.length + varName.length();
                if (DEBUG) System.out.println("ddd Variable " + varName
                        + " not in prog2 difference = "
                        + (varValue1.length+varName.length())
                        + " total " + difference);
            }
            else {
                int olddiff = difference;
                if (DEBUG)
                    System.out.println("ddd Variable " + varName
                        + " difference in length = "
                        + Math.abs(varValue1.length-varValue2.length));
                difference += Distance.getDistance(varValue1, varValue2, allowable);
                if (DEBUG && (difference > olddiff))
                    System.out.println("ddd Variable " + varName
                            + " difference = " + (difference-olddiff)
                            + " total " + difference);
            }
        }
        i = vars2.entrySet().iterator();
        while (i.hasNext() && (difference < allowable)) {
            Map.Entry entry = (Map.Entry) i.next();
            String varName = (String) entry.getKey();
            byte[] varValue2 = (byte[]) entry.getValue();
            byte[] varValue1 = (byte[]) vars1.get(varName);
            if (varValue1 == null) {
                difference += varValue2.length + varName.length();
                if (DEBUG) System.out.println("ddd Variable " + varName
                        + " not in prog1 difference = "
                        + (varValue2.length+varName.length())
                        + " total " + difference);
            }
        }
        return difference;
    }

    /**
     * Parses a ZX81 BASIC program from system variables, into a map of
     * line-numbers-to-lines.
     * @param memory  The memory/content.
     * @return A Map of program lines:  line number Integers as keys, and byte[]
     *         line contents as values.
     */
    public static Map getProgramLines(byte[] memory) {
        // In the saved image the program starts right after the system variables. It ends at the
        // display file, or at the variables if D_FILE gives a negative offset.
        int start = ZX81SysVars.END - ZX81SysVars.SAVE_START;
        int end = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.D_FILE, 2);
        if (end < 0)
            end = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.VARS, 2);
        return getProgramLines(memory, start, end);
    }

    /**
     * Parses a ZX81 BASIC program from offsets, into a map of
     * line-numbers-to-lines.
     * @param memory  The memory/content.
     * @param start  The offset of the start of the BASIC program.
     * @param end  The offset of the end of the BASIC program.
     *
     * @return A Map of program lines:  line number Integers as keys, and byte[]
     *         line contents as values.
     */
    public static Map getProgramLines(byte[] memory, int start, int end) {
        // The TreeMap keeps lines in ascending line-number order whatever their order in memory. A
        // repeated line number keeps only the later line.
        Map result = new TreeMap();
        int pos = start;
        if (end > memory.length)
            end = memory.length;
        // Four header bytes must remain before a line can be read.
        while (pos < end-3) {
            int lineNumber = ((memory[pos++] & 0xff) << 8)
                    + (memory[pos++] & 0xff);
            // BASIC line length is little-endian
            int lineLength = (memory[pos++] & 0xff)
                    + ((memory[pos++] & 0xff) << 8);
            // A length running past end is cut to what remains, so a truncated image still yields
            // its last partial line.
            if (lineLength > end-pos)
                lineLength = end-pos;
            // A zero-length line is not stored, and pos stays just after its header.
            if (lineLength > 0) {
                byte[] line = new byte[lineLength];
                System.arraycopy(memory, pos, line, 0, lineLength);
                result.put(new Integer(lineNumber), line);
                pos += lineLength;
            }
        }
        return result;
    }

    /**
     * Parses a ZX81 BASIC program from system variables, into a map of variables
     * (names to values).
     * @param memory  The memory/content.
     * @return A Map of program variables: names Strings as keys, and String
     *         line contents as values.
     */
    public static Map getVariables(byte[] memory) {
        int start = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.VARS, 2);
        int end = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.E_LINE, 2);
        return getVariables(memory, start, end, false);
    }

    /**
     * Parses a ZX81 BASIC program from offsets, into a map of variables
     * (names to values).
     * @param memory  The memory/content.
     * @param start  The offset of the start of the BASIC variables.
     * @param end  The offset of the end of the BASIC variables.
     * @param wrap If true, break up long lines in line length LINE_WRAP
     *
     * @return A Map of program variables: names Strings as keys, and String
     *         line contents as values.
     */
    public static Map getVariables(byte[] memory, int start, int end, boolean wrap)
    {
        if (DEBUG)
            System.out.println("Getting variables from " + start + " to " + end);
        Map result = new TreeMap();
        int pos = start;
        if (end > memory.length)
            end = memory.length;
        try {
            // Each record needs at least a type byte and one more byte.
            while (pos < end-1) {
                // The top three bits of the first byte select the record type (0..7), and only
                // types 2 to 7 are handled here. Any other type throws, which sends the whole area
                // to the raw fallback below.
                int varType = (memory[pos] & 0xff) >> 5;
                char varNameFirst = (char) (memory[pos++] & 0x3f);
                StringBuffer varName = new StringBuffer();
                StringBuffer varValue = new StringBuffer();
                if (DEBUG) System.out.println("   Variable type: " + varType);
                int len, i, loop, lastWrap;
                switch (varType) {
                    case 2:
                        // string
                        varNameFirst += 0x20;
                        varName.append(
                                ZX81Translate.translateZX81ToASCII(varNameFirst))
                                    .append('$');
                        varValue.append('"');
                        lastWrap = pos;
                        len = (memory[pos++] & 0xff)
                            + ((memory[pos++] & 0xff) << 8);
                        for (i=0; i<len; i++) {
                            varValue.append(
                                ZX81Translate.translateZX81ToASCII((char) memory[pos++]));
                            if (wrap && (pos - lastWrap) > LINE_WRAP) {
                                varValue.append('\n');
                                lastWrap = pos;
                            }
                        }
                        varValue.append('"');
                        break;
                    case 3:
                        // floating-point
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        pos = getNumber(memory, pos, varValue);
                        break;
                    case 4:
                        // numeric array
                        varNameFirst += 0x20;
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        int totalLen = (memory[pos++] & 0xff)
                            + ((memory[pos++] & 0xff) << 8);
                        if (DEBUG) System.out.println("Array name '" + varName.toString()
                                + "' total length " + totalLen);
                        // This bound keeps the array body inside the variables area before
                        // getArray reads it.
                        if ((pos + totalLen) > end)
                            throw new IllegalArgumentException(
                                    "Error: array length too long: " + totalLen);
                        // getArray catches its own parse errors and rewrites only this variable's
                        // value buffer as raw text, so a bad array does not abort the other
                        // variables.
                        getArray(memory, pos, totalLen, varValue, true, wrap);
                        pos += totalLen;
                        break;
                    case 5:
                        // number with a multi-character name
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        char varNameNext;
                        // Name characters follow the first letter, and the one with bit 7 set is
                        // the last. The byte is appended before its end bit is tested, so the
                        // terminating character is part of the name.
                        do {
                            varNameNext = (char) (memory[pos] & 0x7f);
                            varName.append(
                                    ZX81Translate.translateZX81ToASCII(varNameNext));
                        } while ((memory[pos++] & 0x80) == 0);
                        pos = getNumber(memory, pos, varValue);
                        break;
                    case 6:
                        // string array
                        varNameFirst += 0x20;
                        varName.append(
                                ZX81Translate.translateZX81ToASCII(varNameFirst))
                                    .append('$');
                        totalLen = (memory[pos++] & 0xff)
                            + ((memory[pos++] & 0xff) << 8);
                        getArray(memory, pos, totalLen, varValue, false, wrap);
                        pos += totalLen;
                        break;
                    // A loop record is value, limit and step at five bytes each plus a 2-byte line
                    // number, 17 bytes in all. getVariableMemory copies the same 17 bytes.
                    case 7:
                        // numeric FOR loop iterator.
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        pos = getNumber(memory, pos, varValue);
                        varValue.append(" TO ");
                        pos = getNumber(memory, pos, varValue);
                        varValue.append(" STEP ");
                        pos = getNumber(memory, pos, varValue);
                        varValue.append(" LOOPLINE ");
                        // BASIC line is little-endian
                        loop = (memory[pos++] & 0xff)
                            + ((memory[pos++] & 0xff) << 8);
                        varValue.append(Integer.toString(loop));
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Error: variable type: " + varType);
                } // end switch var type
                if (DEBUG) System.out.println("Variable name '" + varName.toString()
                        + "' value '" + varValue.toString() + "'");
                result.put(varName.toString(), varValue.toString());
            } // end while more var records
            return result;
        }
        catch (RuntimeException exc) {
            // Try to handle errors gracefully
            if (DEBUG) {
                System.out.println("   Failed to parse variables: " + exc);
                exc.printStackTrace();
            }
            StringBuffer buff = new StringBuffer();
            pos = start;
            int lastWrap = pos;
            while (pos < end)
            {
                buff.append(ZX81Translate.translateZX81ToASCII(memory[pos++] & 0xff));
                if (wrap && (pos - lastWrap) > LINE_WRAP) {
                    buff.append('\n');
                    lastWrap = pos;
                }
            }
            result.put("!", buff.toString());
            return result;
        }
     }


    /**
     * Parses a ZX81 BASIC program from system variables, into a map of
     * variable names to variable memory.
     * @param memory  The memory/content.
     * @return A Map of program variables: names Strings as keys, and variable
     *  memory byte[]s as values.
     */
    public static Map getVariableMemory(byte[] memory) {
        int start = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.VARS, 2);
        int end = ZX81SysVars.getVariableValueOffset(memory, ZX81SysVars.E_LINE, 2);
        return getVariableMemory(memory, start, end);
    }

    /**
     * Parses a ZX81 BASIC program from offsets, into a map of variable names
     * to variable memory.
     * @param memory  The memory/content.
     * @param start  The offset of the start of the BASIC variables.
     * @param end  The offset of the end of the BASIC variables.
     * @return A Map of program variables: names Strings as keys, and variable
     *  memory byte[]s as values.
     */
    public static Map getVariableMemory(byte[] memory, int start, int end) {
        if (DEBUG)
            System.out.println("Getting variable memory from " + start + " to " + end);
        Map result = new TreeMap();
        int pos = start;
        if (end > memory.length)
            end = memory.length;
        try {
            // This walk follows the same record layout and name rules as getVariables, so keys
            // from two programs match. It stores raw bytes after the header instead of text.
            while (pos < end-1) {
                int varType = (memory[pos] & 0xff) >> 5;
                char varNameFirst = (char) (memory[pos++] & 0x3f);
                StringBuffer varName = new StringBuffer();
                byte[] value = null;
                if (DEBUG) System.out.println("   Variable type: " + varType);
                int len;
                switch (varType) {
                    case 2:
                        // string
                        varNameFirst += 0x20;
                        varName.append(
                                ZX81Translate.translateZX81ToASCII(varNameFirst))
                                    .append('$');
                        len = (memory[pos++] & 0xff)
                            + ((memory[pos++] & 0xff) << 8);
                        value = new byte[len];
                        System.arraycopy(memory, pos, value, 0, len);
                        pos += len;
                        break;
                    case 3:
                        // floating-point
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        value = new byte[5];
                        System.arraycopy(memory, pos, value, 0, 5);
                        pos += 5;
                        break;
                    case 4:
                        // numeric array
                        varNameFirst += 0x20;
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        int totalLen = (memory[pos++] & 0xff)
                            + ((memory[pos++] & 0xff) << 8);
                        // For arrays the copied bytes are the body after the 2-byte length field,
                        // including the dimension header.
                        value = new byte[totalLen];
                        System.arraycopy(memory, pos, value, 0, totalLen);
                        pos += totalLen;
                        break;
                    case 5:
                        // number with a multi-character name
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        char varNameNext;
                        do {
                            varNameNext = (char) (memory[pos] & 0x7f);
                            varName.append(
                                    ZX81Translate.translateZX81ToASCII(varNameNext));
                        } while ((memory[pos++] & 0x80) == 0);
                        value = new byte[5];
                        System.arraycopy(memory, pos, value, 0, 5);
                        pos += 5;
                        break;
                    case 6:
                        // string array
                        varNameFirst += 0x20;
                        varName.append(
                                ZX81Translate.translateZX81ToASCII(varNameFirst))
                                    .append('$');
                        totalLen = (memory[pos++] & 0xff)
                            + ((memory[pos++] & 0xff) << 8);
                        value = new byte[totalLen];
                        System.arraycopy(memory, pos, value, 0, totalLen);
                        pos += totalLen;
                        break;
                    case 7:
                        // numeric FOR loop iterator.
                        varName.append(ZX81Translate.translateZX81ToASCII(varNameFirst));
                        value = new byte[17];
                        System.arraycopy(memory, pos, value, 0, value.length);
                        pos += value.length;
                        break;
                    default:
                        throw new IllegalArgumentException(
                                "Error: variable type: " + varType);
                } // end switch var type
                result.put(varName.toString(), value);
            } // end while more var records
            return result;
        }
        catch (RuntimeException exc) {
            // Try to handle errors gracefully
            if (DEBUG) {
                System.out.println("   Failed to parse variables: " + exc);
                exc.printStackTrace();
            }
            // On any failure the whole area from start to end is stored under "!" as a single
            // value.
            byte[] value = new byte[end - start];
            System.arraycopy(memory, start, value, 0, value.length);
            pos = end;
            result.put("!", value);
            return result;
        }
     }
}
