/*
 * Renders a program listing as a grid of 8x8 glyphs, 32 columns by 30 rows, into an offscreen
 * image that paint copies to the screen. Glyph bitmaps are read once from a stream into per-pixel
 * colour data, in normal and inverse form. setFileContent turns program bytes into wrapped text
 * lines through ZX81Basic, and setLineNumber picks the top line. draw only updates the image, so
 * callers follow it with repaint.
 */
package nordezo.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sinclair.basic.ZX81Basic;

public class ListCanvas extends Canvas {
  public final static int LINES = 30;
  public final static int LINE_WIDTH = 32;
  /**
   * At 1 the image is 8 * 32 = 256 pixels wide and 8 * 30 = 240 high.
   */
  final static int MAGNIFICATION = 1;

  private final static byte[] NO_LISTING_AVAILABLE_BYTES;
  /**
   * Single-line list shown when there is no listing. Its text is built from the byte table with
   * the platform default charset.
   */
  private static List mNoListingAvailableLines;

  private BufferedImage mBackImage = null;
  private int mLineNumber = 0;
  private List mLines = mNoListingAvailableLines;
  /**
   * Indexed [glyph][row][column]; each element is a colour-model data element ready for
   * setDataElements.
   */
  private Object[][][] mFontData = null;
  private Object[][][] mInverseFontData = null;

  static {
    NO_LISTING_AVAILABLE_BYTES = new byte[]{0, 0, 29, 28, 0, 53, 55, 46, 51, 57, 0, 11, 56, 52, 55, 55, 62, 0, 51, 52, 0, 49, 46, 56, 57, 46, 51, 44, 11};

    mNoListingAvailableLines = new ArrayList();
    mNoListingAvailableLines.add(new String(NO_LISTING_AVAILABLE_BYTES));
  }

  public ListCanvas(InputStream fontDataStream) {
    initializeFontData(fontDataStream);
  }

  public void setLineNumber(int number) {
    mLineNumber = number;

    draw();
    repaint();
  }

  private void initializeBackImage() {
    if (mBackImage == null) {
      int w = 8 * LINE_WIDTH * MAGNIFICATION;
      int h = 8 * LINES * MAGNIFICATION;

      mBackImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }
  }

  public void draw() {
    if (mLines == null)
      return;

    Graphics g = mBackImage.getGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, mBackImage.getWidth(), mBackImage.getHeight());

    WritableRaster wr = mBackImage.getRaster();

    for (int lineIndex = mLineNumber, y = 0; lineIndex < mLineNumber + LINES && lineIndex < mLines.size(); lineIndex++, y += 8) {
      String s = (String) mLines.get(lineIndex);

      for (int j = 0, x = 0; j < s.length(); j++, x += 8) {
        int c = s.charAt(j);
        // Codes above 127 draw the inverse glyph; example: char 0x85 draws glyph 5 inverted. Codes
        // 96 to 127 match no glyph and stay white.
        boolean invert = (c > 127);

        c = c & 127;

        if (c < mFontData.length) {
          Object[][] fontData = invert ? mInverseFontData[c] : mFontData[c];

          for (int k = 0; k < 8; k++)
            for (int l = 0; l < 8; l++)
              wr.setDataElements(x + l, y + k, fontData[k][l]);
        }
      }
    }
  }

  public void initializeFontData(InputStream fontDataStream) {
    // The back image must exist first, since its colour model supplies the black and white pixel
    // values.
    initializeBackImage();

    ColorModel cm = mBackImage.getColorModel();
    Object white = cm.getDataElements(Color.WHITE.getRGB(), null);
    Object black = cm.getDataElements(Color.BLACK.getRGB(), null);

    // 96 glyphs of 8x8 pixels, in normal and inverse form.
    mFontData = new Object[64 + 32][8][8];
    mInverseFontData = new Object[64 + 32][8][8];

    try {
      // Skip the leading part of the font data up to the glyphs we use.
      fontDataStream.skip(7680L);

      // Reads 96 * 8 = 768 bytes, one per glyph row, with the most significant bit as the leftmost
      // pixel. Past the end of the stream, read returns -1, which passes every bit test, so any
      // remaining rows come out solid.
      for (int i = 0; i < 64 + 32; i++)
        for (int j = 0; j < 8; j++) {
          int nextCharData = fontDataStream.read();
          for (int mask = 0x80, bit = 0; mask > 0; mask >>= 1, bit++) {
            mFontData[i][j][bit] = ((nextCharData & mask) > 0) ? black : white;
            mInverseFontData[i][j][bit] = ((nextCharData & mask) > 0) ? white : black;
          }
        }

      fontDataStream.close();
    } catch (IOException exc) {
      System.err.println("Error loading font data.");
      exc.printStackTrace();
    }
  }

  public void paint(Graphics g) {
    if (mBackImage == null)
      draw();

    if (mBackImage != null)
      g.drawImage(mBackImage, 0, 0, null);
  }

  /**
   * Calls paint directly, skipping the background clear done by the default update.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public Dimension getMinimumSize() {
    return new Dimension(LINE_WIDTH * 8 * MAGNIFICATION, LINES * 8 * MAGNIFICATION);
  }

  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  /**
   * Sets the Basic program listing that we'll display.
   */
  public void setFileContent(byte[] fileBytes) {
    // Resetting first means mLines holds the placeholder if parsing throws.
    mLines = mNoListingAvailableLines;

    Map lines = ZX81Basic.getProgramLines(fileBytes);

    Iterator entries = lines.entrySet().iterator();

    List dumpedLines = new ArrayList();

    while (entries.hasNext()) {
      StringBuffer buff = new StringBuffer();
      Map.Entry e = (Map.Entry) entries.next();
      int lineNumber = ((Integer) e.getKey()).intValue();
      byte[] line = (byte[]) e.getValue();

      ZX81Basic.dumpLine(line, lineNumber, false, false, false, buff);
      dumpedLines.add(buff);
    }

    // Now linewrap each of the lines.
    mLines = new ArrayList();

    for (int dumpedIndex = 0; dumpedIndex < dumpedLines.size(); dumpedIndex++) {
      StringBuffer buff = (StringBuffer) dumpedLines.get(dumpedIndex);

      // Wraps each line at LINE_WIDTH characters and never copies its last character. Example: 40
      // characters give numLines 1 and lastLine 7, so one 32-character row and one 7-character
      // row.
      int numLines = (buff.length() - 1) / LINE_WIDTH;
      int lastLine = (buff.length() - 1) % LINE_WIDTH;
      int pos = 0;

      for (int l = 0; l < numLines; l++, pos += LINE_WIDTH)
        mLines.add(buff.substring(pos, pos + LINE_WIDTH));

      if (lastLine > 0)
        mLines.add(buff.substring(pos, pos + lastLine));
    }
    if (mLines.isEmpty())
      mLines = mNoListingAvailableLines;

    mLineNumber = 0;
    draw();
    repaint();
  }

  public int numLines() {
    return (mLines == null) ? 0 : mLines.size();
  }
}
