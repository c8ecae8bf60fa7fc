import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Damage by armour class, slowing and splash, on continued Egyptian games (map 0, hints off), in
// order from one start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCombatTest {

    private static int[] health, step, progress, slowed;

    @BeforeClass
    public static void start() throws Exception {
        GameRunner.boot();
        GameRunner.toMainMenu();
        health = (int[]) Play.field("enemyHealth");
        step = (int[]) Play.field("enemyPathStep");
        progress = (int[]) Play.field("enemyProgress");
        slowed = (int[]) Play.field("enemySlowTimer");
    }

    // runs ticks until an enemy's health first drops below full; returns that enemy
    private static int firstHit(int full) {
        for (int i = 0; i < 600; i++) {
            GameRunner.frames(1);
            for (int k = 0; k < 40; k++) if (step[k] >= 0 && health[k] < full) return k;
        }
        return -1;
    }

    @Test
    public void a_piercingDoesLessToArmour() throws Exception {
        // level 5: armoured Spearmen with 92 points; a Watchtower hits for 10 * 64 / 128
        Play.continueSaved(0, Play.save(0, 4, new int[][] {{0, 0, 5, 6}}, 1, new int[0], 300, 0, 100, 0, 20), false);
        Play.closeDialogs();
        assertEquals(5, Play.get("waveIndex"));
        int k = firstHit(92);
        assertEquals(87, health[k]);
        assertEquals(0, slowed[k]);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.choose(73);
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.untilMode(1);
    }

    @Test
    public void b_frostSlowsAndSplashesAndSellsForMoreAfterTech13() throws Exception {
        // level 1: light raiders with 40 points, 8/128 of a step a tick; tech 16 gives the Frost
        // mage (18 damage, half speed for 20 ticks, splash 64), tech 13 the 90 % refund
        Play.continueSaved(0, Play.save(2, 0, new int[][] {{3, 0, 5, 6}}, 1, new int[] {13, 16}, 300, 0, 100, 0, 20), false);
        Play.closeDialogs();
        int k = firstHit(40);
        assertEquals(22, health[k]);
        assertEquals(20, slowed[k]);
        // while walking (not held at the gate) a slowed raider makes 4 a tick
        for (int i = 0; i < 600 && (Play.get("phase") == 1 || step[k] < 0 || slowed[k] < 2); i++) {
            GameRunner.frames(1);
            if (step[k] < 0 || slowed[k] < 2) for (int e = 0; e < 40; e++) if (step[e] >= 0 && slowed[e] > 1) k = e;
        }
        int at = progress[k];
        GameRunner.frames(1);
        assertEquals(at + 4, progress[k]);
        // slowed leaders let the next ones catch up: one shot then hurts two at once
        boolean splash = false;
        int[] before = new int[40];
        for (int i = 0; i < 600 && !splash; i++) {
            System.arraycopy(health, 0, before, 0, 40);
            GameRunner.frames(1);
            int hurt = 0;
            for (int e = 0; e < 40; e++) if (step[e] >= 0 && health[e] < before[e]) hurt++;
            splash = hurt >= 2;
        }
        assertTrue(splash);
        Play.moveTo(5, 6);
        GameRunner.press(GameRunner.FIRE);
        Play.select(1);
        int gold = Play.get("money");
        Play.key(GameRunner.FIRE);
        assertEquals(gold + (110 * 115 >> 7), Play.get("money"));
    }
}
