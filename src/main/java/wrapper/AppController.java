/*
 * Controls the MIDlet application. It builds the wrapper page from application properties, creates
 * the record store and the menu data on first use, turns an incoming binary license SMS into a
 * stored license and purchase option, and sends stored events as ping HTTP requests. The page,
 * menu data, store and SMS connection are cached in fields. reset clears the page and menu caches
 * so that initPage and getMenuItems build them again after startApp. startApp requires the MIDlet
 * to be an AppStarter and throws IllegalStateException otherwise.
 */
package wrapper;

import com.jamba.engine.ClientVersionException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class AppController extends AppBase implements MessageListener {

    private final String sendToFriendKey = "SendToFriendEnabled";
    /**
     * Static, so it is shared by every controller instance; once set, an unforced sendPing returns
     * at once.
     */
    private static boolean pingSent;

    private DataProvider menuItems;
    private RecordManager store;
    private MessageConnection smsConnection;
    private BinaryMessage lastMessage;
    private int menuCount;

    public AppController(MIDlet midlet, CommandHandler commandHandler) {
        super(midlet, commandHandler);
        setRootHandler(new StateHandler(commandHandler, midlet));
        this.menuCount = MenuDefinitions.entries.length;
    }

    public void initPage() {
        if (page == null) {
            PageHolder holder = new PageHolder();
            page = holder;
            holder.setModel(rootHandler);
            holder.setDisplay(Display.getDisplay(midlet));

            String entryValue = getRequiredProperty(entryKey);
            // The entry property is read as comma-separated text, and the icon is the trimmed text
            // between the first and second comma: "a, icon.png, b" gives "icon.png". With no
            // second comma, substring(0, -1) throws StringIndexOutOfBoundsException.
            String afterName = entryValue.substring(entryValue.indexOf(",") + 1);
            String iconName = afterName.substring(0, afterName.indexOf(",")).trim();

            // An empty icon field falls back to the default icon property; only this fallback gets
            // a leading "/".
            if (iconName == null || iconName.equals("") || iconName.equals(" ")) {
                String defaultIcon = getRequiredProperty(defaultIconKey);
                iconName = "/" + defaultIcon;
            }

            pageLines = new String[]{
                null,
                iconName,
                getRequiredProperty(nameKey),
                getAppProperty(sendToFriendKey),
                "/image.poweredby.png"
            };
            holder.setLines(pageLines);
        }
    }

    public WrapperPage getPage() {
        return page;
    }

    public DataProvider getMenuItems() {
        if (menuItems == null) {
            // Reads the properties MenuItem1Url to MenuItemNUrl, where N is the number of menu
            // definitions; clearing the buffer with setLength(0) lets one buffer build every key.
            String[] urls = new String[MenuDefinitions.entries.length];
            StringBuffer key = new StringBuffer();
            for (int i = 0; i < urls.length; i++) {
                key.append("MenuItem").append(i + 1).append("Url");
                urls[i] = getRequiredProperty(key.toString());
                key.setLength(0);
            }
            menuItems = new DataProvider(urls);
            // Relies on initPage having set page first; otherwise this line throws
            // NullPointerException.
            page.setDataProvider(menuItems);
        }
        return menuItems;
    }

    public void startApp() {
        // If a spinning ActionScreen is still on display, its spinner is stopped before the
        // application restarts.
        Displayable activePage = Display.getDisplay(midlet).getCurrent();
        if (activePage instanceof ActionScreen &&
                ((ActionScreen) activePage).isSpinning()) {
            ((ActionScreen) activePage).stopSpinner();
        }

        if (midlet instanceof AppStarter) {
            try {
                // An SMS connection left open from an earlier run is closed and dropped before
                // reset.
                if (isConnectionOpen()) {
                    try {
                        smsConnection.close();
                    } catch (IOException e) {
                        showError(e);
                    }
                    smsConnection = null;
                }
                reset();
                getStore().setTimestamp(13, System.currentTimeMillis());
                new StartupThread(this).start();
                AppState.setActive(true);
            } catch (Throwable e) {
                try {
                    getStore().setLong(17, 1L);
                } catch (RecordStoreException e1) {
                }
                showError(e);
            }
        } else {
            throw new IllegalStateException("Midlet does not implement XAppStarter");
        }
    }

    public FreeTrialState createRequestFactory() {
        return new FreeTrialState(this);
    }

    public LicenseCodec createLicenseCodec(String txid) {
        return new LicenseCodec(txid);
    }

    public RecordManager getStore() {
        if (store == null) {
            // The detected trial plan is narrowed to a byte before it is handed to the record
            // store.
            byte trialPlanType = (byte) createRequestFactory().detectTrialPlan();
            store = new RecordManager("tb4b-wrapper", trialPlanType, menuCount);
        }
        return store;
    }

    public SmsReceiver createSmsReceiver() {
        int port = getStore().getInt(18);
        // A port of 0 or below in int record 18 cannot be listened on, so creation fails with a
        // message giving the port.
        if (port == 0)
            throw new IllegalStateException("cannot create sms receiver because port in RMS is " + port +
                    ". Possible reason: Wrapper was never in trial mode.");
        else if (port < 0)
            throw new IllegalStateException("cannot create sms receiver because port in RMS is " + port + ".");
        return new SmsReceiver(port);
    }

    public void notifyIncomingMessage(MessageConnection con) {
        try {
            // A text SMS fails this cast; the ClassCastException handler below reports the wrong
            // message type.
            lastMessage = (BinaryMessage) con.receive();
            String smsContent = new String(lastMessage.getPayloadData());
            String txid = getRequiredProperty("TransactionID");
            LicenseCodec codec = new LicenseCodec(txid);
            byte[] licenseBytes = codec.decode(smsContent);
            // The decoded license must be exactly 32 bytes; null or any other length is rejected
            // before parsing.
            if (licenseBytes == null || licenseBytes.length != 32)
                throw new IllegalArgumentException("license sms invalid");
            Receipt receipt = codec.parseLicense(licenseBytes, txid);
            if (receipt == null)
                throw new IllegalArgumentException("license invalid");
            // The license is stored before the purchase option is applied, so a later failure in
            // setPurchaseOption still leaves the license in the store.
            getStore().storeLicense(licenseBytes);

            setPurchaseOption(receipt.kind, receipt.value);
            dispatchCommand(new AppEvent((short) 34));
        } catch (ClassCastException e) {
            showError(new IllegalStateException("receiving wrong sms type: Text SMS (Expected Binary SMS). " +
                    e));
        } catch (Throwable e) {
            showError(e);
        } finally {
            // The connection is closed and the field cleared in every case, so isConnectionOpen
            // reports false after each message, good or bad.
            try {
                con.close();
            } catch (IOException e) {
                showError(e);
            }
            smsConnection = null;
        }
    }

    public HttpRequest createRequest(String url) {
        return new PingRequest(this, url);
    }

    /**
     * Sends ping requests, except when ping request is already sent
     * and <code>force</code> is <code>false</code>.
     */
    public void sendPing(boolean force) throws ClientVersionException, IOException {
        try {
            if (!force && pingSent) return;
            // Only the first event whose response is read gets a version check.
            boolean versionChecked = false;

            // fetching the ping url from the jad
            String pingUrl = getRequiredProperty("FM-Service-Ping-Url");
            String txid = getRequiredProperty("TransactionID");
            HttpRequest request = createRequest(pingUrl);

            final String ttype = "4";
            final String eventID = "eventID";
            final String date = "date";
            final String data = "data";
            final String status = "status";

            Hashtable[] events = getStore().readEvents(menuCount);
            Vector removables = new Vector();

            // Each stored event is sent as its own request with a query such as
            // "?ttype=4&txid=T&event=E&data=D&status=S&date=X"; a missing hashtable value is
            // appended as "null".
            for (int i = 0; i < events.length; i++) {
                StringBuffer args = new StringBuffer();
                args.append("?ttype=").append(ttype);
                args.append("&txid=").append(txid);
                args.append("&event=").append(events[i].get(eventID));
                args.append("&data=").append(events[i].get(data));
                args.append("&status=").append(events[i].get(status));
                args.append("&date=").append(events[i].get(date));

                // command handling and storing last response
                Hashtable response = null;
                PingResponse pingResponse = new PingResponse();
                try {
                    HttpConnection connection = null;
                    try {
                        connection = request.open("", args.toString());
                        // Event codes 73 and 74 are dispatched around reading the response.
                        dispatchCommand(new AppEvent((short) 73));
                        response = pingResponse.readResponse(connection);
                        dispatchCommand(new AppEvent((short) 74));
                        if (!versionChecked) {
                            pingResponse.checkVersion(response);
                            versionChecked = true;
                            // no newer version: an update flag of an earlier answer is void
                            getStore().setBoolean(3, false);
                        }
                    } catch (IllegalArgumentException e) {
                        // ignored
                    } finally {
                        if (connection != null)
                            connection.close();
                    }
                    // Events whose id is "3" stay in the store and are sent again on the next
                    // ping; all others are queued for removal.
                    if (!"3".equals(events[i].get(eventID))) {
                        removables.addElement(events[i].get("rms_id"));
                    }
                } catch (ClientVersionException e) {
                    // When a newer version is reported, the update flag (record 3), whether it is
                    // mandatory (record 4) and the download URL (record 9) are saved and the
                    // exception is rethrown, so pingSent stays unchanged and no events are
                    // cleared.
                    String mandatory = response.get("mandatory") == null
                            ? "" : response.get("mandatory").toString();
                    RecordManager rms = getStore();
                    rms.setBoolean(3, true);
                    rms.setBoolean(4, mandatory.equals("true"));
                    rms.setString(9, pingResponse.getDownloadUrl());
                    throw e;
                } catch (SecurityException e) {
                    // A security or connection failure ends the loop, but pingSent is still set
                    // and the events already sent are cleared.
                    break;
                } catch (ConnectionNotFoundException e) {
                    break; // stop trying to ping anything
                }
            }
            pingSent = true;

            clearEvents(removables);
        } catch (Throwable t) {
            // rethrowUnchecked lets checked exceptions such as IOException leave unwrapped, so
            // callers see the original exception type.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Removes events from RMS.
     *
     * @param  removables Vector of rms ids.
     */
    private void clearEvents(Vector removables) {
        Enumeration ids = removables.elements();
        while (ids.hasMoreElements()) {
            // Ids are stored as strings; ids below 16 name timestamp records and others int
            // records, and each is reset to 0.
            int recordId = Integer.valueOf((String) ids.nextElement()).intValue();
            if (recordId < 16) {
                getStore().setTimestamp(recordId, 0);
            } else {
                getStore().setInt(recordId, 0);
            }
        }
    }

    public String appendTxid(String url) {
        boolean containsTxidPair = false;

        // we want the url without a trailing slash, but with a "txid=" in it.
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        if (url.indexOf("txid=") != -1)
            containsTxidPair = true;

        StringBuffer taggedUrl = new StringBuffer(url);
        if (getRequiredProperty("FM-Append-Txid-To-Urls-Enabled").equals("true") &&
                !containsTxidPair) {
            if (url.indexOf("?") != -1) taggedUrl.append("&txid=");
            else taggedUrl.append("?txid=");
            taggedUrl.append(getRequiredProperty("TransactionID"));
        }
        return taggedUrl.toString();
    }

    public int checkPermission(String permission) {
        return Permissions.manager.checkPermission(permission);
    }

    private void setPurchaseDefaults(RecordManager store) {
        // Writes the fallback option: code 30 in int record 23, and zero in records 21 and 22.
        store.setInt(23, 30);
        store.setInt(21, 0);
        store.setInt(22, 0);
    }

    public void setPurchaseOption(byte type, int value) {
        RecordManager store = getStore();
        // Int record 23 takes the option code (27, 28, 29 or 30), record 21 a play count and
        // record 22 a playtime. Invalid input writes the defaults first and then throws, so the
        // store never keeps a half-written option.
        switch (type) {
            case 1:
                if (value < 0 || value > Integer.MAX_VALUE) {
                    setPurchaseDefaults(store);
                    throw new IllegalArgumentException("Playtime invalid: " + value +
                            " (max is " + Integer.MAX_VALUE + ").");
                }
                store.setInt(23, 27);
                store.setInt(21, 0);
                store.setInt(22, value);

                // Setting a timed or counted option resets timestamp 12 and int record 20 to zero.
                store.setTimestamp(12, 0);
                store.setInt(20, 0);
                break;
            // Types 3 and 0 store the same values.
            case 3:
                store.setInt(23, 29);
                store.setInt(21, 0);
                store.setInt(22, 0);
                break;
            case 0:
                store.setInt(23, 29);
                store.setInt(21, 0);
                store.setInt(22, 0);
                break;
            case 2:
                // A play count must fit in 0 to 32767; for example, 40000 resets the option to the
                // defaults and throws.
                if (value < 0 || value > 32767) {
                    setPurchaseDefaults(store);
                    throw new IllegalArgumentException("Playcount invalid: " + value +
                            " (max is " + 32767 + ").");
                }
                store.setInt(23, 28);
                store.setInt(21, value);
                store.setInt(22, 0);

                store.setTimestamp(12, 0);
                store.setInt(20, 0);
                break;
            default:
                setPurchaseDefaults(store);
                throw new IllegalArgumentException("PURCHASE_OPTION_TYPE invalid: " + type);
        }
    }

    /**
     * Puts the state machine back to idle and drops the cached page, page lines and menu data, so
     * initPage and getMenuItems rebuild them on next use.
     */
    protected void reset() {
        Localization.clearCache();
        ((StateMachine) rootHandler).onIdle();
        AppState.current = null;
        menuItems = null;
        pageLines = null;
        page = null;
    }

	public String getAppProperty(String key) {
		String result = super.getAppProperty(key);
		
		// unfold continuation lines ("\r\n ")
		if (result != null) {
			StringBuffer unfolded = new StringBuffer();
			int start = 0;

			// Each "\r\n " removes the line break and one leading space: "abc\r\n def" appends
			// "abc", moves start past the three characters, and finally appends "def", giving
			// "abcdef".
			for (int lineBreak; (lineBreak = result.indexOf("\r\n ", start)) != -1; start = lineBreak + 3) {
				unfolded.append(result.substring(start, lineBreak));
			}

			unfolded.append(result.substring(start, result.length()));
			result = unfolded.toString();
		}
		return result;		
	}

	public String getRequiredProperty(String key) {
		String value = getAppProperty(key);
	    if (value == null)
	        throw new IllegalStateException("missing application property: " + key);
	    return value;
    }
	
    public java.util.TimerTask createTimerTask(long delay,
            Event cmd) {
        return new DelayedTask(this, delay, cmd);
    }

    public boolean isConnectionOpen() {
        return smsConnection != null;
    }

    public void setConnection(MessageConnection connection) {
        smsConnection = connection;
    }

    public void showError(Throwable t) {
        super.showError(t);
    }

    public void scheduleFirstPing() throws RecordStoreException {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms is one day.
        final long ONE_DAY = 24 * 60 * 60 * 1000;
        // Long record 20 is set to one more than the plays limit, and timestamp 12 is reset.
        getStore().setLong(20, createRequestFactory().getPlaysLimit() + 1L);
        getStore().setTimestamp(12, 0);
        // The task first runs after 60 seconds and then every 60 seconds after that.
        new java.util.Timer().schedule(DisplayManager.createTask(ONE_DAY,
                getStore(), (short) 12), 60000L, 60000L);
    }

    public void scheduleRepeatPing() throws RecordStoreException {
        // Stored minutes are turned into milliseconds; for example, 30 minutes gives 1,800,000 ms.
        long delay = createRequestFactory().getStoredMinutes() * 60000;
        new java.util.Timer().schedule(DisplayManager.createTask(delay,
                getStore(), (short) 12), 60000L, 60000L);
    }

    public boolean needsActivation() {
        boolean activation = false;
        // Activation is only needed when no unlock URL is configured and at least one purchase
        // option has a type other than 1 or 3.
        String activationUrl = getAppProperty("FM-Unlock-Url");
        if (activationUrl == null) {
            ListEntry[] choices = PurchaseOptionsLoader.load(this);
            for (int button = 0; button < choices.length; button++) {
                short type = choices[button].getOptionType();
                if (type != 1 && type != 3) {
                    activation = true;
                    break;
                }
            }
        }
        return activation;
    }

    // rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of erasure, the cast to T is not checked at run time, so any throwable, checked
        // or not, leaves this method as it is.
        throw (T) thrown;
    }
}
