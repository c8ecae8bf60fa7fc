/*
 * Starts new games with every civilization from a single boot, each test returning to the main
 * menu through quitToMenu so the next one begins there. NAME_ASCENDING runs c0_ before c_, since
 * '0' sorts before '_', giving the order a, b, c0, c, d. The hint setting chosen in the first test
 * carries over to all later ones. Gold and interest checks use START's rows, indexed by
 * civilization number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new game with each civilization, tutorial hints switched off in the options, and the two key
// sequences, in order from one start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCivTest {

    // gold, action points, tech points, interest in 128ths for Egypt, Rome, Carthage, Gaul
    private static final int[][] START = {{100, 20, 2, 13}, {140, 20, 1, 13}, {100, 20, 1, 26}, {100, 25, 1, 13}};

    /**
     * Every test relies on the single boot and menu entry done once here.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.boot();
        GameRunner.toMainMenu();
    }

    /**
     * Pauses, picks the exit query, confirms it with the left soft key, then waits for mode 1.
     */
    private static void quitToMenu() {
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.choose(73);
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.untilMode(1);
        assertEquals(1, GameMidlet.mode);
    }

    @Test
    public void a_tutorialOffMeansNoHints() {
        // These two options turn the tutorial hints off, so the intro chain below lacks hint 9.
        GameRunner.choose(60);
        GameRunner.choose(63);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        Play.newGame(0);
        assertEquals("0 2 3 6", Play.closeDialogs());
        Play.onCell(5, 6, -1);
        // With hints off, a free cell opens the build panel (editMode 2) at once, with no dialog
        // first.
        assertEquals(-1, Play.dialog());
        assertEquals(2, Play.get("editMode"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        quitToMenu();
    }

    @Test
    public void b_eachCivilizationStartsWithItsOwnValuesAndInterest() {
        for (int civ = 0; civ < 4; civ++) {
            Play.newGame(civ);
            assertEquals(0, Play.dialog());
            assertTrue(Play.text().indexOf(LocaleBundle.getText("civ" + civ)) > 0);
            int gold = START[civ][0];
            assertEquals(gold, Play.get("money"));
            assertEquals(START[civ][1], Play.get("actionPoints"));
            assertEquals(START[civ][2], Play.get("techPoints"));
            Play.closeDialogs();
            // the round-end key sequence: the wave ends at once and the interest is paid
            Play.keys("266444528466");
            assertEquals(11, Play.dialog());
            // Interest floors in 128ths: Carthage gets 100 * 26 >> 7 = 20, Rome 140 * 13 >> 7 =
            // 14.
            assertEquals(gold + (gold * START[civ][3] >> 7), Play.get("money"));
            Play.closeDialogs();
            assertEquals(1, Play.get("waveIndex"));
            quitToMenu();
        }
    }

    @Test
    public void c_sysInfoSequenceShowsAnAlert() {
        Play.newGame(1);
        Play.closeDialogs();
        Play.keys("797463");
        // The first five keys alone show no alert; the final 6 completes the sequence.
        assertFalse(Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof Alert);
        Play.keys("6");
        Alert alert = (Alert) Display.getDisplay(GameMidlet.midlet).getCurrent();
        assertEquals("SysInfo", alert.getTitle());
        assertTrue(alert.getString().startsWith("Num alp: "));
        // Puts the game canvas back so later key presses reach the game.
        Display.getDisplay(GameMidlet.midlet).setCurrent(GameMidlet.canvas);
        assertEquals(-1, Play.dialog());
        quitToMenu();
    }

    @Test
    public void c0_upAndDownShowAndStartTheHighlightedCivilization() {
        GameRunner.choose(51);
        // DOWN from the first civilization shows civd1, and two UPs wrap from 1 through 0 to 3, so
        // FIRE starts Gaul with its 25 action points.
        GameRunner.press(GameRunner.DOWN);
        assertEquals(Play.norm(LocaleBundle.getText("civd1")), Play.text());
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.UP);
        assertEquals(Play.norm(LocaleBundle.getText("civd3")), Play.text());
        GameRunner.press(GameRunner.FIRE);
        Play.untilMode(4);
        assertEquals(START[3][1], Play.get("actionPoints"));
        Play.closeDialogs();
        quitToMenu();
    }

    @Test
    public void d_theWholeGameRunsThroughEveryLevelAndEra() {
        Play.newGame(2);
        Play.closeDialogs();
        StringBuffer eras = new StringBuffer();
        // Each level runs 30 frames, ends through the key sequence, and advances with the left
        // soft key; a dialog 4 records the wave index as an era change.
        for (int level = 0; level < 50; level++) {
            GameRunner.frames(30);
            Play.keys("266444528466");
            GameRunner.press(GameRunner.LEFT_SOFT);
            GameRunner.frames(2);
            if (Play.dialog() == 4) eras.append(Play.get("waveIndex")).append(' ');
            // The last level's dialog stays open for the checks that follow.
            if (level < 49) Play.closeDialogs();
        }
        // era changes, each with its tech tree and era text, before levels 6, 13, 20, 28, 38; after
        // level 50 the won game ends with the name entry
        assertEquals("6 13 20 28 38 50 ", eras.toString());
        assertEquals(5, Play.get("currentEra"));
        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.frames(2);
        // Dialog 7 follows, then mode 93 opens the name entry.
        assertEquals(7, Play.dialog());
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.untilMode(93);
        assertEquals(93, GameMidlet.mode);
    }
}
