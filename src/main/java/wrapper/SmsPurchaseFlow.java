/*
 * Runs an SMS purchase as a state machine. It loads the purchase options and shows them as a list,
 * or picks one whose SMS sending had already started. It then sends the purchase SMS and, when
 * event 32 arrives, branches on flowStep: wait for a reply SMS, show a final view, store the
 * purchase at once, or run a loop of several SMS. In the loop the SMS count is the option price
 * divided by a per-SMS price. Progress for each option is kept in record 8, so an interrupted loop
 * can resume. The selection array, the counters and two timer tasks are shared across handlers,
 * and onIdle cancels the timers.
 */
package wrapper;

import java.io.IOException;
import java.util.Date;
import java.util.TimerTask;

import javax.microedition.rms.RecordStoreException;

public class SmsPurchaseFlow extends StateMachine {

	// -------------------------------------------------------------------------------------------------------------//
	// states
	// -------------------------------------------------------------------------------------------------------------//
	private static final short LOAD_OPTIONS = 0;
	private static final short SELECT_OPTION = 1;
	private static final short CHECK_IF_SMS_SUPPORTED = 2;
	private static final short WAITING_FOR_SMS_RECEIVE = 3;
	private static final short SHOW_FINAL_VIEW = 4;
	private static final short HANDLE_SMS_STATE = 5;
	/**
	 * PRESEND_CHECK is handled by handleSendLoop, which sends the SMS for the current count and
	 * branches on flowStep when event 32 arrives.
	 */
	private static final short PRESEND_CHECK = 6;

	// -------------------------------------------------------------------------------------------------------------//
	// members
	// -------------------------------------------------------------------------------------------------------------//
	/** current flow-step for finishing this purchase-flow correctly */
	private short flowStep = -1;

	/** active Purchase Options */
	private ListEntry[] purchaseOptions;
	/**
	 * Two-slot array handed to the page as command data 6. Slot 0 is the option list, and slot 1
	 * is an Integer holding the selected index, starting at -1.
	 */
	private Object[] selection;
	private int activeOptionCount; // activeOptionCount=purchaseOptions.length
	// but some last array entries might be null, hence we need this extra var.
	private AppController controller;


	/**
	 * totalSmsCount is how many SMS the loop flow needs and sentSmsCount is how many are done.
	 * Both stay -1 until prepareSmsLoop sets them.
	 */
	private byte totalSmsCount = -1;
	private byte sentSmsCount = -1;

	/**
	 * Time of the last loop send in milliseconds, used by event 60 to keep sends at least 5 s
	 * apart.
	 */
	private long lastSendTime;
	/**
	 * resendTimeout raises event 57 after 15 s in the loop flow. sendTimeout raises event 42 after
	 * 30 s while waiting for a reply SMS.
	 */
	private TimerTask resendTimeout;
	private TimerTask sendTimeout;
	/**
	 * Checked before progress views 8 and 28 are shown; it can also be set from outside through
	 * setProgressShown.
	 */
	private boolean progressShown;

	// -------------------------------------------------------------------------------------------------------------//
	// transition
	// -------------------------------------------------------------------------------------------------------------//
	/**
	 * initialize flow with controller.
	 * 
	 * @param aController
	 *            the controller giving access to the model
	 */
	public SmsPurchaseFlow(AppController aController) {
		super(LOAD_OPTIONS);
		controller = aController;
	}

	/**
	 * Hands the event to the handler of the current state. An unknown state yields -2, the same
	 * value a handler returns for an event it does not handle.
	 */
	protected short transition(short state, Event event) {
		short newState;

		switch (state) {
		case LOAD_OPTIONS:
			newState = handleLoadOptions(event);
			break;
		case SELECT_OPTION:
			newState = handleSelectOption(event);
			break;
		case CHECK_IF_SMS_SUPPORTED:
			newState = handleSmsSupportCheck(event);
			break;
		case WAITING_FOR_SMS_RECEIVE:
			newState = handleWaitForSms(event);
			break;
		case SHOW_FINAL_VIEW:
			newState = handleFinish(event);
			break;
		case HANDLE_SMS_STATE:
			newState = handleSmsSequence(event);
			break;
		case PRESEND_CHECK:
			newState = handleSendLoop(event);
			break;
		default:
			newState = -2;
			break;
		}
		return newState;
	}

