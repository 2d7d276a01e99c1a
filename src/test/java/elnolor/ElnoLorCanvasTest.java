/*
 * Plays the word game through its canvas, started from the shipped page's parameters, images and
 * data file. The test thread stands in for both the host and the frame thread. Mouse events go in
 * through AWT dispatch. Probe counts the events posted and handled, and until and settle use those
 * counts to step nextFrame by hand. Assertions read sprites by index and the lines that User
 * prints to the captured output.
 */
package elnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inknet.User;
import java.applet.Applet;
import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import sprite.AnimateSprite;
import sprite.ButtonSprite;
import sprite.FontSprite;
import sprite.NumberSprite;
import sprite.SpriteBase;

/** Drives the canvas with the shipped page, data file, images and word tree, as the host does. */
class ElnoLorCanvasTest {
  /** The canvas, with its sprites in reach and its events counted as they are posted and handled. */
  static class Probe extends ElnoLorCanvas {
    /**
     * Only the test thread increments posted. handled is volatile because the event thread
     * increments it and the test thread polls it.
     */
    int posted;
    volatile int handled;

    public void setEvent(Event event) {
      ++posted;
      super.setEvent(event);
    }

    public boolean processEvent() {
      // Counted after the game's handler returns, so handled equal to posted means no event is
      // queued or still being handled.
      super.processEvent();
      ++handled;
      return true;
    }

    boolean waiting() {
      return m_bWaiting;
    }

    SpriteBase sprite(int i) {
      return m_sprites[i];
    }
  }

  Probe canvas = new Probe();
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  PrintStream stdout = System.out;

  @BeforeEach
  void startAsTheHostDoes() throws Exception {
    start("");
  }

  /** Starts the canvas as the host does, with the image named here left out of the page. */
  void start(String leftOut) throws Exception {
    // Captured so tests can look for the runCommand and cashOut lines that User prints.
    System.setOut(new PrintStream(out, true));
    // Relative paths resolve against the working directory, so these tests must run from the
    // project root.
    URL base = Path.of("src/main/web").toUri().toURL();
    String page = Files.readString(Path.of("src/main/web/elnolor.jnlp"));
    User user = new User(new Applet() {
      public URL getCodeBase() {
        return base;
      }
    });
    // Sized by hand because the canvas is never laid out; setImages marks an area from getSize,
    // which would otherwise be empty.
    canvas.setSize(640, 480);
    canvas.InitCanvas(base, user, parameter(page, "DATAFILE"), 1);
    canvas.initGame();
    // A limit of -1 keeps trailing empty names, so each image stays at the index the page gives
    // it.
    String[] names = parameter(page, "IMAGES").split(",", -1);
    Image[] images = new Image[names.length];
    for (int i = 0; i < names.length; ++i)
      images[i] = names[i].isEmpty() || names[i].equals(leftOut) ? null : ImageIO.read(new URL(base, names[i]));
    canvas.setImages(images, new Object[8]);
  }

  @AfterEach
  void end() {
    canvas.destroy();
    System.setOut(stdout);
  }

  static String parameter(String page, String name) {
    // Matches a parameter written as name="NAME" value="..."; a missing parameter fails the test
    // rather than giving null.
    Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
    assertTrue(m.find());
    return m.group(1);
  }

  /**
   * Runs frames, as the frame thread would, until done; while the game handles an event, only
   * those that it waits for.
   */
  void until(BooleanSupplier done) {
    // A 30 second limit turns a hang into a failure.
    long end = System.currentTimeMillis() + 30000;
    for (;;) {
      boolean idle = canvas.handled == canvas.posted;
      if (done.getAsBoolean())
        return;
      assertTrue(System.currentTimeMillis() < end, "timed out");
      // Frames advance only when every posted event is handled, or when the handler is blocked in
      // waitAnimation. This keeps game time still while a handler runs, yet frees a handler that
      // waits for its animation.
      if (idle || canvas.waiting())
        canvas.nextFrame();
      // Gives the event thread a chance to run between polls.
      Thread.yield();
    }
  }

  void frames(int count) {
    // Steps frames whether or not an event is pending; used only when none is.
    while (count-- > 0)
      canvas.nextFrame();
  }

  /** Posts a mouse event at the middle of the sprite, as AWT does. */
  void mouse(int id, SpriteBase sprite) {
    // Read at once, since the sprite reuses this rectangle; the press lands at the middle of the
    // bounds.
    Rectangle r = sprite.getBounding();
    // dispatchEvent delivers on this thread. AWT turns the event into an old-style Event for
    // handleEvent, so MOUSE_PRESSED arrives as MOUSE_DOWN and MOUSE_MOVED as MOUSE_MOVE, and both
    // are queued through setEvent.
    canvas.dispatchEvent(
        new MouseEvent(canvas, id, 0, 0, r.x + r.width / 2, r.y + r.height / 2, 1, false));
  }

  /** Runs frames until the game has handled the events posted so far. */
  void settle() {
    // The count is taken now, so only the events posted before this call are awaited.
    int posted = canvas.posted;
    until(() -> canvas.handled >= posted);
  }

