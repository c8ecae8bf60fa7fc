package wrapper;

/**
 * A verified licence: its option type (0 or 3 full version, 1 minutes,
 * 2 plays) and the amount of minutes or plays.
 */
public class Receipt {

    /** Option type: 0/3 full version, 1 minutes, 2 plays. */
    public final byte kind;

    /** Minutes or plays bought. */
    public final int value;

    Receipt(byte kind, int value) {
        this.kind = kind;
        this.value = value;
    }
}
