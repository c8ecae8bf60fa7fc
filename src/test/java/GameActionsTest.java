/*
 * Plays one continued save through the build, upgrade, sell, gate, citadel, tech tree and
 * sacrifice panels, each test starting from the state the previous one left. NAME_ASCENDING runs
 * the letter-prefixed tests in order, so renaming or reordering them breaks the shared game. The
 * setup boots, reaches the main menu and continues a save built by Play.save. The tests read game
 * fields by name through Play.get and Play.field and check gold against integer arithmetic in
 * 128ths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Tower, gate, citadel, tech tree and sacrifice actions on a continued Egyptian game (map 0, hints
// off): era 1, 15 towers, techs 0, 3 and 9, 1000 gold, one tech point, 20 action points.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameActionsTest {

    /**
     * The last two values of each entry are the cells the tests later open as towers, such as
     * (5,6).
     */
    private static final int[][] TOWERS = {{0, 0, 5, 6}, {0, 0, 7, 0}, {0, 0, 7, 1}, {0, 0, 7, 2}, {0, 0, 7, 3},
        {0, 0, 7, 4}, {0, 0, 7, 5}, {1, 0, 8, 0}, {1, 0, 8, 1}, {1, 0, 8, 2}, {1, 0, 8, 3}, {1, 0, 8, 4}, {1, 0, 8, 5},
        {1, 0, 9, 1}, {1, 0, 9, 2}};

    @BeforeClass
    public static void start() throws Exception {
        GameRunner.boot();
        GameRunner.toMainMenu();
        // The save's gate strength of 100 and score of 500 are what the first test reads back.
        Play.continueSaved(0, Play.save(1, 0, TOWERS, 1, new int[] {0, 3, 9}, 100, 500, 1000, 1, 20), false);
    }

    private static int gold() {
        return Play.get("money");
    }

    @Test
    public void a_continueRestoresTheSaveAtItsRoundEnd() {
        assertEquals(11, Play.dialog());
        assertEquals(15, Play.get("towerCount"));
        // Continuing pays Egypt's 13/128 interest at once: 1000 * 13 >> 7 is 101, so 1101 gold.
        assertEquals(1000 + (1000 * 13 >> 7), gold());
        assertEquals(500, Play.get("score"));
        assertEquals(100, Play.get("gateStrength"));
        // The round result and the level info are closed, in that order.
        assertEquals("11 6", Play.closeDialogs());
        assertEquals(1, Play.get("waveIndex"));
        // techs 0 and 9 each raise the archer and catapult lines
        assertEquals("[2, 2, -1, -1, -1]", java.util.Arrays.toString((int[]) Play.field("buildLevels")));
    }

    @Test
    public void b_buildUpToTheSlotLimitThenRefused() {
        Play.onCell(6, 8, -1);
        int before = gold();
        Play.panelEntry(1);
        assertEquals(16, Play.get("towerCount"));
        // The new tower on (6,8) costs at least the Archer tower's 55.
        assertTrue(gold() <= before - 55);
        Play.onCell(6, 6, -1);
        // With 16 towers the build entry shows state 0 even though gold is plentiful, so the slot
        // limit refuses the build, not the price.
        assertEquals(0, ((int[]) Play.field("menuEntryStates"))[0]);
        Play.panelEntry(0);
        assertEquals(16, Play.get("towerCount"));
        // Closes the panel so the next test starts outside it.
        GameRunner.press(GameRunner.RIGHT_SOFT);
    }

    @Test
    public void c_upgradeAndSellPayTheirPrices() {
        Play.onCell(5, 6, -1);
        assertEquals(1, Play.get("activeMenu"));
        // Upgrade shows state 1 here, where a game without the tech shows 2.
        assertEquals(1, ((int[]) Play.field("menuEntryStates"))[5]);
        int before = gold();
        Play.key(GameRunner.FIRE); // upgrade: 44 gold from Watchtower to Archer tower
        assertEquals(before - 44, gold());
        assertEquals(1, ((int[]) Play.field("towerBuilding"))[0]);
        // One frame lets the closed panel settle before the cursor reopens the same tower; DOWN
        // then moves to the sell entry.
        GameRunner.frames(1);
        Play.moveTo(5, 6);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.DOWN);
        before = gold();
        Play.key(GameRunner.FIRE); // sell: 75 % of the Archer tower's 55
        // 55 * 96 >> 7 is 5280 / 128, floored to 41 gold.
        assertEquals(before + (55 * 96 >> 7), gold());
        assertEquals(15, Play.get("towerCount"));
        assertEquals(0, ((int[][]) Play.field("cellData"))[5][6] & 0x400);
    }

    @Test
    public void d_gateRepairAndUpgrade() {
        GameRunner.frames(1);
        // The left soft key opens the gate panel (activeMenu 2) wherever the cursor is.
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(2, Play.get("activeMenu"));
        Play.select(0);
        int before = gold();
        Play.key(GameRunner.FIRE); // repair: 30 gold, gate back to 300
        assertEquals(before - 30, gold());
        assertEquals(300, Play.get("gateStrength"));
        GameRunner.frames(1);
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.select(1);
        before = gold();
        Play.key(GameRunner.FIRE); // upgrade (tech 9): 150 gold, a 500-point gate
        assertEquals(before - 150, gold());
        assertEquals(500, Play.get("gateMaxStrength"));
        assertEquals(500, Play.get("gateStrength"));
        assertEquals(45, Play.get("repairCost"));
    }

    @Test
    public void e_citadelSellsAnActionPoint() {
        GameRunner.frames(1);
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.select(3);
        int before = gold(), points = Play.get("actionPoints");
        Play.key(GameRunner.FIRE); // tech 3: one action point for 60 gold, the panel stays open
        assertEquals(before - 60, gold());
        assertEquals(points + 1, Play.get("actionPoints"));
        assertEquals(2, Play.get("editMode"));
    }

    @Test
    public void f_techTreeBuysOnlyAvailableTechsWithPoints() {
        Play.panelEntry(4);
        assertEquals(2, Play.dialog());
        // era 1: tech 4 needs tech 1 first
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, Play.get("techPoints"));
        // era 2 lies ahead of the current era
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, Play.get("techPoints"));
        // era 0, tech 1: bought with the last point, interest +6/128, the tree closes
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, Play.get("techPoints"));
        // 13 plus the tech's 6 gives 19.
        assertEquals(19, Play.get("interestRate"));
        GameRunner.frames(3);
        // After three frames no dialog is open.
        assertEquals(-1, Play.dialog());
        // no points: tech 2 (era 1, its prerequisite tech 0 researched) stays unbought
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.panelEntry(4);
        assertEquals(1, Play.get("selectedRow"));
        GameRunner.press(GameRunner.UP);
        assertEquals(0, Play.get("selectedCol"));
        GameRunner.press(GameRunner.FIRE);
        // State 0 means tech 2 was not bought.
        assertEquals(0, ((int[]) Play.field("techStates"))[2]);
        Play.closeDialogs();
    }

    @Test
    public void g_sacrificeAsksThenEndsTheRoundForActionPoints() {
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.panelEntry(5);
        // Confirmation dialog 10 offers "yes" on the left soft key; the right soft key declines it
        // and the dialog closes with nothing paid.
        assertEquals(10, Play.dialog());
        assertEquals(LocaleBundle.getText("yes"), GameMidlet.softKeys[0]);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.frames(2);
        assertEquals(-1, Play.dialog());
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.panelEntry(5);
        int points = Play.get("actionPoints"), due = Play.get("enemiesAlive") + Play.get("enemiesLeft"), gold = gold();
        // The confirmation text must quote the action points due, enemies alive plus enemies still
        // to come, between spaces.
        assertTrue(Play.text().indexOf(" " + due + " ") > 0);
        Play.key(GameRunner.LEFT_SOFT);
        GameRunner.frames(2);
        assertEquals(points - due, Play.get("actionPoints"));
        assertEquals(11, Play.dialog());
        // the lost gold (2 an enemy) comes off before the interest, now 19/128
        int left = Math.max(0, gold - 2 * due);
        // With 1000 gold and 8 due, 984 remain and 984 * 19 >> 7 adds 146, giving 1130.
        assertEquals(left + (left * 19 >> 7), gold());
    }

    @Test
    public void h_enemiesClearedByTheSacrificeLeaveNoHoleForTheNextLevel() {
        // Enemies still count as alive while the result dialog is open.
        assertTrue(Play.get("enemiesAlive") > 0);
        Play.closeDialogs();
        for (int tick = 0; tick < 20; tick++) {
            GameRunner.frames(1);
            // The draw list is checked after every tick as the next level starts.
            Play.checkDrawList(tick);
        }
    }
}