	/**
	 * displays purchase options
	 * 
	 * @param event
	 * @return
	 */
	private short handleLoadOptions(Event event) {
		// Starts as handled (-1); only the default branch reports -2.
		short state = -1;
		switch (event.getId()) {
		case -1:
			// load and show purchase options
			ListEntry[] options = PurchaseOptionsLoader.load(controller);
			// Trailing nulls are dropped from the count: options [A, B, null, null] give
			// activeOptionCount 2, while a null between two entries is kept.
			activeOptionCount = options.length;

			// Recalculate options count.
			for (int i = activeOptionCount - 1; i >= 0 && options[i] == null; i--) {
				activeOptionCount--;
			}

			this.purchaseOptions = new ListEntry[activeOptionCount];
			// Only the counted prefix is copied, so purchaseOptions.length equals
			// activeOptionCount.
			System.arraycopy(options, 0, this.purchaseOptions, 0, activeOptionCount );

			selection = new Object[2];
			selection[0] = purchaseOptions;
			// getSelectedIndex throws while this -1 is stored.
			selection[1] = new Integer(-1);

			controller.getPage().setCommandData(selection, (short) 6);

			// Preselect the first option that already has sent sms.
			int autoSelectOption = -1;
			// Uses the counts in record 8. If option 0 has count 0 and option 1 has count 2,
			// option 1 is selected and event 65 resumes its loop instead of showing the list.
			try {
				for (int i=0; i < activeOptionCount; i++) {
					byte[] readSentCounts = readSentCounts();
					if (readSentCounts[i] > 0) {
						autoSelectOption = i;
						break;
					}
				}
			} catch (RecordStoreException e1) {
				controller.showError(e1);
			}
			// With no partly sent option, the option list (command 6) is shown.
			if (autoSelectOption < 0) {
				try {
					controller.getPage().sendCommand((short) 6);
				} catch (IOException e) {
					controller.showError(e);
				}
			} else {
				setSelectedIndex(autoSelectOption);
				controller.postEvent(new AppEvent((short) 65));
			}
			break;
			
		case 18:
			setState(SELECT_OPTION);
			break;

		// Event 65 resumes the loop flow: flowStep is forced to 3 and prepareSmsLoop reloads the
		// counts from record 8.
		case 65:
			try {
				flowStep = 3;
				prepareSmsLoop();
				if (sentSmsCount >= totalSmsCount) {
					// jump to final state
					// if purchase was finished successfully
					setState(HANDLE_SMS_STATE);
				} else {
					// trigger next activation step
					setState(PRESEND_CHECK);
				}
			} catch (RecordStoreException e) {
				controller.showError(e);
			}
			break;
		default:
			state = -2;
			break;
		}

		return state;

	}

	/**
	 * shows the selected purchase option
	 * 
	 * @param event
	 * @return
	 */
	private short handleSelectOption(Event event) {
		// Shows the pre-send view and takes flowStep from the chosen option; flowStep later
		// decides how event 32 is handled.
		short state = -1;
		switch (event.getId()) {
		case -1:
			try {
				// show the pre-send view
				controller.getPage().sendCommand((short) 7);
				// getSelectedIndex requires a stored index in 0..activeOptionCount-1.
				int idx = getSelectedIndex();
				ListEntry po = purchaseOptions[idx];
				flowStep = po.getFlowState();
			} catch (IOException e) {
				controller.showError(e);
			}
			break;
		case 14:
			setState(LOAD_OPTIONS);
			break;
		case 18:
			try {
				// Only the loop flow (flowStep 3) needs the SMS counts loaded before sending.
				if (flowStep == 3) {
					prepareSmsLoop();
				}
				setState(PRESEND_CHECK);
			} catch (RecordStoreException e) {
				controller.showError(e);
			}
			break;
		default:
			state = -2;
			break;
		}

		return state;

	}

