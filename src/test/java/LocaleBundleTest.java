/*
 * Checks LocaleBundle against the test bundle under /bundle/lang: the language list, UTF-8 values
 * with backslash escapes, skipping of empty entries, and choosing the device language on a reload.
 * The bundle's state is static and shared between tests, so each test selects its language before
 * it reads.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocaleBundleTest {

    @BeforeClass
    public static void load() {
        new LocaleBundle("/bundle/lang");
    }

    @Test
    public void configListsNamedLanguagesWithData() {
        assertEquals(2, LocaleBundle.getCount());
        assertEquals("English", LocaleBundle.getEntries().elementAt(0));
        assertEquals("Deutsch", LocaleBundle.getEntries().elementAt(1));
        LocaleBundle.selectByName("Deutsch");
        assertEquals("Deutsch", LocaleBundle.getText("name"));
    }

    @Test
    public void valuesAreUtf8WithEscapes() {
        LocaleBundle.selectIndex(0);
        assertEquals("a\nb\\c\td e\\q", LocaleBundle.getText("esc"));
        assertEquals("Espa\u00f1ol", LocaleBundle.getText("name"));
        assertEquals("end\\", LocaleBundle.getText("tail"));
    }

    @Test
    public void anEmptyEntryIsSkipped() {
        LocaleBundle.selectIndex(0);
        // An empty value falls back to the missing-text message, and the entry after it still
        // reads correctly, so the parser keeps its place.
        assertEquals("Text is missing!", LocaleBundle.getText("empty"));
        assertEquals("read", LocaleBundle.getText("after"));
    }

    @Test
    public void loadingAgainListsOnceAndSelectsTheDeviceLanguage() {
        // Loading a second time must not list the languages twice, and the de-DE locale then
        // selects Deutsch.
        System.setProperty("microedition.locale", "de-DE");
        new LocaleBundle("/bundle/lang");
        assertEquals(2, LocaleBundle.getCount());
        assertEquals("Deutsch", LocaleBundle.currentName());
    }
}
