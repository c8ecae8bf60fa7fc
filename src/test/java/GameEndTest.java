import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A game lost to the enemies passing the gate, then the name entry and the high-score list, in order
// from one start: a continued Egyptian game on level 2 with no towers and one action point.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest {

    @BeforeClass
    public static void start() throws Exception {
        GameRunner.boot();
        GameRunner.toMainMenu();
        Play.continueSaved(0, Play.save(0, 1, new int[0][], 1, new int[0], 300, 80000, 0, 0, 1), false);
        Play.closeDialogs();
    }

    @Test
    public void a_anEnemyPassingTheLastStepCostsPointsAndLosesTheGame() {
        assertEquals(2, Play.get("waveIndex"));
        Play.untilDialog(11, 1000);
        assertEquals(11, Play.dialog());
        // level 2 raider: 9 score, 2 gold and 1 action point lost
        assertEquals(0, Play.get("actionPoints"));
        assertEquals(79991, Play.get("score"));
        assertEquals(Play.norm(LocaleBundle.getText("end2")), Play.text());
        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.frames(2);
        assertEquals(5, Play.dialog());
        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.frames(2);
        assertEquals(8, Play.dialog());
        assertEquals(Play.norm(LocaleBundle.getText("gLa") + " " + LocaleBundle.getText("civ0") + LocaleBundle.getText("gLb")), Play.text());
    }

    @Test
    public void b_nameEntryPutsTheScoreInItsPlace() {
        GameRunner.press(GameRunner.LEFT_SOFT);
        Play.untilMode(93);
        assertEquals(93, GameMidlet.mode);
        // keys 2 and 3 give their first letters; the score tops the ten seeded ones (below 75000)
        Play.keys("23");
        assertEquals("AD", GameMidlet.enteredText());
        PersistentPriorityList scores = GameMidlet.highScores;
        int second = scores.getPriority(1);
        GameRunner.press(GameRunner.FIRE);
        Play.untilMode(92);
        assertEquals(92, GameMidlet.mode);
        assertEquals(19, Play.dialog());
        assertEquals("AD", scores.getValue(1));
        assertEquals(79991, scores.getPriority(1));
        assertEquals(second, scores.getPriority(2));
        assertEquals(10, scores.size());
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, GameMidlet.mode);
        // the lost game is no longer offered to continue
        for (int i = 0; i < GameMidlet.menuItems.length; i++) assertTrue(GameMidlet.menuItems[i] != 90);
    }

    @Test
    public void c_theLastLevelPaysTheFinalBonus() throws Exception {
        // saved at the end of level 48 (era 5) with 1000 gold and 2 tech points
        Play.continueSaved(0, Play.save(5, 48, new int[0][], 1, new int[0], 300, 0, 1000, 2, 20), false);
        assertEquals(1000 + (1000 * 13 >> 7), Play.get("money"));
        assertEquals(0, Play.get("score"));
        assertEquals("11 6", Play.closeDialogs());
        assertEquals(49, Play.get("waveIndex"));
        Play.keys("266444528466");
        // level 49: the gold after interest and 10000 a tech point go to the score
        int gold = 1101 + (1101 * 13 >> 7);
        assertEquals(gold, Play.get("money"));
        assertEquals(gold + 2 * 10000, Play.get("score"));
        assertEquals(Play.norm(LocaleBundle.getText("end1")), Play.text());
    }
}
