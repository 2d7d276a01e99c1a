/*
 * Holds a letter trie read from a stream and answers word queries over it. readNode fills it in
 * preorder: a node's child letters, then a '1' or '0' word flag, then each child's subtree in
 * letter order. testWord walks the trie along a character array, and getLongWords gathers words
 * depth first.
 */
package elnolor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class WordTree {
  String letters;
  WordTree children[];
  boolean isWord = false;
  public WordTree() {	// empty tree
    children = null;
    letters = "";
  }
  private void getLongWords(String base, Vector longWords) {
    if (isWord && base.length() >= 4 && base.length() < 6)	// four or five letter words
      longWords.addElement(base);
    int sz = letters.length();
    for (int i = 0; i < sz; ++i) {
      children[i].getLongWords(base + letters.charAt(i), longWords);
    }
  }
  public Vector getLongWords() {
    Vector longWords = new Vector();
    getLongWords("", longWords);
    return longWords;
  }
  /**
   * Returns the count of nodes read, this one included; an early end of stream or a character that
   * is not a lowercase letter raises IOException.
   */
  public int readNode(InputStream file) throws IOException {
    char ch;
    int count = 0;
    int total = 0;
    do {
      int x = file.read();
      if (x == -1)
        throw new IOException("end of file found");
      ch = (char)x;
      if (ch == '1' || ch == '0')
        isWord = ch == '1';
      else if (ch >= 'a' && ch <= 'z') {
        letters += ch;
        ++count;
      } else
        throw new IOException("illegal character " + ch);
    } while (ch != '1' && ch != '0');
    if (count != letters.length())
      throw new IOException("error counting nodes");
    children = new WordTree[count];
    for (int i = 0; i < count; ++i) {
      WordTree t = new WordTree();
      total += t.readNode(file);
      children[i] = t;
    }
    return total + 1;
  }

  /**
   * Returns the length of the longest prefix of word that is itself a word, or 0; with cat and
   * cats stored, catsup gives 4.
   */
  public int testWord(char[] word) {
    WordTree tree = this;
    int i = 0;
    int len = 0;

    while (i < word.length) {
      char ch = word[i];
      int index = tree.letters.indexOf(ch);
      if (index == -1)
        break;
      else tree = tree.children[index];
      i += 1;
      if (tree.isWord)
        len = i;
    }
    return len;
  }
}
