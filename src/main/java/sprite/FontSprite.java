/*
 * Draws a string as a row of letter glyphs cut from a grid image and reports the area the text
 * covers.
 */
package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class FontSprite extends AnimateSprite {
  private String text = "";
  private int base_index = 1;

  public void drawSprite(Graphics g) {
    if (m_image == null || !m_bVisible || text == null)
      return;
    Image image = m_image;
    int x = m_nX;
    int y = m_nY;
    String t = text;
    for (int i = 0; i < t.length(); ++i) {
      char c = t.charAt(i);
      int index;
      // Letters map case-insensitively to frame base_index plus their offset, so with base_index 1
      // both 'C' and 'c' use frame 3; other characters are skipped without moving x.
      if (c >= 'A' && c <= 'Z')
        index = base_index + (c - 'A');
      else if (c >= 'a' && c <= 'z')
        index = base_index + (c - 'a');
      else
        continue;
      Graphics g_glyph = g.create();
      int row = index / m_cols;
      int col = index % m_cols;

      int left = col * m_nWidth;
      int top = row * m_nHeight;
      // Clipping to the cell at x,y and drawing the whole image shifted by the glyph's left and
      // top shows only that glyph; with 8 columns, frame 3 is row 0, column 3.
      g_glyph.clipRect(x, y, m_nWidth, m_nHeight);
      if (m_rClip != null)
        g_glyph.clipRect(m_rClip.x, m_rClip.y,
            m_rClip.width, m_rClip.height);
      g_glyph.drawImage(image, x - left, y - top, null);
      g_glyph.dispose();
      x += m_nWidth;
    }
  }

  public Rectangle getBounding() {
    if (text == null || text.length() == 0)
      m_rTemp.reshape(m_nX, m_nY, 0, 0);
    else {
      m_rTemp.reshape(m_nX, m_nY, getWidth(), m_nHeight);
    }
    return m_rTemp;
  }

  public FontSprite(Image image, int cols, int rows) {
    super(image, cols, rows, null);
  }

  public int getWidth() {
    return m_nWidth * (text == null ? 0 : text.length());
  }

  /**
   * Calling addToBounding both before and after the change covers the extents of the old text and
   * the new text.
   */
  public void setText(String new_text) {
    addToBounding();
    text = new_text;
    addToBounding();
  }

  public String getText() {
    return text;
  }

}
