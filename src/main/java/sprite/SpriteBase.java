/*
 * Holds a sprite's position and visibility, plus one redraw rectangle shared by all sprites. Moves
 * and visibility changes add the sprite's bounds to that rectangle, and the canvas's frame loop
 * copies it, resets it and redraws only inside it.
 */
package sprite;

import java.awt.Graphics;
import java.awt.Rectangle;

public abstract class SpriteBase implements Cloneable {
  /** The area that the next repaint draws again, shared by all sprites; empty when its width is -1. */
  static final Rectangle m_rBounding = new Rectangle(0, 0, -1, -1);

  protected int m_nX;
  protected int m_nY;
  protected boolean m_bVisible = true;
  protected Rectangle m_rTemp = new Rectangle();

  public abstract Rectangle getBounding();

  public abstract void drawSprite(Graphics g);

  public void setPosition(int x, int y) {
    addToBounding();
    m_nX = x;
    m_nY = y;
    addToBounding();
  }

  public void show(boolean visible) {
    m_bVisible = visible;
    addToBounding();
  }

  public boolean visible() {
    return m_bVisible;
  }

  public boolean hittest(int x, int y) {
    return getBounding().contains(x, y);
  }

  public void addToBounding() {
    // Locked because the event thread changes sprites while the frame thread reads and resets this
    // rectangle.
    synchronized (m_rBounding) {
      // While the shared rectangle is empty, with width -1, Rectangle.add takes the added bounds
      // as they are rather than growing them from the origin.
      m_rBounding.add(getBounding());
    }
  }

  public SpriteBase copy() {
    try {
      SpriteBase sprite = (SpriteBase)clone();
      // A clone would share the temporary rectangle, so one sprite's getBounding would overwrite
      // the other's result.
      sprite.m_rTemp = new Rectangle();
      return sprite;
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
}
