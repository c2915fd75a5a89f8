import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts HauntingMansion once per test JVM in MicroEmulator's headless mode, presses keys through
 * MansionCanvas.keyPressed and waits, with a time-out, until the game reaches a state.
 */
public class GameDriver {
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * Static, so every test class in the JVM drives the same game and starts where the class
     * before it stopped.
     */
    static HauntingMansion midlet;
    static MansionCanvas canvas;

    static synchronized void startGame() {
        // Later calls return at once, so each test class may call this.
        if(canvas != null) return;
        // The system class loader lets the casts and reflection below reach the MIDlet's own
        // classes.
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "HauntingMansion" });
        midlet = (HauntingMansion)MIDletBridge.getCurrentMIDlet();
        // The Display shows the canvas a moment after startApp returns.
        poll("the canvas", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null);
        canvas = (MansionCanvas)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = MansionCanvas.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            // The canvas's own exceptions come back wrapped in an InvocationTargetException and
            // then in the AssertionError.
            return method.invoke(canvas, args);
        } catch(Exception exception) { throw new AssertionError(exception); }
    }

    static Field field(String name) throws Exception {
        Field field = MansionCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch(Exception exception) { throw new AssertionError(exception); }
    }

    // A field as a number; booleans give 1 or 0.
    static int num(String name) {
        Object value = get(name);
        if(value instanceof Boolean) return ((Boolean)value) ? 1 : 0;
        // A field that is neither a Boolean nor a Number throws ClassCastException here.
        return ((Number)value).intValue();
    }

    static void set(String name, Object value) {
        try {
            // The value must box the field's own type, such as a Byte for a byte field; reflection
            // does not narrow an Integer.
            field(name).set(canvas, value);
        } catch(Exception exception) { throw new AssertionError(exception); }
    }

    static void poll(String what, BooleanSupplier condition) {
        // Every wait gives up after 60 s, with fail throwing an AssertionError.
        long end = System.currentTimeMillis() + 60000;
        while(!condition.getAsBoolean()) {
            if(System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(1);
            } catch(InterruptedException exception) { throw new AssertionError(exception); }
        }
    }

    // Runs on the display's event thread, where the host paints and hands on keys, and waits for it.
    static void onEventThread(Runnable runnable) {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> {
            // If the runnable throws, done stays false and the wait times out.
            runnable.run();
            done.set(true);
        });
        poll("the event thread", done::get);
    }

    // Waits until the condition holds between two paints, so that it reads one frame's fields.
    static void waitFor(String what, BooleanSupplier condition) {
        AtomicBoolean holds = new AtomicBoolean();
        poll(what, () -> {
            // Each poll round queues a new read, so every read sees the fields between two paints.
            onEventThread(() -> holds.set(condition.getAsBoolean()));
            return holds.get();
        });
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> num("state") == state);
    }

    // Presses a key as the host does and waits until a paint has handled it.
    static void press(int keyCode) {
        onEventThread(() -> canvas.keyPressed(keyCode));
        waitFor("key " + keyCode + " to be handled", () -> num("keyFlags") == 0);
    }

    static void pressAction(int gameAction) {
        // The canvas maps the game action to this device's key code.
        press(canvas.getKeyCode(gameAction));
    }

    static void confirm() {
        press(FIRE);
    }

    // The strings that one paint of the camera's text mode draws; the rest of the paint is dropped.
    static List<String> drawnStrings() {
        List<String> strings = new ArrayList<String>();
        Graphics recorder = new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                strings.add(text);
            }

            public void setFont(Font font) {}

            public void setColor(int rgb) {}

            public void setClip(int x, int y, int width, int height) {}

            public void fillRect(int x, int y, int width, int height) {}

            public void drawImage(Image image, int x, int y, int anchor) {}
        };
        onEventThread(() -> canvas.paint(recorder));
        return strings;
    }

    // Story lines 0 to 71 of a language's file, without the byte-order mark.
    static String[] storyLines(int language) throws Exception {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(GameDriver.class.getResourceAsStream("/data00" + language + ".txt"), "UTF-8")) {
            for(int c; (c = reader.read()) >= 0;) text.append((char)c);
        }
        // substring(1) drops the byte-order mark, so a file without one would lose its first
        // character. split also drops trailing empty lines.
        return text.substring(1).split("\n");
    }

    // The story line that the text box shows now: its rows keep the spaces they break at.
    static String shownText() {
        waitFor("the text box", () -> num("textLoaded") == 1);
        // trim removes the spaces kept at the edges of the first and last rows.
        return String.join("", (String[])get("textLines")).trim();
    }

    // From the language choice to the menu: picks the language, skips the intro, answers the music
    // question with the given soft key.
    static void toMenu(int language, int musicKey) {
        waitState(-3);
        while(num("menuIndex") != language) pressAction(Canvas.DOWN);
        confirm();
        waitState(-2);
        confirm();
        waitState(-1);
        press(musicKey);
        waitState(0);
    }

    // Opens the pause box and waits, as a player does, until it has faded in and shows its marker.
    static void openPause() {
        press(RIGHT_SOFT);
        // press has already waited for a paint, so the state is read at once.
        assertEquals(97, num("state"));
        waitFor("the pause box", () -> num("initPending") == 0 && num("fadeActive") == 0 && num("textTimer") == 0);
    }

    // Turns the story page once the scene has faded in.
    static void turnPage() {
        int line = num("storyIndex");
        waitFor("the fade to end", () -> num("initPending") == 0 && get("overlayImage") == null && num("fadeActive") == 0);
        confirm();
        // Waits for exactly one step, so a skipped line times out.
        waitFor("story line " + (line + 1), () -> num("storyIndex") == line + 1);
    }

    static void walkStory(int line) {
        while(num("storyIndex") < line) turnPage();
        // If storyIndex is already past line, no page is turned and this fails.
        assertEquals(line, num("storyIndex"));
    }

    static boolean onCentreCell() {
        return num("barPos") == 4 && num("tick") == 1;
    }

    // Takes one shot on the centre cell at a moment when `when` holds, first lowering the reload and
    // arming the shutter as needed, and returns once the shot has been counted or not.
    static void shoot(BooleanSupplier when) {
        int state = num("state");
        for(int tries = 0; tries < 100; tries++) {
            waitFor("no result showing", () -> !MansionCanvas.transitioning);
            // While reloading, or while the shutter is unarmed, each confirm takes one step toward
            // being ready.
            if(num("reloadTimer") > 0 || num("fired") == 0) {
                confirm();
                continue;
            }
            // A disarm also ends the wait, so the loop can re-arm instead of waiting out the
            // time-out.
            waitFor("the centre cell", () -> onCentreCell() && when.getAsBoolean() || num("fired") == 0);
            if(num("fired") == 0) continue;
            confirm();
            // A shot counts when the flash started or the state moved on; otherwise the press
            // missed the cell and the loop tries again.
            if(num("flashTimer") > 0 || num("state") != state) {
                waitFor("the shot to count", () -> num("flashTimer") < 99);
                return;
            }
        }
        fail("no shot on the centre cell");
    }

    // A ghost shows, far enough from the end of its phase that it still shows when the shot counts.
    static boolean ghostShows() {
        int phase = IntroAnimation.phase;
        int counter = IntroAnimation.counter;
        return num("photoGood") == 1 && (phase == 1 || phase == 3) && counter > 40 && counter < 190;
    }

    // A pause between ghosts, with time left in it.
    static boolean noGhostShows() {
        int phase = IntroAnimation.phase;
        return num("photoGood") == 0 && (phase == 2 || phase == 4) && IntroAnimation.counter > 10;
    }

    // From the first story line through the tutorial and level 1's briefing into its shooting.
    static void playToLevel1() {
        walkStory(29);
        // The shutter tutorial, lines 29 to 32: a shot on the centre cell gives line 33.
        shoot(() -> true);
        walkStory(35);
        waitState(2);
        walkStory(38);
        confirm();
        assertEquals(0, num("mode"));
    }

    // Lets the time run out, then waits, as a player does, until the game-over words show.
    static void runOutOfTime() {
        waitFor("game over", () -> {
            set("timeLeft", (byte)0);
            return num("state") == 99;
        });
        waitFor("the game-over screen", () -> num("initPending") == 0 && get("overlayImage") == null);
    }

    // The host's player that a SoundPlayer holds.
    static Player hostPlayer(String name) throws Exception {
        Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player)player.get(get(name));
    }

    static void clearStage() {
        while(num("state") == 2) shoot(GameDriver::ghostShows);
        waitState(98);
    }
}
