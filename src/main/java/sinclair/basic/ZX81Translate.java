package sinclair.basic;

/**
 * Translates between the ZX81 character set and ASCII text.
 * Codes 0-63 are characters, 128-191 their inverse forms (inverse letters are
 * shown in lower case), 64-66 and 192-255 keywords; 118 is NEWLINE and 126
 * marks a number in a BASIC line.
 */
public class ZX81Translate {

    /** The characters of codes 0 to 63. */
    private static final String[] CHARACTERS = {
        " ", "\u2598", "\u259D", "\u2580", "\u2596", "\u258C", "\u259E", "\u259B",
        "\u2592", "\u2592", "\u2592", "\"", "\u00A3", "$", ":", "?",
        "(", ")", ">", "<", "=", "+", "-", "*",
        "/", ";", ",", ".", "0", "1", "2", "3",
        "4", "5", "6", "7", "8", "9", "A", "B",
        "C", "D", "E", "F", "G", "H", "I", "J",
        "K", "L", "M", "N", "O", "P", "Q", "R",
        "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /** The inverse forms of the block graphics, codes 128 to 138. */
    private static final String[] INVERSE_GRAPHICS = {
        "\u2588", "\u259F", "\u2599", "\u2584", "\u259C", "\u2590", "\u259A", "\u2597",
        "\u2592", "\u2592", "\u2592"};

    /** The keywords of codes 64 to 66. */
    private static final String[] FUNCTIONS = {"RND", "INKEY$", "PI"};

    /** The keywords of codes 192 to 255. */
    private static final String[] KEYWORDS = {
        "\"\"", " AT ", " TAB ", "?", "CODE ", "VAL ", "LEN ", "SIN ",
        "COS ", "TAN ", "ASN ", "ACS ", "ATN ", "LN ", "EXP ", "INT ",
        "SQR ", "SGN ", "ABS ", "PEEK ", "USR ", "STR$ ", "CHR$ ", "NOT ",
        "**", " OR ", " AND ", "<=", ">=", "<>", " THEN ", " TO ",
        " STEP ", "LPRINT ", "LLIST ", "STOP ", "SLOW ", "FAST ", "NEW ", "SCROLL ",
        "CONT ", "DIM ", "REM ", "FOR ", "GOTO ", "GOSUB ", "INPUT ", "LOAD ",
        "LIST ", "LET ", "PAUSE ", "NEXT ", "POKE ", "PRINT ", "PLOT ", "RUN ",
        "SAVE ", "RAND ", "IF ", "CLS ", "UNPLOT ", "CLEAR ", "RETURN ", "COPY "};

    /**
     * Translates a ZX81 character code to text.
     * @param code  The code (only its low 8 bits are used).
     * @return  The character or keyword, "?" for a code that has none.
     */
    public static String translateZX81ToASCII(int code) {
        code &= 0xFF;
        if (code < 64)
            return CHARACTERS[code];
        if (code < 64 + FUNCTIONS.length)
            return FUNCTIONS[code - 64];
        if (code < 128)
            return "?";
        if (code < 128 + INVERSE_GRAPHICS.length)
            return INVERSE_GRAPHICS[code - 128];
        if (code < 192)
            return CHARACTERS[code - 128].toLowerCase();
        return KEYWORDS[code - 192];
    }

    /**
     * Translates a character to its ZX81 code: lower case letters become
     * inverse letters.
     * @return  The code, or -1 if the ZX81 has no such character.
     */
    public static int translateASCIIToZX81(char c) {
        if (c >= 'a' && c <= 'z')
            return 128 + translateASCIIToZX81(Character.toUpperCase(c));
        for (int code = 0; code < CHARACTERS.length; code++)
            if (CHARACTERS[code].charAt(0) == c && (code == 0 || code > 10))
                return code;
        return -1;
    }

    /**
     * Appends the ZX81 codes of a text, as chars, to a buffer; characters the
     * ZX81 does not have are left out.
     */
    public static void translateASCIIToZX81(String text, StringBuffer buff) {
        for (int i = 0; i < text.length(); i++) {
            int code = translateASCIIToZX81(text.charAt(i));
            if (code != -1)
                buff.append((char) code);
        }
    }

    /**
     * Returns the ZX81 codes, as chars, that show a code: the code itself for a
     * character, the characters of its text for a keyword.
     */
    public static String expandZX81(int code) {
        code &= 0xFF;
        if (code < 64 || (code >= 128 && code < 192))
            return String.valueOf((char) code);
        if (code >= 64 + FUNCTIONS.length && code < 192)
            return "";
        StringBuffer buff = new StringBuffer();
        translateASCIIToZX81(translateZX81ToASCII(code), buff);
        return buff.toString();
    }

    /**
     * Checks that every character of the text has a ZX81 code.
     */
    public static boolean checkTranslatableToZX81(String text) {
        for (int i = 0; i < text.length(); i++)
            if (translateASCIIToZX81(text.charAt(i)) == -1)
                return false;
        return true;
    }
}
