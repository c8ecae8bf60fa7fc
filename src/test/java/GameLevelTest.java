import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A new Egyptian game played from the main menu through its first level, in order from one start.
// Map 0: the path runs down column 7 from row 1, the gate is on (4,7) (path step 3).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameLevelTest {

    @BeforeClass
    public static void start() throws Exception {
        GameRunner.boot();
        GameRunner.toMainMenu();
    }

    private static int first(int[] order) {
        int i = 0;
        while (order[i] < 0) i++;
        return order[i];
    }

    @Test
    public void a_newGameRunsTheIntroChain() {
        Play.newGame(0);
        assertEquals(4, GameMidlet.mode);
        assertEquals(0, Play.dialog());
        assertEquals(Play.norm(LocaleBundle.getText("gIa") + " " + LocaleBundle.getText("civ0") + " " + LocaleBundle.getText("gIb")), Play.text());
        assertEquals("Continue", GameMidlet.softKeys[0]);
        // intro, tech tree, era text, level info, then the first tutorial hint
        assertEquals("0 2 3 6 9", Play.closeDialogs());
        assertEquals(0, Play.get("phase"));
        assertEquals(LocaleBundle.getText("contr"), GameMidlet.softKeys[0]);
        // Egypt: 100 gold, 20 action points, 2 tech points (none spent), interest 13/128
        assertEquals(100, Play.get("money"));
        assertEquals(20, Play.get("actionPoints"));
        assertEquals(2, Play.get("techPoints"));
        assertEquals(13, Play.get("interestRate"));
    }

    @Test
    public void b_optionPanelsOnFreeCellGateAndTower() {
        Play.moveTo(5, 6);
        Play.key(GameRunner.FIRE);
        GameRunner.frames(1);
        int[] labels = Play.softKeyLine();
        GameMidlet.refresh();
        GameRunner.frames(3);
        // the labels drawn as the hint opens are those of a full redraw: the old ones are cleared
        assertArrayEquals(Play.softKeyLine(), labels);
        // first time on a free cell: the build hint, then the build panel
        assertEquals(9, Play.dialog());
        assertEquals(Play.norm(LocaleBundle.getText("tut1a")), Play.text());
        Play.closeDialogs();
        assertEquals(2, Play.get("editMode"));
        assertEquals(0, Play.get("activeMenu"));
        assertEquals(LocaleBundle.getText("mca"), GameMidlet.softKeys[1]);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(1, Play.get("editMode"));
        Play.onCell(4, 7, -1);
        assertEquals(2, Play.get("activeMenu"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        // the left soft key opens the gate panel from anywhere
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(2, Play.get("activeMenu"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(1, Play.get("editMode"));
    }

    @Test
    public void c_buildCostsGoldAndIsRefusedWithoutIt() {
        Play.onCell(5, 6, 0);
        assertEquals(60, Play.get("money"));
        assertEquals(1, Play.get("towerCount"));
        Play.onCell(6, 8, 1);
        assertEquals(5, Play.get("money"));
        assertEquals(2, Play.get("towerCount"));
        // a tower's panel: upgrade needs a tech, sell is offered
        Play.onCell(5, 6, -1);
        assertEquals(1, Play.get("activeMenu"));
        int[] entries = (int[]) Play.field("menuEntryStates");
        assertEquals(2, entries[5]);
        assertEquals(1, entries[6]);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        // under 40 gold: the build entries are disabled and fire builds nothing
        Play.onCell(6, 6, -1);
        int gold = Play.get("money");
        assertEquals(0, ((int[]) Play.field("menuEntryStates"))[0]);
        Play.panelEntry(0);
        assertEquals(2, Play.get("towerCount"));
        assertTrue(Play.get("money") >= gold);
        GameRunner.press(GameRunner.RIGHT_SOFT);
    }

    @Test
    public void d_enemiesWalkTheGateHoldsTowersFireAndKillsPay() {
        int[] health = (int[]) Play.field("enemyHealth");
        int[] order = (int[]) Play.field("enemyOrder");
        int[] step = (int[]) Play.field("enemyPathStep");
        int[] progress = (int[]) Play.field("enemyProgress");
        for (int i = 0; i < 100 && Play.get("phase") == 0; i++) GameRunner.frames(1);
        // the leader at the gate (path step 3) stops the wave; the gate loses 2 points a tick
        assertEquals(1, Play.get("phase"));
        int lead = first(order);
        assertTrue(step[lead] <= 3);
        int gate = Play.get("gateStrength");
        int waiting = progress[lead];
        GameRunner.frames(10);
        assertEquals(gate - 20, Play.get("gateStrength"));
        assertEquals(waiting, progress[lead]);
        int kills = Play.get("score") / 10;
        for (int i = 0; i < 200 && Play.get("phase") == 1; i++) GameRunner.frames(1);
        assertEquals(2, Play.get("phase"));
        // gate down: slow enemies walk on, 8/128 of a path step a tick
        lead = first(order);
        int at = progress[lead];
        GameRunner.frames(1);
        assertEquals(at + 8, progress[lead]);
        boolean hit = false;
        for (int i = 0; i < 100 && !hit; i++) {
            GameRunner.frames(1);
            for (int k = 0; k < 40; k++) hit |= step[k] >= 0 && health[k] == 18;
        }
        assertTrue(hit);
        for (int i = 0; i < 100 && Play.get("score") / 10 == kills; i++) GameRunner.frames(1);
        assertEquals(kills + 1, Play.get("score") / 10);
        assertEquals(5 + 5 * (kills + 1), Play.get("money"));
    }

    @Test
    public void e_roundEndsWithResultInterestSaveAndNextLevel() throws Exception {
        Play.untilDialog(11, 600);
        assertEquals(11, Play.dialog());
        assertEquals(3, Play.get("phase"));
        assertEquals(Play.norm(LocaleBundle.getText("end1")), Play.text());
        // all 8 killed: 45 gold plus 45 * 13 >> 7 interest
        assertEquals(80, Play.get("score"));
        assertEquals(49, Play.get("money"));
        assertNotNull(BlobStore.read("SvG"));
        assertEquals("11 6", Play.closeDialogs());
        assertEquals(1, Play.get("waveIndex"));
        assertEquals(0, Play.get("phase"));
        assertEquals(8, Play.get("enemiesLeft") + Play.get("enemiesAlive"));
    }

    @Test
    public void f_arrowsMoveTheCursorAndTheViewScrolls() {
        Play.moveTo(5, 7);
        GameRunner.press(GameRunner.UP);
        assertEquals(6, Play.get("curRow"));
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(6, Play.get("curCol"));
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.LEFT);
        assertEquals(5, Play.get("curCol"));
        assertEquals(7, Play.get("curRow"));
        // near the view's left or right edge the map scrolls under the cursor
        int originX = Play.get("originX");
        Play.moveTo(16, 13);
        int scrolled = Play.get("originX");
        assertTrue(scrolled < originX);
        Play.moveTo(5, 7);
        assertTrue(Play.get("originX") > scrolled);
    }

    @Test
    public void g_pauseResumesOrQuitsAndContinueResumesTheSave() {
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(72, GameMidlet.mode);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(4, GameMidlet.mode);
        assertEquals(-1, Play.dialog());
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.choose(73);
        assertEquals(73, GameMidlet.mode);
        assertEquals(Play.norm(LocaleBundle.getText("exitqA") + " " + LocaleBundle.getText("exitqB")), Play.text());
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(72, GameMidlet.mode);
        GameRunner.choose(73);
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.untilMode(1);
        assertEquals(1, GameMidlet.mode);
        GameRunner.choose(90);
        Play.untilMode(4);
        // back at the saved round end: level 1 with both towers and the saved gold plus interest
        assertEquals(11, Play.dialog());
        assertEquals(2, Play.get("towerCount"));
        assertEquals(49, Play.get("money"));
        // a pause over a dialog resumes with the dialog
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(72, GameMidlet.mode);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(11, Play.dialog());
        assertEquals(Play.norm(LocaleBundle.getText("end1")), Play.text());
        assertEquals("11 6", Play.closeDialogs());
        assertEquals(1, Play.get("waveIndex"));
    }

    @Test
    public void h_theDrawListHoldsEveryEnemyAndTowerOnceWhileTheWaveRuns() {
        for (int i = 0; i < 50 && Play.get("enemiesAlive") == 0; i++) GameRunner.frames(1);
        Play.onCell(6, 6, 0);
        assertEquals(3, Play.get("towerCount"));
        for (int tick = 0; tick < 800 && Play.dialog() != 11; tick++) {
            GameRunner.frames(1);
            Play.checkDrawList(tick);
        }
        assertEquals(11, Play.dialog());
    }
}
