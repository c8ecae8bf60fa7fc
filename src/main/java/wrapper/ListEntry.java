package wrapper;

/**
 * A purchase option: SMS keyword, short number, price, licence type
 * (0/3 full version, 1 minutes, 2 plays), amount, purchase flow
 * (0 wait for the licence SMS, 1 unlock at once, 2 quit and wait,
 * 3 several SMS), name and description.
 */
public class ListEntry {

    private final String keyword;
    private final String number;
    private final String price;
    private final byte licenceType;
    private final int amount;
    private final short flow;
    private final String name;
    private final String description;

    ListEntry(String keyword, String number, String price, byte licenceType, int amount,
            short flow, String name, String description) {
        this.keyword = keyword;
        this.number = number;
        this.price = price;
        this.licenceType = licenceType;
        this.amount = amount;
        this.flow = flow;
        this.name = name;
        this.description = description;
    }

    /** @return 0 the name, 1 the price, 2 the description (may be null) */
    public String getField(int index) {
        switch (index) {
            case 0:
                return name;
            case 1:
                return price;
            case 2:
                return description;
            default:
                return null;
        }
    }

    /** @return the icon path, null for none */
    public String getIcon() {
        return null;
    }

    /** @return the purchase flow 0..3 */
    public short getFlowState() {
        return flow;
    }

    /** @return the purchase flow 0..3 (same as getFlowState) */
    public short getOptionType() {
        return flow;
    }

    /** @return the SMS keyword */
    public String getText() {
        return keyword;
    }

    /** @return the short number the SMS goes to */
    public String getNumber() {
        return number;
    }

    /** @return the licence type 0..3 */
    public byte getCode() {
        return licenceType;
    }

    /** @return minutes or plays bought */
    public int getAmount() {
        return amount;
    }

    public String getPriceText() {
        return price;
    }

    /**
     * @return the price in cents: "2.99 EUR" and "2,99" give 299, "3 EUR" 300
     * @throws IllegalArgumentException if the text holds no price
     */
    public static int parsePrice(String text) {
        int units = 0;
        int cents = 0;
        int centDigits = -1;
        boolean digits = false;
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
                if (centDigits < 0) {
                    units = units * 10 + (c - '0');
                } else if (centDigits < 2) {
                    cents = cents * 10 + (c - '0');
                    centDigits++;
                }
            } else if ((c == '.' || c == ',') && digits && centDigits < 0) {
                centDigits = 0;
            } else if (digits) {
                break;
            }
        }
        if (!digits) {
            throw new IllegalArgumentException("no price in '" + text + "'");
        }
        if (centDigits == 1) {
            cents *= 10;
        }
        return units * 100 + cents;
    }
}
