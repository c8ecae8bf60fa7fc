package wrapper;

/**
 * The cross-sell items of the main menu. Item i opens the URL of the JAD key
 * MenuItem&lt;i+1&gt;Url and has the command id 1000+i; entries[i] is the index
 * of its first text in Localization (short label, long label, title, subtitle).
 */
public class MenuDefinitions {

    public static final int[] entries = {13};
}
