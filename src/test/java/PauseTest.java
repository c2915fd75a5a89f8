/*
 * Test methods run in name order on one shared game, so each test starts where the one before it
 * left the game. The pause box opens with the right soft key, UP or DOWN moves its choice, and
 * confirm takes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game: the pause box in the story and the camera, a second game, then game over and a new game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameDriver {

    @Test
    public void t1PauseResumesOrReturnsToMenu() {
        startGame();
        toMenu(1, RIGHT_SOFT);
        confirm();
        // No pause while the scene fades in.
        press(RIGHT_SOFT);
        assertEquals(1, num("state"));
        waitFor("the fade to end", () -> num("fadeActive") == 0);
        openPause();
        pressAction(Canvas.UP);
        confirm();
        assertEquals(1, num("state"));
        assertEquals(0, num("storyIndex"));
        playToLevel1();
        openPause();
        confirm();
        assertEquals(2, num("state"));
        assertEquals(0, num("mode"));
        openPause();
        pressAction(Canvas.DOWN);
        confirm();
        assertEquals(0, num("state"));
        assertEquals(1, num("stage"));
    }

    @Test
    public void t2ConfirmWhilePauseFadesInIsIgnored() {
        confirm();
        waitState(1);
        waitFor("the fade to end", () -> num("initPending") == 0 && num("fadeActive") == 0);
        // Keys pressed while the box still fades in leave it open at state 97. Once it shows, the
        // right soft key closes it.
        press(RIGHT_SOFT);
        pressAction(Canvas.UP);
        confirm();
        assertEquals(97, num("state"));
        waitFor("the pause box", () -> num("fadeActive") == 0 && num("textTimer") == 0);
        press(RIGHT_SOFT);
        assertEquals(1, num("state"));
        turnPage();
    }

    @Test
    public void t3NewGameAfterBackToMenuStartsOnLine0() throws Exception {
        openPause();
        pressAction(Canvas.UP);
        confirm();
        assertEquals(0, num("state"));
        confirm();
        waitState(1);
        assertEquals(storyLines(1)[0], shownText());
    }

    @Test
    public void t4SecondGameStartsLevel1WithBriefing() throws Exception {
        // The second game gets the tutorial, the briefing and fresh counts again. A timeLeft of at
        // least 99 allows one tick off the 100 of level 1.
        walkStory(29);
        shoot(() -> true);
        walkStory(35);
        assertEquals(2, num("state"));
        assertEquals(1, num("mode"));
        assertEquals(storyLines(1)[35], shownText());
        walkStory(38);
        confirm();
        assertEquals(0, num("mode"));
        assertEquals(4, num("maxShots"));
        assertTrue(num("timeLeft") >= 99);
        assertEquals(0, num("shotsTaken"));
    }

    @Test
    public void t5ReplayDuringGameOverFadeKeepsTheNextGameOverWords() {
        // Time is forced to 0 on every poll until game over is still fading in, and the replay is
        // pressed then.
        waitFor("game over", () -> {
            set("timeLeft", (byte)0);
            return num("state") == 99 && get("overlayImage") != null;
        });
        press(LEFT_SOFT);
        assertEquals(2, num("state"));
        // The replay ends the fade, so the pause box opens in the replayed level.
        openPause();
        press(RIGHT_SOFT);
        assertEquals(2, num("state"));
        runOutOfTime();
        // The words are drawn while letterIndex walks 0 to 7 and starts again.
        waitFor("the last letter", () -> num("letterIndex") == 7);
        waitFor("the first letter again", () -> num("letterIndex") < 7);
        press(LEFT_SOFT);
        assertEquals(2, num("state"));
    }

    @Test
    public void t6GameOverReplaysLevelOrQuits() throws Exception {
        shoot(GameDriver::ghostShows);
        assertEquals(1, num("shotsTaken"));
        runOutOfTime();
        press(LEFT_SOFT);
        assertEquals(2, num("state"));
        assertEquals(0, num("mode"));
        assertEquals(1, num("stage"));
        assertEquals(0, num("shotsTaken"));
        assertTrue(num("timeLeft") >= 99);
        runOutOfTime();
        press(RIGHT_SOFT);
        assertEquals(0, num("state"));
        assertEquals(1, num("stage"));
        confirm();
        assertEquals(storyLines(1)[0], shownText());
    }
}
