package wrapper;

/**
 * Sponsor configuration: per sponsor item and locale {short label, long label,
 * URL}; captions of the sponsor splash and of the sponsor menu per locale.
 */
public class ConfigTable {

    /** [sponsor][locale] = {short label, long label, URL}. */
    public static final String[][][] sponsors = {
        {
            {"Offers", "Sponsor offers", "http://www.example.com/sponsor"},
            {"Angebote", "Angebote des Sponsors", "http://www.example.com/sponsor"}
        }
    };

    /** Same table, read for the labels. */
    public static final String[][][] sponsorLabels = sponsors;

    public static final String[] splashCaptions = {
        "Brought to you by our sponsor", "Präsentiert von unserem Sponsor"
    };

    public static final String[] titleCaptions = {
        "Our sponsor", "Unser Sponsor"
    };
}
