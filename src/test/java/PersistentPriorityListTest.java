/*
 * Checks PersistentPriorityList, a list of value and priority pairs bounded by a capacity, kept
 * highest first and saved under a store name. The tests cover the order with ties, the 1-based
 * rank lookup, and reloading after save. Each test uses its own store name because records stay in
 * the emulator's store across tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PersistentPriorityListTest {

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
    }

    private static String contents(PersistentPriorityList list) {
        StringBuffer sb = new StringBuffer();
        // Positions run from 1 to size(), so the loop is 1-based.
        for (int i = 1; i <= list.size(); i++) sb.append(list.getValue(i)).append(list.getPriority(i)).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void keepsHighestFirstEarlierOnTiesAndDropsPastCapacity() {
        PersistentPriorityList list = new PersistentPriorityList("order", 3);
        list.insert("a", 5);
        list.insert("b", 9);
        list.insert("c", 5);
        list.insert("d", 1);
        // d (1) would be fourth and is dropped; c ties with a and goes after it. Then e (7) enters
        // at position 2 and pushes c, the last entry, out.
        assertEquals("b9 a5 c5", contents(list));
        list.insert("e", 7);
        assertEquals("b9 e7 a5", contents(list));
    }

    @Test
    public void rankIsOneBasedAndZeroWhenItWouldNotFit() {
        PersistentPriorityList list = new PersistentPriorityList("rank", 3);
        list.insert("a", 9);
        list.insert("b", 5);
        // With a9 and b5, a 7 would rank 2 and a 5 ranks 3 after the equal b. Once c5 fills the
        // list, 5 ranks 0 because a tie goes after the others and falls past the capacity, while
        // 10 still ranks 1.
        assertEquals(2, list.findPosition(7));
        assertEquals(3, list.findPosition(5));
        list.insert("c", 5);
        assertEquals(1, list.findPosition(10));
        assertEquals(0, list.findPosition(5));
    }

    @Test
    public void savedEntriesComeBackUpToTheCapacity() {
        // A fresh name loads nothing; reloading with capacity 1 keeps only the best saved entry.
        assertEquals(0, new PersistentPriorityList("saved", 3).size());
        PersistentPriorityList list = new PersistentPriorityList("saved", 3);
        list.insert("a", 2);
        list.insert("b", 8);
        list.save();
        assertEquals("b8 a2", contents(new PersistentPriorityList("saved", 3)));
        assertEquals("b8", contents(new PersistentPriorityList("saved", 1)));
        list.insert("c", 4);
        list.save();
        assertEquals("b8 c4 a2", contents(new PersistentPriorityList("saved", 3)));
    }
}
