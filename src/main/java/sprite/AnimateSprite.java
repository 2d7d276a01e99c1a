package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/** A sprite drawn from a sheet of cols x rows equal frames, which can glide to a destination. */
public class AnimateSprite extends Sprite {
  protected int m_cols;
  protected int m_rows;
  protected int m_nFrame;
  private ImageObserver m_observer;
  private int m_nDestX;
  private int m_nDestY;
  /** Frames left until the destination is reached. */
  private int m_nSteps;

  public AnimateSprite(Image image, int cols, int rows, ImageObserver observer) {
    m_cols = cols;
    m_rows = rows;
    m_observer = observer;
    if (image != null)
      setImage(image);
  }

  public void setImage(Image image) {
    super.setImage(image);
    // The sheet's size becomes one frame's size: a 320 by 64 sheet of 10 by 2 frames gives 32 by
    // 32.
    m_nWidth /= m_cols;
    m_nHeight /= m_rows;
  }

  public void setFrame(int frame) {
    m_nFrame = frame;
    addToBounding();
  }

  public int getFrame() {
    return m_nFrame;
  }

  /** Glides to (x, y) over the given number of frames. */
  public void setDestination(int x, int y, int frames) {
    m_nDestX = x;
    m_nDestY = y;
    m_nSteps = frames;
  }

  public boolean Animating() {
    return m_nSteps > 0;
  }

  /** Moves one frame's step towards the destination. */
  void animate() {
    if (m_nSteps > 0) {
      // Each frame covers the remaining distance divided by the frames left, so the last step
      // lands exactly on the destination: from 0 to 10 over 3 frames gives 3, 6, then 10.
      setPosition(m_nX + (m_nDestX - m_nX) / m_nSteps, m_nY + (m_nDestY - m_nY) / m_nSteps);
      --m_nSteps;
    }
  }

  public void drawSprite(Graphics g) {
    if (m_image != null && m_bVisible)
      drawFrame(g, m_nFrame, m_nX, m_nY);
  }

  /** Draws one frame of the sheet with its top left corner at (x, y). */
  protected void drawFrame(Graphics g, int frame, int x, int y) {
    Graphics g_frame = g.create();
    g_frame.clipRect(x, y, m_nWidth, m_nHeight);
    if (m_rClip != null)
      g_frame.clipRect(m_rClip.x, m_rClip.y, m_rClip.width, m_rClip.height);
    // Shifts the sheet so the frame's cell falls inside the clip: with 5 columns, frame 7 is
    // column 2 of row 1.
    g_frame.drawImage(m_image, x - frame % m_cols * m_nWidth, y - frame / m_cols * m_nHeight,
        m_observer);
    g_frame.dispose();
  }
}
