import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import wrapper.AppState;
import wrapper.FreeTrialState;

// The program as one: the wrapper's trial check decides whether "Play" starts the game, and each
// start of the game uses one of the free plays.
public class GameWrapperTest {

    private static FreeTrialState trial() {
        return new FreeTrialState(AppState.current);
    }

    @Test
    public void eachPlayUsesOneFreePlayUntilTheTrialIsLockedAndPlayIsRefused() throws Exception {
        for (int left = 3; left > 0; left--) {
            GameRunner.start();
            assertEquals(left, trial().getRemainingPlays());
            assertTrue(GameRunner.play());
            assertEquals(left - 1, trial().getRemainingPlays());
            GameRunner.toMainMenu();
            assertEquals(1, GameMidlet.mode);
            GameRunner.choose(99);
            GameRunner.press(GameRunner.LEFT_SOFT);
            GameRunner.press(GameRunner.RIGHT_SOFT);
            assertEquals(5, GameMidlet.mode);
            assertEnded(GameMidlet.midlet);
        }
        GameRunner.start();
        assertEquals(30, trial().resolvePlan());
        // "Exit" on the wrapper's first page ends the program
        GameRunner.wrapperKey(GameRunner.RIGHT_SOFT);
        assertEnded(GameMidlet.midlet);
        GameRunner.start();
        assertFalse(GameRunner.play());
    }

    private static void assertEnded(MIDlet program) throws InterruptedException {
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == program; i++) Thread.sleep(50);
        assertNotSame(program, MIDletBridge.getCurrentMIDlet());
    }
}
