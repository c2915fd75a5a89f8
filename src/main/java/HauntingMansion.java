import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HauntingMansion extends MIDlet implements Runnable{

  private Display display;

  private MansionCanvas canvas;

  static Hashtable configHashTable;

  static boolean isStartInstanceRunning = false;

  /**
   * Shows the end screen with its own config table, replacing the one built at start.
   */
  protected void destroyApp(boolean unconditional) {
    configHashTable = new Hashtable();
    configHashTable.put("showAt", "both");
    configHashTable.put("appId_end", "YOUR_APP_ID");
    configHashTable.put("viewMandatory_end", "true");
    VservManager vservManager = new VservManager(this, configHashTable);
    vservManager.showAtEnd();
    }

  protected void pauseApp() {
  }

  // Repaints the canvas roughly every 30 ms.
  public void run() {
    long start = System.currentTimeMillis();

    // This loop has no exit, so the thread runs until the MIDlet ends.
    while (true) {
      try {
        long finish = System.currentTimeMillis();
        long elapsed = finish - start;

        // Repaints only after more than 30 ms; otherwise it sleeps the remainder, e.g. 12 ms
        // elapsed gives an 18 ms sleep.
        if (elapsed > 30) {
          canvas.repaint();
          start = System.currentTimeMillis();
        }
        else {
          Thread.sleep(30 - elapsed);
        }
      }
      catch (Exception ex) {}
    }
  }

  protected void startMainApp() {

    display = Display.getDisplay(this);

    // A resume after pauseApp shows the same game again; its repaint thread still runs.
    if (canvas != null) {
      display.setCurrent(canvas);
      return;
    }

    canvas = new MansionCanvas(this, display);
    canvas.setFullScreenMode(true);
    display.setCurrent(canvas);

    Thread t = new Thread(this);

    t.start();
  }

  public void constructorMainApp() {}

  protected void startApp() {
    // The first call only sets the flag and shows the start screen; the next builds the canvas and
    // starts the repaint thread, and a resume shows that canvas again.
    if (isStartInstanceRunning) {
      startMainApp();
    }
    else {
      isStartInstanceRunning = true;
      configHashTable = new Hashtable();
      configHashTable.put("showAt", "both");
      configHashTable.put("appId_start", "YOUR_APP_ID");
      configHashTable.put("viewMandatory_start", "true");
      VservManager vservManager = new VservManager(this, configHashTable);
      vservManager.showAtStart();
    }

  }
}