  void click(SpriteBase sprite) {
    mouse(MouseEvent.MOUSE_PRESSED, sprite);
    settle();
  }

  void click(int sprite) {
    click(canvas.sprite(sprite));
  }

  boolean visible(int sprite) {
    return canvas.sprite(sprite).visible();
  }

  boolean enabled(int sprite) {
    return ((ButtonSprite)canvas.sprite(sprite)).enabled();
  }

  int number(int sprite) {
    return ((NumberSprite)canvas.sprite(sprite)).getNumber();
  }

  String text(int sprite) {
    return ((FontSprite)canvas.sprite(sprite)).getText();
  }

  /** The 25 letter sprites, row by row from the top left. */
  AnimateSprite[] cells() {
    // Sprites 9 to 33 are the grid letters. Sorting by y, then x, puts them in row order whatever
    // their sprite order.
    AnimateSprite[] cells = new AnimateSprite[25];
    for (int i = 0; i < 25; ++i)
      cells[i] = (AnimateSprite)canvas.sprite(9 + i);
    Arrays.sort(cells, Comparator.comparingInt(AnimateSprite::getY)
        .thenComparingInt(AnimateSprite::getX));
    return cells;
  }

  /** Sets the grid's letters row by row; an upper case letter is a multiplier letter. */
  AnimateSprite[] letters(String rows) {
    AnimateSprite[] cells = cells();
    for (int i = 0; i < 25; ++i) {
      char c = rows.charAt(i);
      // 'A' gives frame 1 and 'Z' 26; 'a' gives 28 and 'x' 51. No frame made here is a multiple of
      // 27.
      cells[i].setFrame(Character.isUpperCase(c) ? c - 'A' + 1 : c - 'a' + 28);
    }
    return cells;
  }

  void swap(AnimateSprite[] cells, int a, int b) {
    // The first click selects a letter and the second, on another letter, swaps the two; each is
    // settled before the next.
    click(cells[a]);
    click(cells[b]);
  }

  @Test
  void startShowsTheIntroScreen() {
    assertTrue(visible(72));
    assertTrue(visible(73) && enabled(73));
    assertFalse(visible(71) || visible(9));
  }

  @Test
  void startARound() {
    click(73);
    // Sprite 73 starts the round, which User reports as runCommand LEVEL 1.
    assertTrue(out.toString().contains("runCommand LEVEL 1"));
    assertFalse(visible(72));
    assertEquals(0, number(6));
    assertEquals(1, number(5));
    AnimateSprite[] cells = cells();
    for (int i = 0; i < 25; ++i) {
      assertTrue(cells[i].visible() && cells[i].getFrame() % 27 != 0);
      // Each cell shares its x with the top cell of its column and its y with the first cell of
      // its row, so the letters form a 5 by 5 grid.
      assertEquals(cells[i % 5].getX(), cells[i].getX());
      assertEquals(cells[i / 5 * 5].getY(), cells[i].getY());
    }
    assertTrue(visible(66) && text(66).length() >= 4);
    assertEquals("", text(67));
    // After 1000 frames, 500 more must narrow sprite 7, so its width falls as frames run.
    frames(1000);
    int bar = canvas.sprite(7).getBounding().width;
    frames(500);
    assertTrue(canvas.sprite(7).getBounding().width < bar);
  }

  @Test
  void selectAndDeselectALetter() {
    click(73);
    AnimateSprite[] cells = cells();
    click(cells[7]);
    assertTrue(visible(35));
    assertEquals(cells[7].getBounding().getLocation(), canvas.sprite(35).getBounding().getLocation());
    // A click on sprite 5, which is not a letter, clears the selection.
    click(5);
    assertFalse(visible(35));

    // a second click on the selected letter swaps nothing, so the word through it earns nothing
    cells = letters("xxxxx" + "catxx" + "xxxxx" + "xxxxx" + "xxxxx");
    click(cells[6]);
    click(cells[6]);
    assertTrue(visible(35));
    assertEquals(0, number(6));
    assertEquals("", text(36));
  }

  @Test
  void aPageWithoutTheDropButtonStillPlays() throws Exception {
    // The canvas made before the test is ended first, so its event thread stops before a canvas
    // without drop.png starts.
    canvas.destroy();
    canvas = new Probe();
    start("drop.png");
    click(73);
    click(cells()[7]);
    assertTrue(visible(35));
  }

