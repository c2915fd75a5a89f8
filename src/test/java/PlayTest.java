import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game in language 2, from the story through the tutorial and the levels to the ending.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameDriver {

    @Test
    public void t1StoryTurnsPagesOnlyAfterFade() throws Exception {
        startGame();
        // Language 2, with the music answered off.
        toMenu(2, RIGHT_SOFT);
        confirm();
        waitFor("the scene's fade", () -> get("overlayImage") != null);
        // This confirm lands during the fade, so the page does not turn.
        confirm();
        assertEquals(0, num("storyIndex"));
        turnPage();
        assertEquals(storyLines(2)[1], shownText());
        walkStory(29);
    }

    @Test
    public void t2ShutterTutorialReloadsArmsAndShoots() throws Exception {
        // Left alone, the camera turns fully disabled.
        waitFor("a disabled camera", () -> num("reloadTimer") == 10);
        confirm();
        // Each confirm lowers the reload by one.
        assertEquals(9, num("reloadTimer"));
        while(num("reloadTimer") > 0) confirm();
        // With the reload at 0, the next confirm arms the shutter and steps the tutorial.
        confirm();
        assertEquals(30, num("storyIndex"));
        assertEquals(1, num("fired"));
        // A press off the centre cell steps the tutorial on.
        waitFor("a cell off the centre", () -> num("barPos") == 7);
        confirm();
        assertEquals(31, num("storyIndex"));
        shoot(() -> true);
        assertEquals(33, num("storyIndex"));
        // The shutter sound has its WAV player.
        assertEquals(3, ((SoundPlayer)get("sfxPlayer")).mode);
        assertNotNull(hostPlayer("sfxPlayer"));
        walkStory(35);
        assertEquals(2, num("state"));
        assertEquals(1, num("mode"));
        assertEquals(storyLines(2)[35], shownText());
    }

    @Test
    public void t3CameraStatusLineInChosenLanguage() {
        // The status line is the first string that paint draws.
        String status = drawnStrings().get(0);
        assertTrue(status, status.startsWith("第1关  时间:"));
    }

    @Test
    public void t4LevelCountsGhostShotsAndClears() throws Exception {
        walkStory(38);
        confirm();
        assertEquals(0, num("mode"));
        assertEquals(4, num("maxShots"));
        assertTrue(num("timeLeft") >= 99);
        // A shot between ghosts is not counted.
        shoot(GameDriver::noGhostShows);
        assertEquals(0, num("shotsTaken"));
        shoot(GameDriver::ghostShows);
        assertEquals(1, num("shotsTaken"));
        clearStage();
        waitState(2);
        assertEquals(2, num("stage"));
        assertEquals(1, num("mode"));
        assertEquals(storyLines(2)[39], shownText());
        assertEquals(4, num("maxShots"));
        // Level 2 in the table is exact here, since the clock does not run during the briefing.
        assertEquals(90, num("timeLeft"));
        assertEquals(0, num("shotsTaken"));
    }

    @Test
    public void t5Stage10ShowsItsSceneThenTheEnding() throws Exception {
        walkStory(41);
        confirm();
        waitFor("level 2's shooting", () -> num("mode") == 0);
        clearStage();
        // Skips levels 3 to 9: the stage-clear fade moves on from 9 to 10.
        set("stage", (byte)9);
        waitState(2);
        assertEquals(10, num("stage"));
        assertEquals(60, num("storyIndex"));
        walkStory(63);
        confirm();
        long start = System.currentTimeMillis();
        assertEquals(0, num("mode"));
        waitState(1);
        // The stage-10 shooting lasts over two seconds before the story goes on by itself.
        assertTrue(System.currentTimeMillis() - start > 2000);
        assertEquals(64, num("storyIndex"));
        // The ghost of stage 10 brought the scream, with its WAV player.
        assertEquals(2, ((SoundPlayer)get("sfxPlayer")).mode);
        assertNotNull(hostPlayer("sfxPlayer"));
        walkStory(71);
        confirm();
        assertEquals(0, num("state"));
        // The ending returns to the menu with stage reset to 1.
        assertEquals(1, num("stage"));
    }

    // A new game after the ending, whose scream took sfxPlayer, loads the shutter again.
    @Test
    public void t6NewGameAfterTheEndingLoadsTheShutter() throws Exception {
        confirm();
        waitState(1);
        walkStory(26);
        waitFor("the tutorial's camera", () -> num("initPending") == 0);
        assertEquals(3, ((SoundPlayer)get("sfxPlayer")).mode);
    }
}
