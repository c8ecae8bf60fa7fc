package wrapper;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;

public class PurchaseStateMachine extends StateMachine {

	private AppController controller;
	private StateMachine childState;

	public PurchaseStateMachine(AppController host) {
		super(START);
		controller = host;
	}

	/**
	 * Frees the resources of this state-machine and of its active sub-state.
	 */
	public void onIdle() {
		if (childState != null) {
			childState.onIdle();
			childState = null;
		}
		controller = null;
	}

	// states

	// initial state
	private static final short START = 0;

	// ready state
	private static final short READY = 1;

	// user enters the activation code
	private static final short ACTIVATION = 2;

	// Code verification
	private static final short VERIFY = 3;
	
	// checkout
	private static final short CHECKOUT = 4;
	
	// shows the splash before the trial menu
	private static final short UNLOCK = 5;

	// shows menu to show a trial-version
	private static final short MENU_TRIAL = 6;

	// waits for the push confirmation
	private static final short CONFIRM_PUSH = 8;

	// events

	// interactions to START
	private static final short EVENT_START = -1;
	private static final short EVENT_READY = 9;
	private static final short EVENT_RESTART = 11;

	// interactions to READY
	private static final short EVENT_ACTIVATE = 7;
	private static final short EVENT_VERIFICATION = 35;

	// interactions in ACTIVATION
	private static final short EVENT_INSERT_PRODUCTCODE = 14;
	private static final short EVENT_VERIFY = 18;

	// interactions for CONFIRM_PUSH
	private static final short EVENT_PUSH_RECEIVED = 39;

	// interactions for UNLOCK
	private static final short EVENT_APP_LOCKED = 49;
	private static final short EVENT_SHOW_SPLASH = 75;
	private static final short EVENT_APP_UNLOCKED = 53;
	private static final short EVENT_SHOW_TRIAL_MENU = 54;

	// interactions for MENU

	private static final short REMOTE_UNLOCK = 43;

	// interaction for Service
	private static final short BACK_FROM_SERVICE = 72;

	protected short transition(short state, Event event) {
		short eventResult = -2;

		short childEvent = -2;
		if (event.getId() > -1) {
			if (childState != null) {
				childEvent = childState.handle(event);
			}
		}

		if (childEvent == -2) {
			switch(state) {
			case START:
				eventResult = handleStart(event);
				break;
			case READY:
				eventResult = handleReady(event);
				break;
			case ACTIVATION:
				eventResult = handleActivation(event);
				break;
			case VERIFY:
				eventResult = handleVerify(event);
				break;
			case CHECKOUT:
				eventResult = handleCheckout(event);
				break;
			case UNLOCK:
				eventResult = handleUnlock(event);
				break;
			case MENU_TRIAL:
				eventResult = handleOptions(event);
				break;
			case CONFIRM_PUSH:
				eventResult = handleConfirm(event);
				break;
			}
		} else {
			eventResult = childEvent;
		}

		return eventResult;
	}

	/**
	 * in START state the localization is restored or selected.
	 * 
	 * @param event
	 * @return
	 */
	private short handleStart(Event event) {
		short result = -2;
		switch (event.getId()) {
		case EVENT_START:
			try {
				boolean loadedLocal = restoreLocalization();
				if (!loadedLocal) {
					loadedLocal = selectLocalization();
				}
				controller.initPage();
				if (loadedLocal) {
					controller.postEvent(new AppEvent(EVENT_READY));
				} else {
					controller.postEvent(new AppEvent(EVENT_RESTART));
				}
			} catch (RecordStoreException e) {
				controller.showError(e);
			}
			result = -1;
			break;
		case EVENT_VERIFY:
		case EVENT_READY:
			controller.getMenuItems();
			try {
				int pushState = controller.getStore().readCount(18);
				boolean connectionEstablishedBefore = pushState > 0;
				if (controller.needsActivation() && !connectionEstablishedBefore) {
					setState(CONFIRM_PUSH);
				} else {
					setState(UNLOCK);
				}
			} catch (RecordStoreException e) {
				controller.showError(e);
			}
			result = -1;
			break;
		case EVENT_RESTART:

			try {
				controller.getPage().sendCommand((short) 0);
			} catch (IOException e) {
				controller.showError(e);
			}
			result = -1;
			break;
		default:
			// events from 10000 on select a localization
			if (event.getId() >= 10000) {

				int item = event.getId() - 10000;
				Localization.setLocale(item);

				try {
					storeLocalization(item);
				} catch (RecordStoreException e) {
					controller.showError(e);
				}
				controller.postEvent(new AppEvent(EVENT_READY));
				result = -1;
			}

		}

		return result;
	}

