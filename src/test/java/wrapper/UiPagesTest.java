/*
 * Tests the wrapper's page (PageHolder) and its screens on a small test MIDlet under MicroEmulator
 * headless, with no wrapper logic behind it. The page's model only appends each command code to
 * codes and returns -1, so each test shows a page state through sendCommand, presses raw keys (-5,
 * -6, -7) or game-action codes on the screen, and compares the codes recorded. Other tests check
 * screen layout, popup menus, scrolling, pointer taps, image scaling and text wrapping. display,
 * page and codes are static and shared by all tests, and data set on the page (command data,
 * codes) stays for later tests.
 */
package wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each page family through the page (UiStateController as the logic sees it)
 * on MicroEmulator headless, and the toolkit rules the pages rest on.
 */
public class UiPagesTest {

    static Display display;
    static WrapperPage page;
    /**
     * lines[0] is the alert text and "Tower Defence" is the title the pages show; index 3 is null.
     */
    static String[] lines = { "Something went wrong", " /icon.png", "Tower Defence", null,
        "/image.poweredby.png" };
    /**
     * Filled by the model from the page's thread or the test's; press clears it before each key.
     */
    static final Vector codes = new Vector();

    @BeforeClass
    public static void setUp() throws Exception {
        UiTestMidlet midlet = UiTestMidlet.boot();
        assertNotNull("MicroEmulator did not start the MIDlet", midlet);
        display = Display.getDisplay(midlet);
        page = new PageHolder();
        // Records the code and returns -1 for every command, so no page state follows from a
        // command.
        page.setModel(new CommandHandler() {
            public short handle(Event command) {
                codes.addElement(new Integer(command.getCode()));
                return -1;
            }
        });
        page.setDisplay(display);
        page.setLines(lines);
        // resultsPage builds a DataProvider with the same URL to compute the expected command ids.
        page.setDataProvider(new DataProvider(new String[] { "http://example.com" }));
    }