  @Test
  void aWordLogWithNoTextDrawsNothing() {
    FontSprite log = (FontSprite)canvas.sprite(36);
    // The test passes if drawSprite returns without throwing on a null text.
    log.setText(null);
    log.show(true);
    log.drawSprite(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).getGraphics());
  }

  @Test
  void swapLettersThatSpellAWord() {
    click(73);
    AnimateSprite[] cells = letters("xxxxx" + "xxxxx" + "xxxxx" + "xxxxx" + "ctaxx");
    int top = cells[0].getY();
    int bottom = cells[20].getY();
    click(cells[21]);
    // This press is not settled, so the two events after it are posted while the swap is still
    // being handled.
    mouse(MouseEvent.MOUSE_PRESSED, cells[22]);
    // these wait their turn while the swap is scored
    mouse(MouseEvent.MOUSE_PRESSED, cells[0]);
    mouse(MouseEvent.MOUSE_MOVED, cells[0]);
    settle();
    assertTrue(visible(35));
    assertEquals("cat", text(36));
    assertEquals(11, number(46));
    assertEquals(0, number(56));
    assertTrue(visible(46) && visible(56));
    assertEquals(11, number(6));
    for (int i = 0; i < 3; ++i) {
      // The word's three letters end at the top row's y, and the letters from the row above them
      // drop to the bottom row's y.
      assertEquals(top, cells[20 + i].getY());
      assertEquals(bottom, cells[15 + i].getY());
    }
  }

  @Test
  void spellTheTargetWord() {
    click(73);
    // Pads the target word to five letters with x and swaps its first two, so swapping cells 20
    // and 21 back spells it along the bottom row.
    char[] row = (text(66) + "xxxxx").substring(0, 5).toCharArray();
    char first = row[0];
    row[0] = row[1];
    row[1] = first;
    swap(letters("xxxxx" + "xxxxx" + "xxxxx" + "xxxxx" + new String(row)), 20, 21);
    assertFalse(visible(66));
    assertTrue(visible(74));
    int logged = 0;
    // Sums sprites 46 to 54 and 56 to 64; once sprite 75 is enabled, the score in sprite 6 must
    // exceed this sum by more than 1000.
    for (int i = 0; i < 9; ++i)
      logged += number(46 + i) + number(56 + i);
    // The round's end plays out over frames, so frames run until sprite 75 is enabled.
    until(() -> enabled(75));
    assertTrue(number(6) > logged + 1000);
    assertTrue(canvas.sprite(7).getBounding().width <= 0);
    click(75);
    assertTrue(out.toString().contains("runCommand LEVEL 2"));
    assertEquals(2, number(5));
    assertFalse(visible(74));
  }

  @Test
  void dropReplacesOneLetterInEachColumn() {
    click(73);
    AnimateSprite[] before = cells();
    int top = before[0].getY();
    click(3);
    AnimateSprite[] after = cells();
    for (int col = 0; col < 5; ++col) {
      // After a drop, each column's new top letter sits above the old top row in the same column,
      // and the second row now sits at the old top.
      assertTrue(after[col].getY() < top);
      assertEquals(before[col].getX(), after[col].getX());
    }
    assertEquals(top, after[5].getY());
  }

  @Test
  void timeUpCashesOutAndOffersTheCasino() {
    click(73);
    // Runs frames until time is up: sprite 71 appears first, then sprite 76.
    until(() -> visible(71));
    until(() -> visible(76));
    // No word was scored, so User prints cashOut 0.
    assertTrue(out.toString().contains("cashOut 0"));
    assertFalse(visible(71));
    assertTrue(enabled(77) && enabled(78));
    click(78);
    assertTrue(visible(72) && enabled(73));
    assertFalse(visible(76) || enabled(78));

    click(73);
    until(() -> visible(76));
    click(77);
    assertTrue(out.toString().contains("runCommand casino"));
    assertTrue(visible(72) && enabled(73));
  }

  @Test
  void anEnabledButtonLightsUpUnderTheMouse() {
    ButtonSprite start = (ButtonSprite)canvas.sprite(73);
    ButtonSprite next = (ButtonSprite)canvas.sprite(75);
    // Hovering over start must change its frame. Moving on to next must restore start's first look
    // and leave next's frame as it was.
    int startLook = start.getFrame();
    int nextLook = next.getFrame();
    mouse(MouseEvent.MOUSE_MOVED, start);
    settle();
    assertNotEquals(startLook, start.getFrame());
    mouse(MouseEvent.MOUSE_MOVED, next);
    settle();
    assertEquals(startLook, start.getFrame());
    assertEquals(nextLook, next.getFrame());
  }

  @Test
  void scoring() {
    click(73);
    // Each swap first sets a fresh grid. Sprite 56 grows with the capitals in the word: 110 with
    // one and 5500 with three, while sprite 46 reads 11.
    swap(letters("xxxxx" + "xxxxx" + "xxxxx" + "xxxxx" + "Ctaxx"), 21, 22);
    assertEquals(11, number(46));
    assertEquals(110, number(56));
    swap(letters("xxxxx" + "xxxxx" + "xxxxx" + "xxxxx" + "CTAxx"), 21, 22);
    assertEquals(5500, number(56));
    // One swap spells both "art" down the middle column and "cat" along the bottom row. The test
    // expects 22 beside art and 0 beside cat.
    swap(letters("xxxxx" + "xxxxx" + "xxaxx" + "xxrxx" + "ctaxx"), 21, 22);
    assertEquals("art", text(36));
    assertEquals(22, number(56));
    assertEquals("cat", text(37));
    assertEquals(0, number(57));
  }
}
