/*
 * Tests run in name order against the one game that startGame launches for the JVM, so each test
 * starts on the screen the test before it left, and a test run alone will not find its screen.
 * Together they check what each key does in states -4 to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// One started game, from the logo through the language, intro, music and menu screens to exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {

    /**
     * The game opens at state -4 and moves on to the language choice, -3, with no key pressed.
     */
    @Test
    public void t1StartShowsLogoThenLanguageChoice() {
        startGame();
        assertSame(MansionCanvas.class, canvas.getClass());
        assertEquals(-4, num("state"));
        waitState(-3);
    }

    // The platform resumes a paused MIDlet by calling startApp again: the same game goes on.
    @Test
    public void t1bResumeKeepsTheGameAndOneRepaintThread() throws Exception {
        // A pause and resume must not start a second thread running HauntingMansion.run, replace
        // the canvas or reset the state.
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        access.startApp();
        long repaintThreads = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals("HauntingMansion") && frame.getMethodName().equals("run"))).count();
        assertEquals(1, repaintThreads);
        assertSame(canvas, access.getDisplayAccess().getCurrent());
        assertEquals(-3, num("state"));
    }

    @Test
    public void t2LanguageChoiceWrapsAndTakesLanguage() {
        // The choice starts on 1 and wraps, so UP from 1 gives 4; DOWN then steps to 2, which
        // confirm takes as the language.
        assertEquals(1, num("menuIndex"));
        pressAction(Canvas.UP);
        assertEquals(4, num("menuIndex"));
        pressAction(Canvas.DOWN);
        assertEquals(1, num("menuIndex"));
        pressAction(Canvas.DOWN);
        assertEquals(2, num("menuIndex"));
        confirm();
        assertEquals(-2, num("state"));
        assertEquals(2, num("language"));
    }

    @Test
    public void t3IntroEffectEndsByItself() {
        // Over a second passes before state -1, so the effect ended by itself, not by a key.
        long start = System.currentTimeMillis();
        waitState(-1);
        assertTrue(System.currentTimeMillis() - start > 1000);
    }

    @Test
    public void t4MusicChoiceTurnsMusicOnAndOff() throws Exception {
        // The left soft key answers yes: music on, bgmPlayer in mode 1 and its host player
        // started. The right soft key answers no.
        press(LEFT_SOFT);
        assertEquals(0, num("state"));
        assertEquals(1, num("musicOn"));
        SoundPlayer music = (SoundPlayer)get("bgmPlayer");
        assertEquals(1, music.mode);
        assertEquals(Player.STARTED, hostPlayer("bgmPlayer").getState());
        // Menu item 2 is the music question again.
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.RIGHT);
        confirm();
        assertEquals(-1, num("state"));
        press(RIGHT_SOFT);
        assertEquals(0, num("state"));
        assertEquals(0, num("musicOn"));
    }

    @Test
    public void t5MenuStepsAndOpensScreens() throws Exception {
        // The four menu items wrap: LEFT from item 0 gives item 3.
        assertEquals(0, num("menuSelection"));
        pressAction(Canvas.LEFT);
        assertEquals(3, num("menuSelection"));
        pressAction(Canvas.RIGHT);
        assertEquals(0, num("menuSelection"));
        // playgame opens the story in the chosen language.
        confirm();
        assertEquals(1, num("state"));
        assertEquals(storyLines(2)[0], shownText());
        // Back to the menu through the pause box.
        waitFor("the fade to end", () -> num("fadeActive") == 0);
        openPause();
        // With no key moved, confirm takes the pause box back to the menu. Menu item 1 then
        // reopens the language choice, where t6 goes on.
        confirm();
        assertEquals(0, num("state"));
        pressAction(Canvas.RIGHT);
        confirm();
        assertEquals(-3, num("state"));
    }

    @Test
    public void t6IntroEffectSkippedByConfirm() {
        // The first confirm takes the highlighted language and the second skips the intro at once.
        confirm();
        assertEquals(-2, num("state"));
        confirm();
        assertEquals(-1, num("state"));
        press(RIGHT_SOFT);
        assertEquals(0, num("state"));
    }

    @Test
    public void t7ExitEndsMidlet() {
        // Item 3 is exit. The MIDlet has ended once MIDletBridge holds no context for it.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        pressAction(Canvas.LEFT);
        assertEquals(3, num("menuSelection"));
        // The event thread stops with the MIDlet, so the press is not waited for.
        onEventThread(() -> canvas.keyPressed(FIRE));
        poll("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }
}
