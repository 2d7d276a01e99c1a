/*
 * Draws one whole image at the sprite's position, optionally cut to a clip rectangle. Its bounds
 * drive both hit tests and the shared redraw area, so a change of clip marks the old and the new
 * area.
 */
package sprite;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class Sprite extends SpriteBase {
  protected Image m_image;
  /** Only the part of the sprite inside this rectangle is drawn, when it is set. */
  protected Rectangle m_rClip;
  protected int m_nWidth;
  protected int m_nHeight;

  public void setImage(Image image) {
    m_image = image;
    // The size is read from the image as it stands, and Image.getWidth gives -1 while the size is
    // not yet known, so the image should be loaded before this call.
    m_nWidth = image.getWidth(null);
    m_nHeight = image.getHeight(null);
  }

  public int getX() {
    return m_nX;
  }

  public int getY() {
    return m_nY;
  }

  public int getWidth() {
    return m_nWidth;
  }

  public int getHeight() {
    return m_nHeight;
  }

  public void setClip(Rectangle clip) {
    // Marking before and after the change makes the next frame redraw both where the clipped
    // sprite showed and where it shows now.
    addToBounding();
    m_rClip = clip;
    addToBounding();
  }

  public Rectangle getBounding() {
    m_rTemp.setBounds(m_nX, m_nY, m_nWidth, m_nHeight);
    // The shared temporary rectangle is returned when there is no clip, so a caller must copy it
    // before the next getBounding call; intersection returns a new one.
    return m_rClip == null ? m_rTemp : m_rTemp.intersection(m_rClip);
  }

  public void drawSprite(Graphics g) {
    if (m_image == null || !m_bVisible)
      return;
    // Drawing through a copy keeps this clip from narrowing the caller's Graphics for the sprites
    // drawn after this one.
    Graphics g_clip = g.create();
    if (m_rClip != null)
      g_clip.clipRect(m_rClip.x, m_rClip.y, m_rClip.width, m_rClip.height);
    g_clip.drawImage(m_image, m_nX, m_nY, null);
    g_clip.dispose();
  }
}
