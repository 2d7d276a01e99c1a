/*
 * Reads small word trees from node strings and checks loading errors, prefix lookups and long-word
 * lists. It also checks that ElnoLor's word picker does not return the same word twice in a row.
 */
package elnolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;

class WordTreeTest {
  /** The nodes of a tree holding cat, cats, catsup and catty. */
  static final String CATS = "c0a0t0st1u1p01y01";

  static WordTree tree(String nodes) throws IOException {
    WordTree tree = new WordTree();
    // Every tree built here must make readNode return 9, the value the CATS string gives.
    assertEquals(9, tree.readNode(new ByteArrayInputStream(nodes.getBytes())));
    return tree;
  }

  @Test
  void readNodeRefusesAnEarlyEndAndAnIllegalCharacter() throws IOException {
    tree(CATS);
    // A string that ends early and one with an upper case letter must both throw IOException.
    assertThrows(IOException.class, () -> tree("c0a0t"));
    assertThrows(IOException.class, () -> tree("c0A0t0st1u1p01y01"));
  }

  @Test
  void testWordGivesTheLongestWordPrefix() throws IOException {
    WordTree tree = tree(CATS);
    // testWord gives the length of the longest word that starts the array: "catsu" gives 4 for
    // cats, "catx" 3 for cat, and "ca" 0.
    assertEquals(4, tree.testWord("catsu".toCharArray()));
    assertEquals(3, tree.testWord("catx ".toCharArray()));
    assertEquals(0, tree.testWord("ca   ".toCharArray()));
  }

  @Test
  void getLongWordsKeepsFourAndFiveLetterWords() throws IOException {
    assertEquals(List.of("cats", "catty"), tree(CATS).getLongWords());
  }

  @Test
  void getWhatWordsRepeatsNoWordBeforeARefill() throws IOException {
    ElnoLor elnoLor = new ElnoLor();
    elnoLor.m_tree = tree(CATS);
    // The tree holds two four- or five-letter words, cats and catty. Two calls must pick different
    // words, and a call for one word returns exactly one.
    assertNotEquals(elnoLor.getWhatWords(1), elnoLor.getWhatWords(1));
    assertEquals(1, elnoLor.getWhatWords(1).size());
  }
}