	/**
	 * handles the events of the READY state.
	 * 
	 * @param event
	 * @return
	 */
	private short handleReady(Event event) {
		short result = -2;
		switch (event.getId()) {
		case -2:
			childState = null;
			result = -1;
			break;
		case -1:
			result = -1;
			controller.postEvent(new AppEvent(EVENT_APP_LOCKED));
			break;
		case EVENT_ACTIVATE:
			setState(ACTIVATION);
			result = -1;
			break;
		case REMOTE_UNLOCK:
			setState(CHECKOUT);
			result = -1;
			break;
		case EVENT_VERIFICATION:
			setState(VERIFY);
			result = -1;
			break;
		case EVENT_APP_LOCKED:
			try {
				if (controller.getStore().hasFlag(3)) {
					Scheduler.getInstance().cancelAll();
					controller.postEvent(new AppEvent((short) 1));
				} else {
					boolean hasReceivedConfirmation = (controller.getStore().readCount(18) > 0);
					if (hasReceivedConfirmation) {
						try {
							if (!controller.isConnectionOpen() && controller.createRequestFactory().resolvePlan() == 30) {
									try {
										// start a new listener for incoming SMS
										MessageConnection dc = controller.createSmsReceiver().open(controller);
											controller.setConnection(dc);
											if (FeatureFlags.isEnabled()) {
												controller.notifyIncomingMessage(dc);
											}
									} catch (Exception e) {
										controller.showError(e);
									}
	
							}
						} catch (IOException e) {
							controller.showError(e);
						}
	
					}
					childState = new TrialCommandHandler(controller);
					childState.start();
				}
			} catch (RecordStoreException e) {
				controller.showError(e);
			}
			result = -1;
			break;
		}

		return result;
	}

	/**
	 * handling of specified events in ACTIVATION state
	 * 
	 * @param event
	 *            the incoming event
	 * @return -1 if the event was handled, -2 otherwise
	 */
	private short handleActivation(Event event) {
		short result = -2;

		switch (event.getId()) {
		case -2:
			childState = null;
			result = -1;
			break;
		case -1:
			childState = new ActivationState(controller);
			childState.start();
			result = -1;
			break;
		case EVENT_INSERT_PRODUCTCODE:
		case EVENT_VERIFY:
			setState(READY);
			result = -1;
			break;
		}

		return result;
	}

	private short handleConfirm(Event event) {
		short result = -2;

		if ((result != -1)) {
			result = -1;
			switch (event.getId()) {
			case -2:
				childState = null;
				break;
			case -1:
				childState = new SmsPushController(controller);
				childState.start();
				result = -1;
				break;
			case EVENT_PUSH_RECEIVED:
				setState(UNLOCK);
				result = -1;
				break;
			default:
				result = -2;
				break;
			}
		}
		return result;
	}

	/**
	 * shows the verification page
	 * 
	 * @param event
	 * @return
	 */
	private short handleVerify(Event event) {
		short result = -2;
		switch (event.getId()) {
		case -1:
			try {
				controller.getPage().sendCommand((short) 5);
			} catch (IOException e) {
				controller.showError(e);
			}
			result = -1;
			break;
		case EVENT_VERIFY:
			setState(READY);
			result = -1;
			break;
		}
		return result;
	}

	private short handleCheckout(Event event) {
		short result = -2;
		switch (event.getId()) {
		case -1:
			controller.startGame();
			result = -1;
			break;
		}
		return result;
	}
	
	/**
	 * shows the splash or switches to the trial menu or back to READY
	 * 
	 * @param event
	 * @return
	 */
	private short handleUnlock(Event event) {
		short result = -2;
		switch (event.getId()) {
		case -1: // Activity started
			new SplashThread(this).start();
			result = -1;
			break;
		case EVENT_SHOW_TRIAL_MENU:
			setState(READY);
			result = -1;
			break;
		case EVENT_SHOW_SPLASH:
			try {
				short flow = controller.createRequestFactory().resolvePlan(); 
				if (flow == 25 || flow == 26 ) {
					final String sponsorEnabled = controller.getAppProperty("FM-Sponsor-Enabled");
					if ( sponsorEnabled == null || sponsorEnabled.compareTo("true") == 0) {
						controller.getPage().sendCommand((short) 25);
					} else {
						controller.postEvent(new AppEvent(EVENT_SHOW_TRIAL_MENU));	
					}
				} else {
					controller.postEvent(new AppEvent(EVENT_SHOW_TRIAL_MENU));
				}
			} catch (Exception e) {
				controller.showError(e);
			}
			result = -1;
			break;
		case EVENT_APP_UNLOCKED:
			setState(MENU_TRIAL);
			result = -1;
			break;
		}
		return result;
	}