    /** Shows a page state and waits until the display has it. */
    static Displayable show(int state, Class kind) throws Exception {
        // Remembered so a screen of the same kind already on display is not taken as the new one.
        // If the page reuses that Displayable, the loop runs the full 5 s and the check then
        // passes on kind alone.
        Displayable before = display.getCurrent();
        page.sendCommand((short) state);
        long end = System.currentTimeMillis() + 5000;
        while ((display.getCurrent() == before || !kind.isInstance(display.getCurrent()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Extra wait, past the point where getCurrent changes, before the screen is read.
        Thread.sleep(50);
        Displayable shown = display.getCurrent();
        assertTrue("page " + state + " shows " + shown, kind.isInstance(shown));
        return shown;
    }

    /** @return the command codes a key sends */
    static String press(ScreenCanvas screen, int keyCode) {
        codes.removeAllElements();
        // Called directly on the test thread, so the model has recorded the codes by the time it
        // returns, e.g. "[10000]", or "[]" when none.
        screen.keyPressed(keyCode);
        return codes.toString();
    }

    static int key(ScreenCanvas screen, int gameAction) {
        return screen.getKeyCode(gameAction);
    }

    static String left(BaseMenuScreen screen) {
        return ((CommandBar) screen.menu).leftLabel.getText();
    }

    static String right(BaseMenuScreen screen) {
        return ((CommandBar) screen.menu).rightLabel.getText();
    }

    /** @return the text of the screen's title label */
    static String title(ScreenCanvas screen) {
        // Child 0 of a TextPage or ActionScreen is skipped, so their title comes from a later
        // TitleLabel; null when none is found.
        for (int i = 0; i < screen.getItemCount(); i++) {
            if (screen.getChild(i) instanceof TitleLabel
                    && !(screen instanceof TextPage && i == 0)
                    && !(screen instanceof ActionScreen && i == 0)) {
                return ((TitleLabel) screen.getChild(i)).getText();
            }
        }
        return null;
    }

    @Test
    public void languagePage() throws Exception {
        BaseScreen screen = (BaseScreen) show(0, BaseScreen.class);
        assertEquals("Tower Defence", title(screen));
        assertEquals(" OK", left(screen));
        assertEquals("Exit ", right(screen));
        // Fire sends 10000 before any move; DOWN sends nothing, and after it -6 sends 10001 while
        // -7 sends 13.
        assertEquals("[10000]", press(screen, -5));
        assertEquals("[]", press(screen, key(screen, Canvas.DOWN)));
        assertEquals("[10001]", press(screen, -6));
        assertEquals("[13]", press(screen, -7));
    }

    @Test
    public void resultsPage() throws Exception {
        // The codes are set before state 1 is shown; the expected ids come from getResults(true,
        // false, false, true), first entry on -5, second on -6 after DOWN.
        page.showCodes(new int[] { 26, 3 }, (short) 1);
        LocalizedForm screen = (LocalizedForm) show(1, LocalizedForm.class);
        ResultEntry[] results = new DataProvider(new String[] { "http://example.com" })
            .getResults(true, false, false, true);
        assertEquals("[" + results[0].getCommandId() + "]", press(screen, -5));
        press(screen, key(screen, Canvas.DOWN));
        assertEquals("[" + results[1].getCommandId() + "]", press(screen, -6));
        assertEquals("[13]", press(screen, -7));
    }

    @Test
    public void textPages() throws Exception {
        // Parallel arrays: state 9 must send 67 on both -6 and -5, state 24 sends 47, and so on.
        int[] states = { 5, 9, 15, 16, 21, 24, 27, 30 };
        int[] primary = { 18, 67, 18, 18, 18, 47, 47, 18 };
        for (int i = 0; i < states.length; i++) {
            TextPage screen = (TextPage) show(states[i], TextPage.class);
            assertEquals("Tower Defence", title(screen));
            assertEquals("page " + states[i], "[" + primary[i] + "]", press(screen, -6));
            assertEquals("[" + primary[i] + "]", press(screen, -5));
        }
        // With command data FALSE the page 14 notice has no left label, so -6 sends nothing and -7
        // sends 14.
        page.setCommandData(Boolean.FALSE, (short) 14);
        TextPage notice = (TextPage) show(14, TextPage.class);
        assertNull(left(notice));
        assertEquals("[]", press(notice, -6));
        assertEquals("[14]", press(notice, -7));
    }

    @Test
    public void entryPages() throws Exception {
        ListEntry[] entries = {
            new ListEntry("KEY", "12345", "1 EUR", (byte) 0, 1, (short) 0, "Option one", "First"),
            new ListEntry("KEY", "12345", "2 EUR", (byte) 0, 2, (short) 0, "Option two", null) };
        // The entries and an Integer -1 go in as the command data of state 6; after DOWN, -5 sends
        // 18 and leaves entry 1 selected.
        page.setCommandData(new Object[] { entries, new Integer(-1) }, (short) 6);
        EntryListScreen list = (EntryListScreen) show(6, EntryListScreen.class);
        press(list, key(list, Canvas.DOWN));
        assertEquals("[18]", press(list, -5));
        assertEquals(1, list.entryMenu.getSelectedIndex());
        assertEquals("[14]", press(list, -7));
        TextPage detail = (TextPage) show(7, TextPage.class);
        assertEquals("[18]", press(detail, -6));
    }

    @Test
    public void spinnerAndWarningPages() throws Exception {
        ActionScreen spinner = (ActionScreen) show(8, ActionScreen.class);
        assertTrue(spinner.isSpinning());
        // Showing page 28 stops the spinner of page 8; the sleep lets that take effect before the
        // check.
        OwnedScreen warning = (OwnedScreen) show(28, OwnedScreen.class);
        Thread.sleep(200);
        assertFalse(spinner.isSpinning());
        codes.removeAllElements();
        show(5, TextPage.class);
        Thread.sleep(200);
        // Replacing page 28 with page 5 must send 60 and leave the warning no longer shown.
        assertTrue("hiding page 28 sends 60: " + codes, codes.contains(new Integer(60)));
        assertFalse(warning.isShown());
    }

    @Test
    public void errorAlert() throws Exception {
        Alert alert = (Alert) show(19, Alert.class);
        assertEquals(lines[0], alert.getString());
    }

    @Test
    public void sponsorPages() throws Exception {
        PictureList splash = (PictureList) show(25, PictureList.class);
        TitleLabel caption = (TitleLabel) ((ScrollableItem) splash.getChild(0)).getChildItem(1);
        // Child item 1 of the splash's first child is the caption; visibleCount must equal its
        // line count, so no line is cut.
        assertEquals("every caption line shows", caption.lines.length, caption.visibleCount);
        assertEquals("[54]", press(splash, -6));
        assertEquals("[53]", press(splash, -7));
        MenuScreen menu = (MenuScreen) show(26, MenuScreen.class);
        assertEquals("[54]", press(menu, -5));
        press(menu, key(menu, Canvas.DOWN));
        assertEquals("[2000]", press(menu, -6));
        assertEquals("[13]", press(menu, -7));
    }

    @Test
    public void listWrapsAround() throws Exception {
        BaseScreen screen = (BaseScreen) show(0, BaseScreen.class);
        // UP from the first entry moves to the last, and DOWN from the last back to 0.
        int last = screen.entryMenu.getItemCount() - 1;
        press(screen, key(screen, Canvas.UP));
        assertEquals(last, screen.entryMenu.getSelectedIndex());
        press(screen, key(screen, Canvas.DOWN));
        assertEquals(0, screen.entryMenu.getSelectedIndex());
    }

    @Test
    public void popupOpensAndCloses() throws Exception {
        TextPage screen = (TextPage) show(5, TextPage.class);
        screen.setLeftCommands(" Menu", new String[] { "One", "Two", "Three" },
            new short[] { 71, 72, 73 });
        screen.setRightCommands("More ", new String[] { "Four", "Five" }, new short[] { 74, 75 });
        // Layout is rebuilt after the commands change; until the popup opens the last child slot
        // is null.
        screen.initLayout();
        assertNull(screen.getChild(screen.getItemCount() - 1));
        // A soft key with a command list opens the popup instead of sending a code; the popup then
        // fills the last child slot.
        assertEquals("[]", press(screen, -6));
        assertTrue(screen.popupOpen);
        assertSame(screen.popup, screen.getChild(screen.getItemCount() - 1));
        press(screen, key(screen, Canvas.DOWN));
        // DOWN picks the second item, so fire sends 72 and closes the popup; two more -6 presses
        // open and close it again.
        assertEquals("[72]", press(screen, -5));
        assertFalse(screen.popupOpen);
        press(screen, -6);
        press(screen, -6);
        assertFalse(screen.popupOpen);
    }

    @Test
    public void thinScrollBarPaintsAndAHeightHintScalesOnce() throws Exception {
        BaseScreen screen = (BaseScreen) show(0, BaseScreen.class);
        ScrollIndicator bar = new ScrollIndicator(screen);
        // A bar 2 px wide and 40 tall over a scroll length of 50 must paint without error.
        bar.layout(0, 0, 2, 40);
        bar.setScrollLength(50);
        bar.paintItem(javax.microedition.lcdui.Image.createImage(10, 40).getGraphics());
        ImageBox box = new ImageBox(screen);
        box.setImage(javax.microedition.lcdui.Image.createImage(3, 3));
        box.setHeightHint(7);
        // A height hint of 7 scales the 3×3 image up, to a height above 3 and at most 7.
        assertTrue(box.getImage().getHeight() > 3 && box.getImage().getHeight() <= 7);
    }

    @Test
    public void pointerTaps() throws Exception {
        TextPage screen = (TextPage) show(24, TextPage.class);
        int y = screen.getHeight() - 2;
        codes.removeAllElements();
        // A tap 2 px from the bottom-left corner sends page 24's primary code 47; the same tap at
        // the right edge sends 13.
        screen.pointerPressed(2, y);
        screen.pointerReleased(2, y);
        assertEquals("[47]", codes.toString());
        codes.removeAllElements();
        screen.pointerPressed(screen.getWidth() - 2, y);
        screen.pointerReleased(screen.getWidth() - 2, y);
        assertEquals("[13]", codes.toString());
    }

    @Test
    public void childListIsPaintedInOrder() throws Exception {
        BaseScreen screen = (BaseScreen) show(0, BaseScreen.class);
        // footer, logo, list; icon, title, subtitle, detail; bar, popup
        assertEquals(9, screen.getItemCount());
        assertSame(screen.footerItem, screen.getChild(0));
        assertSame(screen.entryMenu, screen.getChild(2));
        assertSame(screen.getMenu(), screen.getChild(7));
        Bounds bar = screen.getMenu().getBounds();
        // The bar ends at the screen's bottom, and the list ends at or above the bar's top.
        assertEquals(screen.getHeight(), bar.y + bar.height);
        Bounds list = screen.entryMenu.getBounds();
        assertTrue(list.y + list.height <= bar.y);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image
            .createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
    }

    @Test
    public void textWraps() {
        javax.microedition.lcdui.Font font = FontProvider.getDefaultFont();
        // Width is that of "one two three", so every wrapped line must fit it; the \n forces "end"
        // onto its own last line.
        String[] wrapped = TextWrapper.wrap("one two three four five six seven\nend", font,
            font.stringWidth("one two three"));
        assertTrue(wrapped.length >= 3);
        for (int i = 0; i < wrapped.length; i++) {
            assertTrue(wrapped[i], font.stringWidth(wrapped[i]) <= font.stringWidth("one two three"));
        }
        assertEquals("end", wrapped[wrapped.length - 1]);
        // null text gives no lines, and a width of 0 still gives one line for "a b".
        assertEquals(0, TextWrapper.wrap(null, font, 10).length);
        assertEquals(1, TextWrapper.wrap("a b", font, 0).length);
    }
}