	/**
	 * sends the sms of the current step and continues according to the flow-step.
	 * 
	 * @param event
	 * @return
	 */
	private short handleSendLoop(Event event) {
		short state = -1;
		switch (event.getId()) {
		case -1:
			// Flow step 1 sends a purchase count of "0" instead of the stored count. sentSmsCount
			// is appended to the text only when above 0, and outside the loop flow it is still -1,
			// so nothing is appended.
			boolean forcePlainLicence = flowStep == 1;
			sendSms(sentSmsCount, false, forcePlainLicence);
			break;
		case 18:
			break;
		// Event 32 branches on flowStep: 0 marks the purchase pending and waits for a reply SMS, 1
		// stores the purchase at once, 2 marks it pending and shows the final view, and 3 counts
		// the SMS and continues the loop.
		case 32:
			switch (flowStep) {
			case 0:
				try {
					setPendingFlag();
				} catch (RecordStoreException e) {
					controller.showError(e);
				}
				setState(WAITING_FOR_SMS_RECEIVE);
				break;
			case 1:
				completeSmsStep();
				break;
			case 2:
				try {
					setPendingFlag();
				} catch (RecordStoreException e) {
					controller.showError(e);
				}
				setState(SHOW_FINAL_VIEW);
				break;
			case 3:
				// Counted before entering HANDLE_SMS_STATE, whose -1 step compares it with
				// totalSmsCount.
				sentSmsCount++;
				setState(HANDLE_SMS_STATE);
				break;
			default:
				controller.showError(new IllegalStateException("order flow not defined: " + flowStep));
				break;
			}
			break;
		// Event 33 leads to the view showing whether SMS permission is granted.
		case 33:
			setState(CHECK_IF_SMS_SUPPORTED);
			break;
		default:
			state = -2;
			break;
		}
		return state;
	}

	private short handleSmsSupportCheck(Event event) {
		short newState = -1;
		switch (event.getId()) {
		case -1:
			try {
				// Any non-zero result of checkPermission is passed to the page as true.
				Boolean smsSupported = new Boolean(
						controller.checkPermission("javax.microedition.io.Connector.sms") != 0);
				// pass this result to the observers which updates the UI
				controller.getPage().setCommandData(smsSupported, (short) 14);
				controller.getPage().sendCommand((short) 14);
			} catch (IOException e) {
				controller.showError(e);
			}
			break;
		case 18:
			setState(PRESEND_CHECK);
			break;
		case 14:
			// back to the options
			setState(LOAD_OPTIONS);
			break;

		default:
			newState = -2;
			break;
		}
		return newState;
	}
	
	private short handleWaitForSms(Event event) {
		short newState = -1;
		try {

			switch (event.getId()) {
			case -1:
				if (!progressShown) {
					controller.getPage().sendCommand((short) 8);
					progressShown = false;
				}
				// A receiving connection is opened only if none is open. A failure is shown, but
				// the timeout below is still set.
				if (!controller.isConnectionOpen()) {
					try {
						controller.setConnection(controller.createSmsReceiver().open(controller));
					} catch (Exception e) {
						controller.showError(e);
					}
				}
				// adding timer to show retry if sms doesn't arrive
				// after some time
				sendTimeout = controller.createTimerTask(30000L, new AppEvent((short) 42));
				break;
			case 18:
				// back to menu to chose another option
				setState(LOAD_OPTIONS);
				break;
			// On timeout, command 15 is shown and the state stays WAITING_FOR_SMS_RECEIVE.
			case 42:
				// SmsConnection took too long for receiving
				// an answer for activation-code.
				controller.getPage().sendCommand((short) 15);
				break;
			case -3:
				controller.getPage().sendCommand((short) 19);
				break;
			case -2:
				if (sendTimeout != null) {
					sendTimeout.cancel();
					sendTimeout = null;
				}
				break;
			default:
				newState = -2;
				break;
			}

		} catch (IOException e) {

			// .. show the user something
			controller.showError(e);
		}
		return newState;

	}

	/**
	 * shows the final view.
	 * 
	 * @return
	 */
	private short handleFinish(Event event) {
		short newState = -1;

		switch (event.getId()) {
		case -1:
			try {
				controller.getPage().sendCommand((short) 16);
			} catch (IOException e) {
				controller.showError(e);
			}
			break;
		// Event 18 in the final view quits the application.
		case 18:
			controller.quit();
			break;
		default:
			newState = -2;
			break;
		}
		return newState;
	}