	/**
	 * event-handling for handling the choices coming from the menu
	 * 
	 * @param event
	 *            the event incoming from menu
	 * @return -1 if the event was handled, -2 otherwise
	 */
	private short handleOptions(Event event) {
		short result = -2;
		switch (event.getId()) {
		case -1: // Activity started. do menu setup
			try {
				controller.getPage().sendCommand((short) 26);
			} catch (IOException e) {
				controller.showError(e);
			}
			result = -1;
			break;
		case EVENT_SHOW_TRIAL_MENU:
			setState(READY);
			result = -1;
			break;
		case BACK_FROM_SERVICE:
			childState = null;
			result = -1;
			break;
		default:
			// cross-sell selection, ids from 2000 to 2999
			int id = event.getId();
			final int CROSSSELL_ID = 2000;
			if ((id >= CROSSSELL_ID) && (id <= (CROSSSELL_ID + 999))) {
				int crossSellIndex = id - CROSSSELL_ID;
				int localeIndex = Localization.getLocaleIndex();
				String url = ConfigTable.sponsors[crossSellIndex][localeIndex][2];
				// start a state to finish the shopping process at the provider
				childState = new CrossSellState(controller, url);
				childState.start();
				result = -1;
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------------------------------------------//
	// Private helpers
	// -------------------------------------------------------------------------------------------------------------//

	/**
	 * Select Localization from System
	 * 
	 * @return true if system locale is in list of available locales.
	 */
	private boolean selectLocalization() {
		String systemLocale = controller.getSystemProperty("microedition.locale");
		
		int localeIndex = 0;

		if (systemLocale == null) {
			return false;
		}

		if (systemLocale.length() == 2) {
			systemLocale = systemLocale + "_" + systemLocale;
		}

		if (!(LocaleSource.locales.length == 1)) {
			// Zunächst nach deckungsgleichem suchen ...
			int gefundeneLocale = -1;
			for (int i = 0; i < LocaleSource.locales.length; i++) {
				boolean sprache = LocaleSource.locales[i].regionMatches(true, 0, systemLocale, 0, 2);
				boolean land = LocaleSource.locales[i].regionMatches(true, 3, systemLocale, 3, 2);

				if (sprache && land) {
					// Deckungsgleichheit
					gefundeneLocale = i;
					break;
				} else if (sprache) {
					// wenigstens Sprache gleich
					gefundeneLocale = i;
				}
			}

			// Wenn keine Übereinstimmung gefunden wurde
			if (!(gefundeneLocale == -1)) {
				localeIndex = gefundeneLocale;
			} else {
				return false;
			}
		}
		Localization.setLocale(localeIndex);
		try {
			storeLocalization(localeIndex);
		} catch (RecordStoreException e) {
		}
		return true;
	}

	/**
	 * try restoring localization from recordstore
	 * 
	 * @return true if a stored localization was found
	 * @exception RecordStoreException
	 *                when the record store cannot be read
	 */
	private boolean restoreLocalization() throws RecordStoreException {
		boolean localeFound = false;
		String storedlocale = controller.getStore().readString(6);
		int index = -1;
		if (storedlocale != null && !storedlocale.equals("")) {
			for (int i = 0; i < LocaleSource.locales.length; i++) {
				if ((LocaleSource.locales[i]).equals(storedlocale)) {
					localeFound = true;
					index = i;
					Localization.setLocale(index);
					break;
				}
			}
		}
		return localeFound;
	}

	/**
	 * store selected language string in record-store
	 * 
	 * @param index
	 *            of locales-vector indicating the selected language
	 */
	private void storeLocalization(int index) throws RecordStoreException {
		if (index < 0 || index > (LocaleSource.locales.length - 1)) {
			throw new IllegalArgumentException("index of localization invalid");
		}
		String locale = LocaleSource.locales[index];
		controller.getStore().writeString(6, locale);
	}

	static AppController getContext(PurchaseStateMachine psm) {
		return psm.controller;
	}

	
}
