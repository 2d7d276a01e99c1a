/*
 * Stand-in for the casino site's player session, a host that is not part of this project and can't
 * be had. It holds the applet the game runs in and prints each command and cash-out to standard
 * output instead of sending them to the site; it pays nothing.
 */
package inknet;

import java.applet.Applet;

public class User {
  private Applet m_applet;

  public User(Applet applet) {
    m_applet = applet;
  }

  public Applet getApplet() {
    return m_applet;
  }

  public void runCommand(String command) {
    System.out.println("runCommand " + command);
  }

  public void cashOut(int score) {
    System.out.println("cashOut " + score);
  }
}