	/**
	 * sends the next sms of the loop flow and waits for its delivery before continuing.
	 * 
	 * @param event
	 *            the event that caused this call
	 * @return -1 if the event was handled, -2 otherwise.
	 */
	private short handleSmsSequence(Event event) {
		short state = -1;
		try {

			switch (event.getId()) {
			case -1:
				// Reached after event 32 raised the count. With total 3 and sent 3 the stored
				// count for this option is reset to 0 and the purchase is stored; otherwise the
				// count is persisted and a 15 s timer raises event 57.
				if (sentSmsCount >= totalSmsCount) {
					// reset sms count
					this.setSentSmsCount((byte) 0);
					// save purchase
					completeSmsStep();
				} else {
					// Persisting the count lets a later start resume this option through the
					// preselection in handleLoadOptions.
					this.setSentSmsCount(sentSmsCount);
					if (!progressShown) {
						controller.getPage().sendCommand((short) 28);
						this.progressShown = false;
					}
					this.resendTimeout = controller.createTimerTask(15000L, new AppEvent((short) 57));
					lastSendTime = new Date().getTime();
				}

				break;
			case 18:
				setState(PRESEND_CHECK);
				break;
			// Event 57 picks the view before the next send: command 30 before the last SMS,
			// otherwise commands 31, 32 and 33 in turn.
			case 57:
				resendTimeout = null;

				if (sentSmsCount >= totalSmsCount) {
					// bad contract. Hard cancellation with exception.
					throw new IllegalStateException(
							"received event to send next sms but all sms have been already sent.");
				}

				if (sentSmsCount == totalSmsCount - 1) {
					controller.getPage().sendCommand((short) 30);
					break;
				}

				// cycle through the feedback views
				short[] feedbackIndexes = { 31, 32, 33 };
				// With sentSmsCount 1, 2, 3 and 4 the views are 31, 32, 33 and 31.
				short feedbackIndex = feedbackIndexes[(sentSmsCount - 1) % feedbackIndexes.length];
				controller.getPage().sendCommand(feedbackIndex);
				break;
			// Acts only while the 15 s timer is pending: it cancels that timer and raises event 57
			// itself, no earlier than 5 s after the last send.
			case 60:
				// unregister send-Confirmation
				if (resendTimeout != null) 
				{
					resendTimeout.cancel();
					resendTimeout = null;
	
					// wait at least 5 sec after the last sms was sent
					long optional_delay = 1000 * 5;
					// With the last send at t=1000 ms and now t=3500 ms, the delay is
					// 1000+5000-3500 = 2500 ms; at t=7000 it is negative and 57 is posted at once.
					long delay = lastSendTime + optional_delay - new Date().getTime();
					if (delay <= 0) {
						controller.postEvent(new AppEvent((short) 57));
					} else {
						controller.createTimerTask(delay, new AppEvent((short) 57));
					}
				}
				
				break;
			default:
				state = -2;
				break;
			}
		} catch (Exception e) {
			// Any exception, including the IllegalStateException for event 57 after all SMS are
			// sent, is shown as an error, and the event still counts as handled.
			controller.showError(e);
		}
		return state;

	}

	/**
	 * Builds the SMS text for the selected option and starts a SmsSendTask with it. Every failure,
	 * including the argument checks below, goes to showError.
	 */
	private void sendSms(int currentNumber, boolean withoutPurchaseNote, boolean forcePlainLicence) {
		try { 

		// get selected purchase-option
		int purchaseOptionIndex = getSelectedIndex();
		ListEntry po = purchaseOptions[purchaseOptionIndex];
		String sms_code = po.getText();
		// In the loop flow the sequence number is appended without a space: text X and number 2
		// give X2.
		if (currentNumber > 0) {
			sms_code += currentNumber + "";
		}
		String sms_nummer = po.getNumber();

		if (sms_nummer == null) {
			throw new IllegalStateException("Destination number missing!");
		}
		controller.getSender().setDestination(sms_nummer);

		// code to send
		String codeToSend;
		// Without a purchase note only the bare code is sent. Otherwise five space-separated
		// fields are sent: the code, the transaction id, the purchase count, the encoded licence
		// and a checksum that is always "0".
		if (withoutPurchaseNote) {
			codeToSend = sms_code;
		} else {
			// read transaction id from file
			String transactionId = controller
					.getRequiredProperty("TransactionID");

			// read count of purchases of this application
			String purchaseCountStr = forcePlainLicence ? "0" : controller.getStore().readCount(
					18)
					+ "";

			// read price out of the descriptor
			byte price = po.getCode();
			int creditPoints = po.getAmount();
			LicenseCodec encoder = controller.createLicenseCodec(transactionId);
			String licence = encoder.encode(price, creditPoints);
			String checksum = "0";

			// compose sms-code and check constraints
			codeToSend = sms_code + " " + transactionId + " " + purchaseCountStr + " " + licence + " " + checksum;
		}

		if (codeToSend == null) {
			throw new IllegalStateException("Cannot send empty SMS messages");
		}
		// A single SMS carries at most 160 characters, so longer texts are rejected.
		if (codeToSend.length() > 160) {
			throw new IllegalArgumentException("message text longer than 160 characters");
		}

		// A result of -1 only shows the permission status (command 22); the send below is still
		// started.
		if (controller.checkPermission("javax.microedition.io.Connector.sms") == -1) {

			// if permission is not given show error-alert and status
			controller.getPage().setCommandData(new Short((short) 1), (short) 22);
			try {
				controller.getPage().sendCommand((short) 22);
			} catch (IOException e) {
				controller.showError(e);
			}
		}
		// send import
		new SmsSendTask(this, sms_nummer, codeToSend);

		} catch (Throwable t) {
			this.controller.showError(t);
		}
	}

