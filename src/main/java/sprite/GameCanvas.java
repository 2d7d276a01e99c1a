package sprite;

import inknet.User;

import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

/**
 * A canvas that shows a game's sprites. A frame thread moves the sprites 50 times a second and
 * draws them, double-buffered, in index order; mouse events and the events posted through setEvent
 * reach processEvent in order, one at a time, on an event thread of their own.
 */
public class GameCanvas extends Canvas implements Runnable {
  protected SpriteBase[] m_sprites;
  /** The event that processEvent handles. */
  protected Event m_saveEvent;
  /** Set before waitAnimation; nextFrame clears it once no sprite is animating. */
  protected volatile boolean m_bWaiting;
  protected Object[] m_clips;
  protected User m_user;
  protected int m_nFrameCount;
  /** The integers of the data file, in order. */
  protected int[] m_nDataFile;
  protected String m_strDataFile;

  private Image m_image;
  private final Vector m_events = new Vector();
  private volatile Thread m_frameThread;
  private volatile Thread m_eventThread;

  public void InitCanvas(URL imageBase, User user, String dataFile, int versionNum) {
    m_user = user;
    m_strDataFile = dataFile;
    m_eventThread = new Thread(this::handleEvents, "GameCanvas events");
    m_eventThread.setDaemon(true);
    m_eventThread.start();
  }

  /** Reads the integers of the data file beside base; any other text in it is skipped. */
  public void loadDataFile(URL base) {
    int[] numbers = new int[0];
    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(new URL(base, m_strDataFile).openStream()))) {
      StreamTokenizer tokens = new StreamTokenizer(in);
      while (tokens.nextToken() != StreamTokenizer.TT_EOF) {
        if (tokens.ttype == StreamTokenizer.TT_NUMBER) {
          numbers = Arrays.copyOf(numbers, numbers.length + 1);
          // nval is a double; the cast drops any fraction, so 2.7 gives 2.
          numbers[numbers.length - 1] = (int)tokens.nval;
        }
      }
    } catch (IOException e) {
      System.out.println("Reading data file: " + e.toString());
    }
    // Numbers read before an IOException are kept; a file that cannot be opened gives an empty
    // array.
    m_nDataFile = numbers;
  }

  /** Sets the size of the off-screen buffer the sprites are drawn into. */
  public void setImageSize(int width, int height) {
    m_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }

  /** Called once the sprites are made: all of the canvas is drawn on the next frame. */
  public void setImages(Image[] theImages, Object[] theClips) {
    synchronized (SpriteBase.m_rBounding) {
      SpriteBase.m_rBounding.add(new Rectangle(getSize()));
    }
  }

  public void playSound(int clip) {
    if (m_clips != null && m_clips[clip] != null)
      ((AudioClip)m_clips[clip]).play();
  }

  public void sleep(int ms) {
    try {
      // An interrupt only ends the sleep early; catching it clears the interrupt flag, so the
      // frame loop goes on.
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      return;
    }
  }

  /** Blocks until nextFrame clears m_bWaiting. */
  public synchronized void waitAnimation() {
    while (m_bWaiting) {
      try {
        // wait releases the lock on this, so the synchronized nextFrame can run meanwhile; an
        // interrupt returns even if m_bWaiting is still set.
        wait();
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  public void waitCursor() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public void normalCursor() {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  public void handCursor() {
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  /** Queues an event for processEvent. */
  public void setEvent(Event event) {
    synchronized (m_events) {
      m_events.addElement(event);
      // Only the event thread waits on m_events, so one notify is enough.
      m_events.notify();
    }
  }

  public boolean handleEvent(Event event) {
    if (event.id == Event.MOUSE_DOWN || event.id == Event.MOUSE_MOVE
        || event.id == Event.MOUSE_DRAG) {
      setEvent(event);
      // Returning true keeps AWT from passing these on.
      return true;
    }
    return super.handleEvent(event);
  }

  /** Handles m_saveEvent; the game overrides it. */
  public boolean processEvent() {
    return false;
  }

  private void handleEvents() {
    while (m_eventThread == Thread.currentThread()) {
      synchronized (m_events) {
        while (m_events.isEmpty()) {
          try {
            m_events.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
        m_saveEvent = (Event)m_events.remove(0);
      }
      // Runs outside the lock, so setEvent can queue more while this event is handled.
      processEvent();
    }
  }

  /** Moves each sprite one step towards its destination. */
  public synchronized void nextFrame() {
    // m_sprites must be set before the first frame; the lock keeps sprites still while drawFrame
    // draws them.
    for (int i = 0; i < m_sprites.length; ++i) {
      if (m_sprites[i] instanceof AnimateSprite)
        ((AnimateSprite)m_sprites[i]).animate();
    }
    ++m_nFrameCount;
  }

  /** Starts the frames. */
  public void start() {
    m_frameThread = new Thread(this, "GameCanvas frames");
    m_frameThread.start();
  }

  /** Ends the frames. */
  public void stop() {
    // The frame thread ends at its next loop check; after a new start, the old thread ends as it
    // is no longer m_frameThread.
    m_frameThread = null;
  }

  public void run() {
    while (m_frameThread == Thread.currentThread()) {
      nextFrame();
      drawFrame();
      sleep(20);
    }
  }

  /** Draws the sprites again inside the area they marked, and repaints that area. */
  private synchronized void drawFrame() {
    Rectangle r;
    synchronized (SpriteBase.m_rBounding) {
      // Copied and reset under one lock, so marks made while drawing go to the next frame.
      r = new Rectangle(SpriteBase.m_rBounding);
      // A negative width makes Rectangle.add keep only the next rectangle added.
      SpriteBase.m_rBounding.setBounds(0, 0, -1, -1);
    }
    if (r.isEmpty() || m_image == null)
      return;
    Graphics g = m_image.getGraphics();
    g.clipRect(r.x, r.y, r.width, r.height);
    // Sprites later in m_sprites are drawn on top.
    for (int i = 0; i < m_sprites.length; ++i) {
      if (m_sprites[i] != null)
        m_sprites[i].drawSprite(g);
    }
    g.dispose();
    repaint(r.x, r.y, r.width, r.height);
  }

  public void update(Graphics g) {
    // Canvas.update would clear the area first; drawing the buffer straight over it avoids a blank
    // flash.
    paint(g);
  }

  public void paint(Graphics g) {
    if (m_image != null)
      g.drawImage(m_image, 0, 0, null);
  }

  /** Ends the frames and the event thread. */
  public void destroy() {
    Thread events = m_eventThread;
    // The fields are cleared before the interrupt, so the event loop ends whether the interrupt
    // finds it waiting or inside processEvent.
    m_frameThread = null;
    m_eventThread = null;
    if (events != null)
      events.interrupt();
  }
}
