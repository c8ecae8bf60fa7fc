/*
 * Checks how TextWrapper splits text into numbered rows and how it scrolls. Wrap widths are
 * measured with the emulator's system font, so the breaks fall at known points.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextWrapperTest {

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
    }

    // layout flags 0 use the system font, plain, medium
    private static int width(String s) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Sums the width of each character, so a box exactly width("a aa") wide fits "a aa" but
        // not "a aaa".
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += font.charWidth(s.charAt(i));
        return w;
    }

    private static String rows(TextWrapper box) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < box.lines.size(); i++) {
            TextLine line = (TextLine) box.lines.elementAt(i);
            sb.append(line.row).append(':').append(line.text).append('|');
        }
        return sb.toString();
    }

    @Test
    public void wrapsAtWordsAtNewlinesAndAtEachSetText() {
        TextWrapper box = new TextWrapper();
        // A second setText adds a paragraph instead of replacing the text: "a aaa" breaks at the
        // space, the newline starts b, and c follows as row 3, which makes four lines.
        box.setText("a aaa\nb");
        box.setText("c");
        box.layout(0, 0, width("a aa"), 100, 0);
        assertEquals("0:a|1:aaa|2:b|3:c|", rows(box));
        assertEquals(4, box.lineCount);
    }

    @Test
    public void wrapsAnywhereWithFlag0x2000() {
        TextWrapper box = new TextWrapper();
        box.setText("a aaa");
        // With flag 0x2000 a line may break at any character, so "a aa" fills the first row and
        // the last "a" moves to the next.
        box.layout(0, 0, width("a aa"), 100, 0x2000);
        assertEquals("0:a aa|1:a|", rows(box));
    }

    @Test
    public void scrollsByPagesWithinTheText() {
        TextWrapper box = new TextWrapper();
        box.setText("1\n2\n3\n4\n5");
        // A height of two font lines gives two visible lines.
        box.layout(0, 0, 100, 2 * GraphicsUtil.fontHeight(null), 0);
        assertEquals(2, box.visibleLines);
        // scrollDown moves a page of two lines and then stops at 3, the last offset that still
        // shows two of the five lines; scroll(-1) steps back one line, and scrollUp goes back a
        // page, held at 0.
        box.scrollDown();
        assertEquals(2, box.scrollOffset);
        box.scrollDown();
        assertEquals(3, box.scrollOffset);
        box.scroll(-1);
        assertEquals(2, box.scrollOffset);
        box.scrollUp();
        assertEquals(0, box.scrollOffset);
        box.scroll(2);
        box.scroll(0);
        assertEquals(0, box.scrollOffset);
    }
}
