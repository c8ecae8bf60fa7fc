package wrapper;

import java.util.Vector;

/**
 * The entries of the main (licence) menu: play (12), buy (31), help (35)
 * and the cross-sell items (1000+i) with their URLs.
 */
public class DataProvider {

    private final String[] urls;

    public DataProvider(String[] menuUrls) {
        this.urls = menuUrls;
    }

    /** @return the URL of the menu item, null if there is none */
    public String getUrl(int item) {
        if (item < 0 || item >= urls.length) {
            return null;
        }
        return urls[item];
    }

    /**
     * @param showPlay with the "play" entry
     * @param showBuy with the "buy" entry
     * @param playAndBuyOnly only play and buy (no help, no cross-sell items)
     * @param showCrossSell with the cross-sell items
     */
    public ResultEntry[] getResults(boolean showPlay, boolean showBuy,
            boolean playAndBuyOnly, boolean showCrossSell) {
        Vector entries = new Vector();
        if (showPlay) {
            entries.addElement(new ResultEntry((short) 12, 1));
        }
        if (showBuy) {
            entries.addElement(new ResultEntry((short) 31, 5));
        }
        if (!playAndBuyOnly) {
            entries.addElement(new ResultEntry((short) 35, 9));
            if (showCrossSell) {
                for (int i = 0; i < urls.length && i < MenuDefinitions.entries.length; i++) {
                    if (urls[i] != null) {
                        entries.addElement(new ResultEntry((short) (1000 + i),
                                MenuDefinitions.entries[i]));
                    }
                }
            }
        }
        ResultEntry[] result = new ResultEntry[entries.size()];
        entries.copyInto(result);
        return result;
    }
}
