package sprite;

import java.awt.Image;

/** A button whose look is a frame of its sheet for each state: 0 disabled, 1 normal, 2 under the mouse. */
public class ButtonSprite extends AnimateSprite {
  private int[] m_nStateFrames;
  private boolean m_bEnabled;

  public ButtonSprite(Image image, int cols, int rows, int disabledFrame, int normalFrame,
      int overFrame) {
    super(image, cols, rows, null);
    m_nStateFrames = new int[] {disabledFrame, normalFrame, overFrame};
    // Runs last, as setState reads m_nStateFrames.
    enable(true);
  }

  public void enable(boolean enabled) {
    m_bEnabled = enabled;
    setState(enabled ? 1 : 0);
  }

  public boolean enabled() {
    return m_bEnabled;
  }

  public void setState(int state) {
    // A state outside 0..2 throws ArrayIndexOutOfBoundsException.
    setFrame(m_nStateFrames[state]);
  }
}
