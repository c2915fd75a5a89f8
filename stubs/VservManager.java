import java.util.Hashtable;

/**
 * Stand-in for the ad SDK that HauntingMansion calls at start and at exit. It shows no
 * advertisement: at start it hands straight back to the MIDlet, at the end it ends the MIDlet.
 */
public class VservManager {

  private HauntingMansion midlet;

  public VservManager(HauntingMansion midlet, Hashtable config) {
    this.midlet = midlet;
  }

  // The MIDlet's second startApp call builds the canvas and starts the repaint thread.
  public void showAtStart() {
    midlet.startApp();
  }

  public void showAtEnd() {
    midlet.notifyDestroyed();
  }
}
