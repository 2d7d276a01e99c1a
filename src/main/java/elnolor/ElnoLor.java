package elnolor;

import inknet.User;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipInputStream;

public class ElnoLor {
  /** Loads the word tree and picks random words from it.
    initialize - read in the word list
    checkWord - length of the longest word prefix
    getWhatWords - random four or five letter words
  */
  protected WordTree m_tree;
  private Vector longWords = null;
  protected User m_user;
  public void initialize(User u) {
    m_tree = new WordTree();
    m_user = u;
    try {
      readWordList();
    } catch (IOException e) {
      // A failed read is only printed, so the tree stays empty and checks return 0.
      System.out.println("Reading word list: " + e.toString());
    }
  }

  public void end() {
  }
  public void readWordList() throws IOException {
    // The word list is read from a zip beside the applet code base, and only the first entry is
    // used.
    URL u = new URL(m_user.getApplet().getCodeBase(), "whattree.bin.zip");
    InputStream urlStream = u.openStream();
    ZipInputStream zip = new ZipInputStream(urlStream);
    try {
      zip.getNextEntry();
      InputStream file = new BufferedInputStream(zip);
      m_tree.readNode(file);
      file.close();
    } finally {
      zip.close();
      urlStream.close();
    }
  }

  public int checkWord(char[] word) {
    return m_tree.testWord(word);
  }

  public Vector getWhatWords(int count) {
    // refill the list when fewer than count words are left
    Vector list = new Vector(count);
    // Picked words are removed from the cached list, so repeats only return after a refill from
    // the tree.
    if (longWords == null || longWords.size() < count)
      longWords = m_tree.getLongWords();
    while (count-- > 0 && longWords.size() > 0) {
      // The guard below keeps the index in range.
      int index = (int)(longWords.size() * Math.random());
      if (index >= longWords.size())
        --index;
      list.addElement(longWords.elementAt(index));
      longWords.removeElementAt(index);
    }
    return list;
  }
}
