package wrapper;

/**
 * The locales of the wrapper's texts ("xx_YY"), index-aligned with
 * Localization.languageNames; each has a text file
 * /wrapper/texts_xx_YY.txt.
 */
public class LocaleSource {

    public static final String[] locales = {"en_GB", "de_DE"};
}
