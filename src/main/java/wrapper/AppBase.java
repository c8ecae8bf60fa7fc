package wrapper;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the application controller: the MIDlet, the page, the root
 * handler and the one event delivery path (postEvent = dispatchCommand =
 * dispatch).
 */
public abstract class AppBase {

    /** JAD key "name, icon, class" of the MIDlet. */
    protected final String entryKey = "MIDlet-1";

    /** JAD key of the icon, used when MIDlet-1 names none. */
    protected final String defaultIconKey = "MIDlet-Icon";

    /** JAD key of the application name. */
    protected final String nameKey = "MIDlet-Name";

    protected MIDlet midlet;

    /** The page (UI state controller). */
    protected WrapperPage page;

    /** Page resources: [0] error text, [1] icon, [2] title, [3] send-to-friend, [4] powered-by image. */
    protected String[] pageLines;

    /** The root handler (a StateHandler) UI and threads deliver commands to. */
    protected Object rootHandler;

    /** The top state machine. */
    final CommandHandler handler;

    /** The SMS sender. */
    private SmsSender sender;

    public AppBase(MIDlet midlet, CommandHandler handler) {
        this.midlet = midlet;
        this.handler = handler;
        AppState.current = (AppController) this;
    }

    /** Sets the root handler. */
    public void setRootHandler(StateMachine root) {
        rootHandler = root;
    }

    public String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    public String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    public boolean platformRequest(String url) throws ConnectionNotFoundException {
        return midlet.platformRequest(url);
    }

    /** Delivers an event to the state machines (serialized, synchronous). */
    public void postEvent(Event event) {
        ((CommandHandler) rootHandler).handle(event);
    }

    /** Same as postEvent. */
    public void dispatchCommand(Event event) {
        postEvent(event);
    }

    /** Same as postEvent. */
    public void dispatch(Event event) {
        postEvent(event);
    }

    /** Shows the error page (19) with the error's text. */
    public void showError(Throwable t) {
        if (pageLines != null) {
            pageLines[0] = t.getMessage() != null ? t.getMessage() : t.toString();
        }
        postEvent(new AppException(t));
    }

    /** Ends the application. */
    public void exit() {
        AppState.setActive(false);
        midlet.notifyDestroyed();
    }

    /** Ends the application (after the "licence comes by SMS" page). */
    public void quit() {
        exit();
    }

    /** Hands control to the game after a passed licence or trial check. */
    public void startGame() {
        AppState.setActive(false);
        ((AppStarter) midlet).startGame();
    }

    /** @return the sender of purchase SMS */
    public SmsSender getSender() {
        if (sender == null) {
            sender = new SmsSender();
        }
        return sender;
    }

    /** @return the sender of the send-to-friend SMS (same object as getSender) */
    public SmsSender getFriendSmsSender() {
        return getSender();
    }
}