	/**
	 * write into local store that activation is complete.
	 */
	private void completeSmsStep() {
		// Encodes and saves the purchase for the selected option, passes price and credit points
		// to the controller, shows the progress view and raises event 34 after 5 s.
		ListEntry purchaseOption = purchaseOptions[getSelectedIndex()];

		String tid = controller.getRequiredProperty("TransactionID");

		try {
			LicenseCodec encoder = controller.createLicenseCodec(tid);
			byte price = purchaseOption.getCode();
			int creditPoints = purchaseOption.getAmount();

			// compose purchase encoded into data-blob
			byte[] newPurchase = encoder.encodePurchase(price, creditPoints, tid);

			// write purchase to store
			controller.getStore().saveBytes(newPurchase);

			controller.setPurchaseOption(price, creditPoints);

			if (!progressShown) {
				try {
					controller.getPage().sendCommand((short) 8);
					progressShown = false;
				} catch (IOException e) {
					controller.showError(e);
				}
			}
			controller.createTimerTask(5000L, new AppEvent((short) 34));

		} catch (Throwable t) {
			controller.showError(t);
		}
	}

	// -------------------------------------------------------------------------------------------------------------//
	// Private helpers
	// -------------------------------------------------------------------------------------------------------------//

	private byte[] readSentCounts() throws RecordStoreException {
		// Record 8 holds one char per option, and each char code is that option's sent count. A
		// missing string, or one whose length differs from activeOptionCount, yields all zeros: 3
		// options and a 2-char record give {0,0,0}.
		if (activeOptionCount <= 0) {
			throw new IllegalStateException("activePurchaseOptionsCount=" + activeOptionCount);
		}

		String str = controller.getStore().readString(8);
		byte[] result = new byte[activeOptionCount];

		if (str == null) {
			return result;
		}

		if (str.length() != activeOptionCount) {
			return result;
		}

		for (int i = 0; i < activeOptionCount; i++) {
			result[i] = (byte) str.charAt(i);
		}

		return result;
	}

	/**
	 * Rewrites record 8 with value at the selected position. Other positions keep their stored
	 * chars only when the stored length matches, otherwise they become 0. Stored {1,0,2}, index 1
	 * and value 3 give {1,3,2}.
	 */
	private void setSentSmsCount(byte value) throws RecordStoreException {
		if (value < 0) {
			throw new IllegalArgumentException("setNumberOfSentSms(" + value + ")");
		}
		if (activeOptionCount <= 0) {
			throw new IllegalStateException("activePurchaseOptionsCount=" + activeOptionCount);
		}

		int purchaseOptionIndex = getSelectedIndex();
		String str = "";
		String read = controller.getStore().readString(8);
		for (int i = 0; i < activeOptionCount; i++) {
			char c = 0;
			if (i == purchaseOptionIndex) {
				c = (char) value;
			} else if (read != null && activeOptionCount == read.length()) {
				c = read.charAt(i);
			}

			str += c;
		}
		controller.getStore().writeString(8, str);
	}

