/*
 * Drives one booted GameMidlet through its start sequence and main menu, and each test begins
 * where the previous one left the shared static state. GameRunner steps frames and presses keys,
 * and the tests read GameMidlet's static mode, menuItems, selectedIndex and softKeys to see which
 * screen and entry are active. The alphabetical method names set the run order, so a test that
 * ends on the wrong screen breaks the tests after it. z_ comes last because it leaves the program
 * exiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start and the main menu's jobs, run in order from one start of GameMidlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {

    /**
     * Runs once for the whole class: it starts the emulator, plays through the wrapper's pages and
     * stops the game loop, so every test moves the game only through GameRunner's frames and
     * presses.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameRunner.boot();
    }

    /**
     * A linear search of the current menu's screen codes; -1 means the entry is not offered in
     * this menu, which is how b_ checks a hidden entry.
     */
    private static int menuIndexOf(int item) {
        for (int i = 0; i < GameMidlet.menuItems.length; i++) if (GameMidlet.menuItems[i] == item) return i;
        return -1;
    }

    @Test
    public void a_startShowsLogoSplashTitleSoundQuestionThenMainMenu() {
        StringBuffer seen = new StringBuffer();
        // One frame first, so the first screen is set up before its mode is recorded.
        GameRunner.frames(1);
        // Records each mode before FIRE skips it, for at most ten presses, and stops on 75; the
        // expected string therefore lists only the screens passed on the way and not 75 itself.
        for (int i = 0; i < 10 && GameMidlet.mode != 75; i++) {
            seen.append(GameMidlet.mode).append(' ');
            GameRunner.press(GameRunner.FIRE);
        }
        assertEquals("71 76 77 ", seen.toString());
        assertEquals(75, GameMidlet.mode);
        // The right soft key answers the sound question and lands in the main menu, mode 1, with
        // OK and Quit as the soft keys.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(1, GameMidlet.mode);
        assertEquals("OK", GameMidlet.softKeys[0]);
        assertEquals("Quit", GameMidlet.softKeys[1]);
    }

    @Test
    public void b_menuSelectionWrapsAndSkipsHiddenEntries() {
        // no saved game: "continue" (90) is not offered
        assertEquals(-1, menuIndexOf(90));
        // The selection starts on 51, the new-game entry that f_ enters; UP from the first entry
        // wraps to the last one, 99, and DOWN wraps back again.
        assertEquals(51, GameMidlet.menuItems[GameMidlet.selectedIndex]);
        GameRunner.press(GameRunner.UP);
        assertEquals(99, GameMidlet.menuItems[GameMidlet.selectedIndex]);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(51, GameMidlet.menuItems[GameMidlet.selectedIndex]);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(60, GameMidlet.menuItems[GameMidlet.selectedIndex]);
    }

    @Test
    public void c_optionTogglesAreWrittenToTheSettingsRecordAndReadBack() throws Exception {
        // Enters the options screen, 60; choosing entry 63 toggles it in place, which changes its
        // text.
        GameRunner.choose(60);
        assertEquals(60, GameMidlet.mode);
        String tutorial = GameScreen.getMenuText(63);
        GameRunner.choose(63);
        String toggled = GameScreen.getMenuText(63);
        assertFalse(tutorial.equals(toggled));
        // commitSave writes the settings record while the toggled value is shown; after FIRE
        // leaves the screen the text is back to the old value, and reading the stored "Settings"
        // record brings the toggled value back, so the record holds what was committed.
        GameMidlet.commitSave();
        GameRunner.press(GameRunner.FIRE);
        assertEquals(tutorial, GameScreen.getMenuText(63));
        GameScreen.readSettings(new DataInputStream(new ByteArrayInputStream(BlobStore.read("Settings"))));
        assertEquals(toggled, GameScreen.getMenuText(63));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(1, GameMidlet.mode);
    }

    @Test
    public void d_helpAndAboutShowTheirTexts() {
        GameRunner.choose(80);
        assertEquals(80, GameMidlet.mode);
        // Inside help, 80, entry 81 opens text screen 91 with locale text "0"; two right soft
        // presses back out through help to the main menu.
        GameRunner.choose(81);
        assertEquals(91, GameMidlet.mode);
        assertEquals(LocaleBundle.getText("0"), GameScreen.aboutText());
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(1, GameMidlet.mode);
        // About, 84, reuses text screen 91, and its text starts with the name, version and team
        // lines.
        GameRunner.choose(84);
        assertEquals(91, GameMidlet.mode);
        String about = GameScreen.aboutText();
        assertTrue(about, about.startsWith("Tower Defence\nVersion: 1.0.0\n\nTower Defence Team"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(1, GameMidlet.mode);
    }

    @Test
    public void e_highScoresHoldTenDefaultEntries() {
        GameRunner.choose(92);
        assertEquals(92, GameMidlet.mode);
        // A fresh record store yields exactly ten default high-score entries.
        assertEquals(10, GameMidlet.highScores.size());
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, GameMidlet.mode);
    }

    @Test
    public void f_newGameLoadsAndReachesTheGameScreen() {
        GameRunner.choose(51);
        assertEquals(51, GameMidlet.mode);
        GameRunner.press(GameRunner.FIRE);
        // Loading takes an unknown number of frames, so up to 200 single frames are stepped until
        // the game screen, mode 4, shows.
        for (int i = 0; i < 200 && GameMidlet.mode != 4; i++) GameRunner.frames(1);
        assertEquals(4, GameMidlet.mode);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(72, GameMidlet.mode);
        // a game is in progress: the pause list offers "resume" first
        assertEquals(4, GameMidlet.menuItems[GameMidlet.selectedIndex]);
        assertEquals(1, GameMidlet.playState);
        // Choosing 73 in the pause list and confirming with the left soft key ends the game; more
        // frames are then needed until the main menu is back.
        GameRunner.choose(73);
        GameRunner.press(GameRunner.LEFT_SOFT);
        for (int i = 0; i < 200 && GameMidlet.mode != 1; i++) GameRunner.frames(1);
        assertEquals(1, GameMidlet.mode);
    }

    @Test
    public void z_quitAsksThenExits() {
        // Quit, 99, asks first: the left soft key leads to 78, then the right soft key reaches 5,
        // after which nothing else can run.
        GameRunner.choose(99);
        assertEquals(99, GameMidlet.mode);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(78, GameMidlet.mode);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(5, GameMidlet.mode);
    }
}
