/*
 * Stand-in for the casino site's applet that loads the ElnoLor canvas, a host that is not part of
 * this project and can't be had. It does only what that applet did for the canvas: it makes a User
 * for itself, loads the data file and the images and clips named by the page parameters IMAGES and
 * CLIPS (comma-separated; an empty name gives null), and starts and ends the frames.
 */
package inknet;

import elnolor.ElnoLorCanvas;

import java.applet.Applet;
import java.awt.Image;
import java.awt.MediaTracker;

public class GameApplet extends Applet {
  private ElnoLorCanvas m_canvas;

  public void init() {
    setLayout(null);
    m_canvas = new ElnoLorCanvas();
    m_canvas.setBounds(0, 0, getSize().width, getSize().height);
    add(m_canvas);
    m_canvas.InitCanvas(getCodeBase(), new User(this), getParameter("DATAFILE"), 1);
    m_canvas.initGame();

    MediaTracker tracker = new MediaTracker(this);
    String[] names = getParameter("IMAGES").split(",", -1);
    Image[] images = new Image[names.length];
    for (int i = 0; i < names.length; ++i) {
      if (names[i].length() > 0) {
        images[i] = getImage(getCodeBase(), names[i]);
        tracker.addImage(images[i], 0);
      }
    }
    try {
      tracker.waitForAll();
    } catch (InterruptedException e) {
      return;
    }
    names = getParameter("CLIPS").split(",", -1);
    Object[] clips = new Object[names.length];
    for (int i = 0; i < names.length; ++i) {
      if (names[i].length() > 0)
        clips[i] = getAudioClip(getCodeBase(), names[i]);
    }
    m_canvas.setImages(images, clips);
  }

  public void start() {
    m_canvas.start();
  }

  public void stop() {
    m_canvas.stop();
  }

  public void destroy() {
    m_canvas.destroy();
  }
}