	/**
	 * Reads selection[1] and requires 0 <= index < activeOptionCount, so it throws while the
	 * initial -1 is stored.
	 */
	private int getSelectedIndex() {
		if (activeOptionCount <= 0) {
			throw new IllegalStateException("active-purchase-options count = " + activeOptionCount);
		}

		int purchaseOptionIndex = ((Integer) selection[1]).intValue();
		if ((purchaseOptionIndex < 0) || (purchaseOptionIndex >= activeOptionCount)) {
			throw new IllegalStateException("illegal selected-purchase-option index: " + purchaseOptionIndex);
		}

		return purchaseOptionIndex;
	}

	private void setSelectedIndex(int index) {
		if (index < 0) {
			throw new IllegalArgumentException("setSelectedPurchaseOptionIndex(" + index + ")");
		}
		if (index >= activeOptionCount) {
			throw new IllegalArgumentException("setSelectedPurchaseOptionIndex(" + index + "): "
					+ "Argument is >= active purchase options count");
		}

		selection[1] = new Integer(index);
	}

	private void setPendingFlag() throws RecordStoreException {
		RecordManager store = controller.getStore();
		// Record 25 is set to 1 by flow steps 0 and 2 before leaving PRESEND_CHECK.
		store.writeLong(25, 1L);
	}

	/**
	 * Derives the loop SMS count from the option price and the FM-Loop-Flow-SMS-Price property,
	 * both in cents. Price 300 and SMS price 99 give 3 SMS; the remainder of the integer division
	 * is ignored.
	 */
	private void prepareSmsLoop() throws RecordStoreException {
		int purchaseOptionIndex = getSelectedIndex();
		ListEntry selectedPurchaseOption = purchaseOptions[purchaseOptionIndex];
		String priceString = selectedPurchaseOption.getPriceText();
		int selectedPurchaseOptionPrice = ListEntry.parsePrice(priceString);

		int smsPrice;
		try {
			String smsPriceString = controller.getRequiredProperty("FM-Loop-Flow-SMS-Price");
			smsPrice = Integer.parseInt(smsPriceString);
		} catch (NumberFormatException e) {
			// A property value that is not a number is reported as an IllegalStateException.
			throw new IllegalStateException("property 'FM-Loop-Flow-SMS-Price'"
					+ " has wrong number format. Must be price in cent (digits only).");
		}
		if (smsPrice > selectedPurchaseOptionPrice) {
			throw new IllegalStateException("loop flow cannot be done because "
					+ "sms price is greater than unlock price.");
		}

		// The byte cast wraps, so a quotient of 200 becomes -56, which the negative check below
		// rejects.
		totalSmsCount = (byte) (selectedPurchaseOptionPrice / smsPrice);
		// Picks up progress already stored for this option, so an interrupted loop continues where
		// it stopped.
		sentSmsCount = readSentCounts()[getSelectedIndex()];

		if (totalSmsCount < 0) {
			throw new IllegalStateException("number of sms that need to be " + "sent is not valid: " + totalSmsCount);
		}
		// Throws when every SMS is already counted as sent, for example total 3 and stored count
		// 3.
		if (sentSmsCount >= totalSmsCount) {
			throw new IllegalStateException("received event to confirm sending next sms but "
					+ "all sms have been already sent.");
		}
	}

	
	/**
	 * Cancels both pending timers so that events 42 and 57 no longer fire, then drops the option
	 * list, selection and controller.
	 */
	public void onIdle() {

		if (sendTimeout != null) {
			sendTimeout.cancel();
			sendTimeout = null;
		}

		if (resendTimeout != null) {
			resendTimeout.cancel();
			resendTimeout = null;
		}

		purchaseOptions = null;
		selection = null;

		controller = null;
	}

	/**
	 * Static accessors give other classes of the package access to the flow's state;
	 * setProgressShown is the only one that writes.
	 */
	static short getFlowStep(SmsPurchaseFlow flow) {
		return flow.flowStep;
	}

	static byte getSentSmsCount(SmsPurchaseFlow flow) {
		return flow.sentSmsCount;
	}

	static byte getTotalSmsCount(SmsPurchaseFlow flow) {
		return flow.totalSmsCount;
	}

	static AppController getContext(SmsPurchaseFlow flow) {
		return flow.controller;
	}

	static boolean setProgressShown(SmsPurchaseFlow flow, boolean shown) {
		flow.progressShown = shown;
		return shown;
	}
}
