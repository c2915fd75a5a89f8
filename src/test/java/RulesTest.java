import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules under the story and the levels: wrapping into the text box, and the level table.
public class RulesTest extends GameDriver {

    @BeforeClass
    public static void start() {
        // This class has no fixed order, so it only needs a started game in whatever state the
        // others left.
        startGame();
    }

    // Every story line wraps into at most five rows that fit the box and keep all of its text;
    // English and Malay break only at spaces.
    @Test
    public void storyLinesWrapIntoTheTextBox() throws Exception {
        // In MIDP terms: system face, bold style, small size.
        Font font = Font.getFont(0, 1, 8);
        for(int language = 1; language <= 4; language++) {
            String[] lines = storyLines(language);
            assertEquals(72, lines.length);
            boolean words = language == 1 || language == 4;
            for(String line : lines) {
                String[] rows = (String[])call(words ? "splitByWords" : "splitByChars", new Class<?>[] { String.class, int.class }, line, 230);
                assertEquals(line, String.join("", rows));
                assertTrue(line, rows.length <= 5);
                for(int i = 0; i < rows.length; i++) {
                    // Rows are measured trimmed against 232 px, two more than the 230 px asked
                    // for.
                    assertTrue(rows[i], font.stringWidth(rows[i].trim()) <= 232);
                    // Rows after the first begin with the space they broke at.
                    if(words && i > 0) assertTrue(rows[i], rows[i].startsWith(" "));
                }
            }
        }
    }

    // Levels 1 to 9 take their shots and time from the table; level 10 keeps level 9's.
    @Test
    public void eachLevelTakesItsShotsAndTimeFromTheTable() {
        int[] expected = { 4, 100, 4, 90, 4, 80, 5, 80, 5, 70, 6, 60, 6, 60, 6, 50, 6, 45, 6, 45 };
        int[] read = new int[20];
        // Done on the event thread, so no paint runs between setting the stage and reading the
        // table.
        onEventThread(() -> {
            for(int level = 1; level <= 10; level++) {
                set("stage", (byte)level);
                call("setupLevel", new Class<?>[] { int.class }, level);
                // For example, level 3 fills read[4] and read[5].
                read[level * 2 - 2] = num("maxShots");
                read[level * 2 - 1] = num("timeLeft");
            }
        });
        assertArrayEquals(expected, read);
    }
}
