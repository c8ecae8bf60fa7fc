import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

// In-game steps for the game tests: private GameScreen state is only read, never written.
final class Play {

    static Object field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int get(String name) {
        Object v = field(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    // the pixels of the soft-key line at the bottom of the game's back buffer
    static int[] softKeyLine() {
        try {
            Field f = GameCanvas.class.getDeclaredField("buffer");
            f.setAccessible(true);
            javax.microedition.lcdui.Image buffer = (javax.microedition.lcdui.Image) f.get(GameMidlet.canvas);
            int width = buffer.getWidth(), height = GraphicsUtil.fontHeight(null) + 2;
            int[] pixels = new int[width * height];
            buffer.getRGB(pixels, 0, width, 0, buffer.getHeight() - height, width, height);
            return pixels;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the draw list's rule: each live enemy and each tower stands exactly once in activeSlots[0 .. activeCount)
    static void checkDrawList(int tick) {
        int[] slots = (int[]) field("activeSlots"), step = (int[]) field("enemyPathStep"), towerX = (int[]) field("towerX");
        int[] seen = new int[slots.length];
        for (int j = 0; j < get("activeCount"); j++) if (slots[j] >= 0) seen[slots[j]]++;
        for (int k = 0; k < 40; k++) org.junit.Assert.assertEquals("enemy " + k + ", tick " + tick, step[k] >= 0 ? 1 : 0, seen[get("enemyIdBase") + k]);
        for (int t = 0; t < towerX.length; t++) org.junit.Assert.assertEquals("tower " + t + ", tick " + tick, towerX[t] >= 0 ? 1 : 0, seen[get("towerIdBase") + t]);
    }

    static int dialog() {
        return get("currentState");
    }

    // the text of the open dialog, its lines joined with spaces
    static String text() {
        StringBuffer b = new StringBuffer();
        java.util.Vector lines = ((TextWrapper) field("textBox")).lines;
        for (int i = 0; i < lines.size(); i++) b.append(' ').append(((TextLine) lines.elementAt(i)).text);
        return norm(b.toString());
    }

    static String norm(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    static void untilMode(int mode) {
        for (int i = 0; i < 300 && GameMidlet.mode != mode; i++) GameRunner.frames(1);
    }

    // ticks until the dialog opens (or -1: until none is open), at most max ticks
    static void untilDialog(int state, int max) {
        for (int i = 0; i < max && dialog() != state; i++) GameRunner.frames(1);
    }

    // from the main menu: new game with civilization civ (0..3), up to the first dialog
    static void newGame(int civ) {
        GameRunner.choose(51);
        for (int i = 0; i < civ; i++) GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.FIRE);
        untilMode(4);
    }

    // closes dialogs with the left soft key until the map is back; returns the states seen
    static String closeDialogs() {
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 20 && dialog() >= 0; i++) {
            seen.append(dialog()).append(' ');
            GameRunner.press(GameRunner.LEFT_SOFT);
            GameRunner.frames(2);
        }
        return seen.toString().trim();
    }

    // moves the map cursor with the arrows: up/down step the row, left/right the column
    static void moveTo(int col, int row) {
        for (int i = 0; i < 40 && (get("curCol") != col || get("curRow") != row); i++) {
            int c = get("curCol"), r = get("curRow");
            GameRunner.press(c < col ? GameRunner.RIGHT : c > col ? GameRunner.LEFT : r < row ? GameRunner.DOWN : GameRunner.UP);
        }
    }

    // in an open option panel: selects the entry in column col and presses fire
    static void panelEntry(int col) {
        select(col);
        GameRunner.press(GameRunner.FIRE);
    }

    // in an open option panel: moves the selection to the entry in column col
    static void select(int col) {
        for (int i = 0; i < 10 && get("curCol") != col; i++) GameRunner.press(GameRunner.DOWN);
    }

    // fire on the map cell col, row, then entry in the panel that opens, closing the hints
    static void onCell(int col, int row, int entry) {
        moveTo(col, row);
        GameRunner.press(GameRunner.FIRE);
        closeDialogs();
        if (entry < 0) return;
        panelEntry(entry);
        closeDialogs();
    }

    // a key pressed and released with no frame after it: its effect is seen before any tick
    static void key(int key) {
        GameRunner.hold();
        GameMidlet.canvas.keyPressed(key);
        GameMidlet.canvas.keyReleased(key);
    }

    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) GameRunner.press(digits.charAt(i));
    }

    // a save record as writeSave writes it: towers are {kind, level, col, row}; techs lists researched techs
    static byte[] save(int era, int level, int[][] towers, int hints, int[] techs, int gate, int score, int gold,
            int techPoints, int points) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(era);
        out.writeInt(level);
        out.writeInt(towers.length);
        for (int i = 0; i < towers.length; i++) for (int j = 0; j < 4; j++) out.writeInt(towers[i][j]);
        out.writeInt(hints);
        int[] steps = new int[25];
        for (int i = 0; i < techs.length; i++) steps[techs[i]] = 2;
        for (int i = 0; i < 25; i++) out.writeInt(steps[i]);
        out.writeInt(gate);
        out.writeInt(score);
        out.writeInt(gold);
        out.writeInt(techPoints);
        out.writeInt(points);
        out.writeInt(-1);
        out.writeInt(-1);
        return bytes.toByteArray();
    }

    // stores the save record and settings naming civ's saved game, then continues it from the main menu
    static void continueSaved(int civ, byte[] save, boolean hints) throws Exception {
        BlobStore.write("SvG", save);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(civ);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(hints);
        GameScreen.readSettings(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        GameRunner.choose(92);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.choose(90);
        untilMode(4);
    }
}
