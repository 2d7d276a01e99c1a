package sprite;

import java.awt.Graphics;
import java.awt.Rectangle;

/** Draws a number from a strip of the ten digit frames 0..9. */
public class NumberSprite extends AnimateSprite {
  private int m_nNumber;
  /** 1 puts the number's right edge at x; any other value its left edge. */
  private int m_nAlignment;
  private boolean m_bHideZero;

  /**
   * @param bVertical the digits run down the strip rather than across it
   * @param bHideZero a zero draws nothing
   */
  public NumberSprite(boolean bVertical, boolean bHideZero) {
    // No image yet, so the frame size stays 0 until setImage.
    super(null, bVertical ? 1 : 10, bVertical ? 10 : 1, null);
    m_bHideZero = bHideZero;
  }

  private String digits() {
    return m_bHideZero && m_nNumber == 0 ? "" : Integer.toString(m_nNumber);
  }

  public void setNumber(int number) {
    // The old area is marked before the change and the new one after, so going from 100 to 7
    // clears the two dropped digits.
    addToBounding();
    m_nNumber = number;
    addToBounding();
  }

  public int getNumber() {
    return m_nNumber;
  }

  public void setAlignment(int alignment) {
    m_nAlignment = alignment;
  }

  public Rectangle getBounding() {
    int width = digits().length() * m_nWidth;
    // Right-aligned, the left edge is x minus the width: three 16-pixel digits at x 200 start at
    // 152.
    m_rTemp.setBounds(m_nAlignment == 1 ? m_nX - width : m_nX, m_nY, width, m_nHeight);
    return m_rTemp;
  }

  public void drawSprite(Graphics g) {
    if (m_image == null || !m_bVisible)
      return;
    String digits = digits();
    int x = getBounding().x;
    for (int i = 0; i < digits.length(); ++i, x += m_nWidth)
      drawFrame(g, digits.charAt(i) - '0', x, m_nY);
  }
}
