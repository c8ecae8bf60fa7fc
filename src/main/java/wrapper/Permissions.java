package wrapper;

/**
 * Permission checks (MIDlet.checkPermission: 1 allowed, 0 denied,
 * -1 the user will be asked).
 */
public class Permissions {

    public static final Permissions manager = new Permissions();

    public int checkPermission(String permission) {
        return MidletHolder.midlet.checkPermission(permission);
    }
}
