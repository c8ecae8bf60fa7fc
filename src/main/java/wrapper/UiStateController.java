/*
 * Builds and shows each screen of the user interface for the numeric state id given to setState,
 * and sends the screens' commands back to a handler. setDisplay must be called before setState.
 * setModel supplies the pageLines passed to every page, and setContentSource and useCommandHandler
 * supply the menu data and the receiver of commands. setStateData stores per-state input
 * beforehand: list entries, license data, flags and text buffers that the matching create method
 * then reads. Commands from screens and text fields arrive through commandAction, which first
 * copies any field text back into the caller's buffers. Soft-key and menu labels are picked short
 * or long by comparing their pixel width with the screen width.
 */
package wrapper;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public class UiStateController implements CommandListener, ItemCommandListener, UiCallback, ScreenController {

	/**
	 * The state last shown; saveInputs uses it to decide which text field to copy back.
	 */
	private short state;

	private Display display;

	/**
	 * Caller-owned buffer that fills the phone-number field and receives its text in saveInputs.
	 */
	private StringBuffer secondaryBuffer;

	/**
	 * Caller-owned buffer that fills the text entry field and receives its text; its length at
	 * setStateData time becomes the field's maximum size.
	 */
	private StringBuffer primaryBuffer;

	private TextField primaryField;

	private TextField secondaryField;

	/**
	 * Element 0 holds the ListEntry array and element 1 holds the selected index as an Integer.
	 */
	private Object[] selectionData;

	private ListEntry[] entries;

	/**
	 * Read by createListScreen: elements 1 to 6 hold image paths, per-locale captions, three int
	 * arrays and per-locale subcaptions.
	 */
	private Object[] pictureListData;

	/**
	 * Given to every page; element 0 is the error alert text, and element 3 equal to "1" changes
	 * the main menu query.
	 */
	private String[] pageLines;

	/**
	 * Title, heading and status for the message dialog, set by setStateData for state 22.
	 */
	private String[] dialogTexts;

	private CommandHandler navigator;

	private DataProvider contentSource;



	/** so dass nicht für jedes Stringzeichnen die Font geladen werden muss */
	private Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);

	/**
	 * Maximum length for the text entry field, taken from the primary buffer's length.
	 */
	private int maxFieldSize;

	private boolean refusedSmsSupported = false;

	private boolean setupFailedSmsSupported = false;

	private boolean sendFailedSmsSupported = false;
	
	/**
	 * Width used to pick labels while a new page is being built; -1 means the displayed page is
	 * measured instead.
	 */
	private int cachedWidth = -1;

	/**
	 * Static, so the license text is shared by all instances; the main menus and message dialog
	 * types 0 and 2 show it.
	 */
	private static String licenseInfo = "";

	public void setState(short stateId) {
		// Screens are handed to the display, so without one nothing could be shown.
		if (this.display == null) {
			throw new IllegalStateException("Set a Display first!");
		}
		
		// A spinning action screen is stopped before it is replaced, so the spinner does not keep
		// running behind the new screen.
		if (display.getCurrent() instanceof ActionScreen) {
			if (((ActionScreen) display.getCurrent()).isSpinning()) {
				((ActionScreen) display.getCurrent()).stopSpinner();
			}
		}
		
		// Each id builds a new screen from the data stored so far; ids 35 to 38 share one status
		// screen builder.
		switch (stateId) {
		case 5:
			show(createHelpScreen());
			break;
		case 0:
			show(createLanguageScreen());
			break;
		case 1:
			show(createPlayMenu());
			break;
		case 2:
			show(createBuyMenu());
			break;
		case 3:
			show(createPlayAndBuyMenu());
			break;
		case 13:
			show(createOptionsList());
			break;
		case 10:
			show(createSettingsList());
			break;
		case 8:
			show(createLicenceWaitScreen());
			break;
		case 9:
			show(createLicenceReceivedScreen());
			break;
		case 6:
			show(createEntryList());
			break;
		case 7:
			show(createEntryDetail());
			break;
		case 11:
			show(createTextEntryForm());
			break;
		case 12:
			show(createSecondaryInputForm());
			break;
		case 18:
			show(createNewsScreen());
			break;
		case 16:
			show(createLicenceBySmsScreen());
			break;
		case 29:
			show(createSmsSetupFailedScreen());
			break;
		case 15:
			show(createLicenceMissingScreen());
			break;
		case 21:
			show(createUpdateScreen());
			break;
		case 30:
			show(createQuestionScreen(-1));
			break;
		case 31:
			show(createQuestionScreen(0));
			break;
		case 32:
			show(createQuestionScreen(1));
			break;
		case 33:
			show(createQuestionScreen(2));
			break;
		case 14:
			show(createSendFailedScreen());
			break;
		case 17:
			show(createSmsRefusedScreen());
			break;
		case 25:
			show(createSplashScreen());
			break;
		case 27:
			show(createOptionalUpdateScreen());
			break;
		case 26:
			show(createSponsorTitleScreen());
			break;
		case 34:
			show(createConnectionScreen());
			break;
		case 20:
			show(createListScreen());
			break;
		case 22:
			show(createMessageDialog());
			break;
		case 24:
			show(createMandatoryUpdateScreen());
			break;
		case 28:
			show(createSmsSendingScreen());
			break;
		case 35:
		case 36:
		case 37:
		case 38:
			show(createStatusScreen(stateId));
			break;
		case 19:
			show(createErrorAlert());
			break;

		default:
			// An unknown id throws before state is updated, so the previous state is kept.
			throw new IllegalStateException("UI State " + stateId + " not supported");

		}

		// The state changes only after the new screen is shown, so saveInputs then copies from
		// that screen's field.
		state = stateId;

	}

	/**
	 * Stores input for a later state. The data is cast to the type that state expects, so a wrong
	 * type fails with a ClassCastException.
	 */
	public void setStateData(Object data, short forWhichState) {
		switch (forWhichState) {
		case 6:
			selectionData = (Object[]) data;
			entries = (ListEntry[]) selectionData[0];
			break;
		case 1:
		case 2:
		case 3:
			// The license is an int array of a kind code followed by a value, and is turned into
			// display text here once.
			licenseInfo = formatLicense((int[]) data);
			break;
		case 14:
			sendFailedSmsSupported = ((Boolean) data).booleanValue();
			break;
		case 17:
			refusedSmsSupported = ((Boolean) data).booleanValue();
			break;
		case 12:
			secondaryBuffer = (StringBuffer) data;
			break;
		case 11:
			primaryBuffer = (StringBuffer) data;
			// For example, a buffer of length 20 limits the field to 20 characters, and the field
			// then starts empty.
			maxFieldSize = primaryBuffer.length();
			// Die alte Größe des Puffers wird als Metadatum für die
			// Maximallänge verwendet
			primaryBuffer.setLength(0);
			break;
		case 20:
			pictureListData = (Object[]) data;
			break;
		case 22:
			// Types 0 and 2 embed the license text and type 1 embeds the selected entry's name, so
			// state 6 data must exist first; any other type leaves dialogTexts as it was.
			short messageType = ((Short) data).shortValue();
			if (messageType == 0) {
				dialogTexts = new String[] { Localization.getStrings()[217], licenseInfo,
						Localization.getStrings()[218], };
			} else if (messageType == 1) {
				dialogTexts = new String[] { Localization.getStrings()[219],
						getSelectedEntryName(),
						Localization.getStrings()[220], };
			} else if (messageType == 2) {
				dialogTexts = new String[] { Localization.getStrings()[221],
						licenseInfo, Localization.getStrings()[222], };
			}	
			break;
		case 29:
			setupFailedSmsSupported = ((Boolean) data).booleanValue();
			break;
		default:
			throw new IllegalStateException("Illegal state for this UI");
		}
	}

	private Displayable createErrorAlert() {
		// Shows pageLines[0] as an error message for 5000 milliseconds.
		Alert alert = new Alert("General error occured", pageLines[0], null, AlertType.ERROR);
		alert.setTimeout(5 * 1000);
		return alert;
	}

	private String formatLicense(int[] license) {
		String result;
		// The kind code picks the prefix text. Kinds 25 and 27 read the value as minutes, so 90
		// becomes 5,400,000 milliseconds before formatting. Kinds 26 and 28 append the raw value,
		// 29 and 30 show text only, and any other kind throws.
		switch (license[0]) {
		case 25:
			result = Localization.getStrings()[216]
					+ PurchaseOptionsLoader.formatDuration(license[1] * 60 * 1000);
			break;
		case 27:
			result = Localization.getStrings()[214]
					+ PurchaseOptionsLoader.formatDuration(license[1] * 60 * 1000);
			break;
		case 26:
			result = Localization.getStrings()[215] + license[1];
			break;
		case 28:
			result = Localization.getStrings()[212] + license[1];
			break;
		case 29:
			result = Localization.getStrings()[213];
			break;
		case 30:
			result = Localization.getStrings()[211];
			break;

		default:
			throw new IllegalArgumentException("Unbekannte Lizenz");
		}
		return result;
	}

	public void setModel(Object model) {
		// Only a String array is accepted; anything else throws and leaves pageLines unchanged.
		if (model instanceof String[]) {
			this.pageLines = (String[]) model;
		} else {
			throw new IllegalArgumentException(
					"type of parameter modelObject is not String[]");
		}
	}

	public void useCommandHandler(CommandHandler handler) {
		this.navigator = handler;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	private void show(Displayable d) {
		display.setCurrent(d);
	}

	public void setContentSource(Object source) {
		contentSource = (DataProvider) source;
	}

	private Displayable createBuyMenu() {
		return createMainMenu(false, false, true, true);
	}

	private Displayable createPlayAndBuyMenu() {
		return createMainMenu(false, true, true, true);
	}

	/**
	 * Builds a picture list from pictureListData, keeping for each image the caption of the
	 * current locale.
	 */
	private Displayable createListScreen() {
		PictureList page = new PictureList(this);
		page.setCommandHandler(navigator);
		setSecondaryCommand(page, 200, 199, (short) 41);
		setPrimaryCommand(page, 198, 197, (short) 40);

		String[] imagePaths = (String[]) pictureListData[1];

		String[][] localizedCaptions = (String[][]) pictureListData[2];

		String[][] localizedSubCaptions = (String[][]) pictureListData[6];

		// Both output arrays are sized by the image paths, so the caption arrays must have at
		// least that many entries.
		String[] captions = new String[imagePaths.length];
		String[] subCaptions = new String[imagePaths.length];
		int i;
		for (i = 0; i < imagePaths.length; ++i) {
			// An image with an empty caption array gets a null caption rather than an index error.
			if (localizedCaptions[i].length > 0) {
				captions[i] = localizedCaptions[i][Localization.getLocaleIndex()];
			} else {
				captions[i] = null;
			}

			if (localizedSubCaptions[i].length > 0) {
				subCaptions[i] = localizedSubCaptions[i][Localization.getLocaleIndex()];
			} else {
				subCaptions[i] = null;
			}
		}

		page.setConfiguration(
				imagePaths,
				(int[]) pictureListData[3],
				captions,
				(int[]) pictureListData[4],
				(int[]) pictureListData[5],
				subCaptions);
		return page;
	}

	private Displayable createLanguageScreen() {
		BaseScreen screen = new BaseScreen(	this, 
									"Choose a language",  
									"Please choose a language",
									pageLines);
		screen.setCommandHandler(navigator);		
		// OK carries id 10000, the same id as the first language command.
		screen.setPrimaryCommand("OK", (short) 10000);
		screen.setSecondaryCommand("Exit", (short) 13);
		// Language i gets command id 10000 + i.
		for (int i = 0; i < Localization.languageNames.length; ++i) {
			screen.addCommand(Localization.languageNames[i], (short) (10000 + i));
		}
		screen.initMenu();
		// The shared scheduler is cancelled and reset each time this screen is built.
		Scheduler.getInstance().cancel();
		Scheduler.getInstance().reset();
		return screen;
	}

	private Displayable createPlayMenu() {
		return createMainMenu(false, true, false, true);
	}

	private Displayable createSettingsList() {
		TextPage screen = new TextPage(this, Localization.getStrings()[36],
				Localization.getStrings()[37], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[38]);
		// Breite des neuen Bildschirms für die Textauswahl verwenden
		cachedWidth = screen.getWidth();
		setSecondaryCommand(screen, 44, 43, (short) 14);
		setPrimaryCommand(screen, 40, 39, (short) 3);
		screen.initLayout();
		// Resetting to -1 makes later label picks measure the displayed page again.
		cachedWidth = -1;
		return screen;
	}

	private Displayable createTextEntryForm() {

		Form f = new FormFactory(pageLines, this, display).createForm(Localization
				.getStrings()[51]);

		// The field starts with a maximum size of 50, which setMaxSize then replaces with the size
		// taken from setStateData.
		primaryField = new TextField(Localization.getStrings()[52], "", 50,
				TextField.ANY);
		primaryField.setItemCommandListener(this);
		primaryField.setMaxSize(maxFieldSize);

		// Text kept from an earlier visit is put back, so returning to the form shows what was
		// typed.
		if (primaryBuffer != null && primaryBuffer.length() > 0) {
			primaryField.setString(primaryBuffer.toString());
		}

		f.append(primaryField);

		// OK carries id 5 and BACK carries id 14, both as coded commands that commandAction passes
		// on.
		f.addCommand(new CodedCommand(Localization.getStrings()[54],
				Localization.getStrings()[53], Command.OK, 0, (short) 5));

		f.addCommand(new CodedCommand(Localization.getStrings()[56],
				Localization.getStrings()[55], Command.BACK, 0, (short) 14));

		f.setCommandListener(this);

		display.setCurrentItem(primaryField);

		return f;

	}

	private Displayable createSecondaryInputForm() {
		Form f = new FormFactory(pageLines, this, display).createForm(Localization
				.getStrings()[45]);

		// A phone-number field of up to 255 characters, filled from the secondary buffer if that
		// holds text.
		secondaryField = new TextField(
				Localization.getStrings()[46], "", 255,
				TextField.PHONENUMBER);
		secondaryField.setItemCommandListener(this);
		if (secondaryBuffer != null && secondaryBuffer.length() > 0) {
			secondaryField.setString(secondaryBuffer.toString());
		}
		f.append(secondaryField);

		f.addCommand(new CodedCommand(Localization.getStrings()[48],
				Localization.getStrings()[47],
				Command.OK, 0, (short) 5));

		f.addCommand(new CodedCommand(Localization.getStrings()[50],
				Localization.getStrings()[49], Command.BACK,
				0, (short) 14));
		f.setCommandListener(this);

		display.setCurrentItem(secondaryField);

		return f;
	}

	private Displayable createOptionsList() {
		TextPage screen = new TextPage(this, Localization.getStrings()[57],
				Localization.getStrings()[57], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[58]);
		setSecondaryCommand(screen, 64, 63, (short) 14);
		setPrimaryCommand(screen, 60, 59, (short) 16);
		screen.initLayout();
		return screen;
	}

	/**
	 * questionId -1 to 2 each pick a status text; any other value throws before any command is
	 * set.
	 */
	private Displayable createQuestionScreen(int questionId) {
		TextPage screen = new TextPage(this, Localization.getStrings()[138],
				getSelectedEntryName(), pageLines);
		screen.setCommandHandler(navigator);

		if (questionId == -1) {
			screen.setStatus(Localization.getStrings()[142]);
		} else if (questionId == 0) {
			screen.setStatus(Localization.getStrings()[139]);
		} else if (questionId == 1) {
			screen.setStatus(Localization.getStrings()[140]);
		} else if (questionId == 2) {
			screen.setStatus(Localization.getStrings()[141]);
		} else {
			throw new IllegalArgumentException("illegal question number: "
					+ questionId);
		}

		setSecondaryCommand(screen, 146, 145, (short) 18);
		// Both soft keys send id 18.
		setPrimaryCommand(screen, 144, 143, (short) 18);

		screen.initLayout();
		return screen;
	}

	private Displayable createEntryList() {
		EntryListScreen screen = new EntryListScreen(this, this, Localization
				.getStrings()[102],
				Localization.getStrings()[103], pageLines);
		screen.setCommandHandler(navigator);
		setSecondaryCommand(screen, 109, 108, (short) 14);
		setPrimaryCommand(screen, 107, 106, (short) 18);
		// One option per entry, labelled with its field 0 and its icon, so setStateData for state
		// 6 must come first.
		for (int i = 0; i < entries.length; i++) {
			ListEntry entry = entries[i];
			screen.addOption(entry.getField(0), entry.getIcon(), 18);
		}

		screen.initMenu();

		return screen;
	}

	private Displayable createEntryDetail() {
		// The selected index comes from selectionData[1], set by setStateData or setSelectedIndex.
		ListEntry entry = entries[((Integer) selectionData[1]).intValue()];
		String name = entry.getField(0);
		String price = entry.getField(1);
		String description = entry.getField(2);

		StringBuffer status = new StringBuffer();
		status.append(price);
		// The price always comes first; the description is added on a new line only if it is not
		// null.
		if (description != null) {
			status.append("\n");
			status.append(description);
		}

		TextPage screen = new TextPage(this, Localization.getStrings()[110],
				name, pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(status.toString());
		setSecondaryCommand(screen, 118, 117, (short) 14);
		setPrimaryCommand(screen, 116, 115, (short) 18);
		screen.initLayout();
		return screen;
	}

	private Displayable createLicenceReceivedScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[161],
				Localization.getStrings()[163], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[162]);
		setPrimaryCommand(screen, 165, 164, (short) 67);
		screen.initLayout();
		return screen;
	}

	private Displayable createLicenceWaitScreen() {
		ActionScreen info = new ActionScreen(this, Localization
				.getStrings()[128],
				Localization.getStrings()[129],
				pageLines);
		info.setCommandHandler(navigator);
		info.setStatus(Localization.getStrings()[130]);
		info.initLayout();
		return info;
	}

	private Displayable createSmsSendingScreen() {
		ActionScreen screen = new OwnedScreen(this, this, Localization.getStrings()[135],
				Localization.getStrings()[136], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[137]);
		screen.initLayout();
		return screen;
	}

	private Displayable createHelpScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[97],
				Localization.getStrings()[98], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[99]);
		setPrimaryCommand(screen, 101, 100, (short) 18);
		screen.initLayout();
		return screen;
	}

	/** The width of the page shown, or of a full canvas while none is shown yet. */
	private int currentWidth() {
		// With nothing shown yet, an empty canvas is measured instead, so the first screen still
		// gets a width.
		Displayable current = display.getCurrent();
		if (current == null) {
			current = new javax.microedition.lcdui.Canvas() {
				protected void paint(javax.microedition.lcdui.Graphics g) {
				}
			};
		}
		return current.getWidth();
	}

	private String pickLabel(int longText, int shortText) {
		int width;
		// A width cached while a page is being built takes priority over the displayed page.
		if (cachedWidth >= 0) {
			width = cachedWidth;
		} else {
			width = currentWidth();
		}

		String text = Localization.getStrings()[shortText];

		// The short text is chosen if its width plus a 5% margin stays under half the width. At
		// width 240 the margin is 12 and the limit 120, so a 100-pixel text (112) is short enough
		// and a 110-pixel text (122) falls back to the long one. The arguments are indexes into
		// the localized strings.
		if (labelFont.stringWidth(text) + 5 * width / 100 < width / 2) {
			// Erlaubte Breite <Breite/2
			return text;
		} else {
			return Localization.getStrings()[longText];
		}
	}

	/**
	 * Erlaubt flexible Texte, die von ihrer Breite abhängen.
	 * 
	 * @return einen kurzen Text, wenn für diesen genug platz ist
	 */
	private String pickText(String longText, String shortText) {
		int width;
		if (cachedWidth >= 0) {
			width = cachedWidth;
		} else {
			width = currentWidth();
		}
		// Same half-width rule as pickLabel, but for strings passed in directly.
		if (labelFont.stringWidth(shortText) + 5 * width / 100 < width / 2) {
			// Erlaubte Breite <Breite/2
			return shortText;
		} else {
			return longText;
		}
	}

	/**
	 * Verfügt über einen etwas anderen Breitenwert
	 * 
	 * @return einen langen Text, wenn ein kurzer nicht platzp findet
	 */
	private String pickWideText(String longText, String shortText) {
		// Always measures the displayed page and ignores cachedWidth.
		int width = currentWidth();
		// The limit is 7/10 of the width: at width 240 a short text up to 155 pixels fits, since
		// 155 + 12 is under 168.
		if (labelFont.stringWidth(shortText) + 5 * width / 100 < width * 7 / 10) {
			// Erlaubte Breite <7/10 der Breite
			return shortText;
		} else {
			return longText;
		}
	}

	private void saveInputs() {

		// Only the field of the state shown is copied, and it replaces the buffer's whole content.
		switch (state) {
		case 11:
			primaryBuffer.setLength(0);
			primaryBuffer.append(primaryField.getString());
			break;
		case 12:
			secondaryBuffer.setLength(0);
			secondaryBuffer.append(secondaryField.getString());
			break;
		default:
			break;
		}
	}
	
	 public void onEnter() {
	 }

	public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		// Field text is saved before the check, so edits are kept even when the command is not
		// forwarded.
		saveInputs();
		// Commands from a screen that is no longer shown are dropped. The command is cast to
		// Event, so only Event commands pass without a ClassCastException.
		if (d == display.getCurrent()) {
			this.navigator.handle((Event) c);
		}
	}

	public void commandAction(javax.microedition.lcdui.Command c, Item item) {
		// Item commands go to the navigator without the current-screen check.
		saveInputs();
		this.navigator.handle((Event) c);
	}

	public void setSelectedIndex(int index) {
		// This writes into selectionData, so setStateData for state 6 must have run first.
		selectionData[1] = new Integer(index);
	}

	private String getSelectedEntryName() {
		int selectedIndex = ((Integer) selectionData[1]).intValue();
		ListEntry entry = entries[selectedIndex];
		return entry.getField(0);
	}

	private Displayable createMainMenu(boolean playAndBuyOnly,
			boolean showPlay, boolean showBuy, boolean showCrossSell) {
		boolean effectivePlayAndBuyOnly = playAndBuyOnly;
		// When pageLines[3] equals "1", the play-and-buy-only flag is cleared before the content
		// source is asked.
		String sendToFriendEnabled = pageLines[3];
		if (sendToFriendEnabled != null && sendToFriendEnabled.equals("1")) {
			effectivePlayAndBuyOnly = false;
		}
		ResultEntry[] results = contentSource.getResults(showPlay, showBuy,
				effectivePlayAndBuyOnly, showCrossSell);

		// Each result gives a title and subtitle pair for the form.
		String[][] entryTexts = new String[results.length][2];
		for (int i = 0; i < results.length; i++) {
			entryTexts[i][0] = results[i].getTitle();
			entryTexts[i][1] = results[i].getSubtitle();
		}

		LocalizedForm screen = new LocalizedForm(	this, 
										Localization.getStrings()[0],
										licenseInfo,
										pageLines,
										entryTexts,
										this
										);

		screen.setCommandHandler(navigator);
		setSecondaryCommand(screen, 29, 28, (short) 13);

		// Each result adds a command whose label is picked short or long by pickWideText and whose
		// id comes from the result.
		for (int i = 0; i < results.length; i++) {

			screen.addCommand(pickWideText(results[i].getLongLabel(), results[i].getShortLabel()), results[i].getCommandId());
		}
		screen.initMenu();
		// As with the language screen, the scheduler is cancelled and reset each time a main menu
		// is built.
		Scheduler.getInstance().cancel();
		Scheduler.getInstance().reset();
		return screen;
	}

	private void setSecondaryCommand(SoftKeyPage page, int longText, int shortText, short id) {
		// Label ids are indexes into the localized strings, chosen by width in pickLabel.
		page.setSecondaryCommand(this.pickLabel(longText, shortText), id);
	}

	protected void setPrimaryCommand(SoftKeyPage page, int longText, int shortText, short id) {
		page.setPrimaryCommand(this.pickLabel(longText, shortText), id);
	}

	protected void setPrimaryCommand(SoftKeyPage page, String longText, String shortText, short id) {
		// Overload for labels given as text rather than as string indexes.
		page.setPrimaryCommand(this.pickText(longText, shortText), id);

	}

	private Displayable createUpdateScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[65],
				Localization.getStrings()[66], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[67]);
		setPrimaryCommand(screen, 69, 68, (short) 18);
		screen.initLayout();
		return screen;
	}

	private Displayable createLicenceMissingScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[147],
				Localization.getStrings()[148], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[149]);
		setPrimaryCommand(screen, 151, 150, (short) 18);
		screen.initLayout();
		return screen;
	}

	private Displayable createLicenceBySmsScreen() {
		TextPage screen = new TextPage(this, Localization
				.getStrings()[154],
				Localization.getStrings()[155],
				pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[156]);
		setPrimaryCommand(screen, 158, 157,
				(short) 18);
		screen.initLayout();
		return screen;
	}

	private Displayable createSmsSetupFailedScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[177],
				Localization.getStrings()[178], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[179]);

		// The secondary command is always set; the primary command only when the flag from
		// setStateData for state 29 is true.
		if (setupFailedSmsSupported) {
			setSecondaryCommand(screen, 187, 186,
					(short) 13);
			setPrimaryCommand(screen, 183, 182, (short) 18);
		} else {
			setSecondaryCommand(screen, 187, 186,
					(short) 13);
		}
		screen.initLayout();
		return screen;
	}

	private Displayable createSendFailedScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[119],
				Localization.getStrings()[120], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[121]);

		// The primary command is offered only when setStateData for state 14 set the flag.
		if (sendFailedSmsSupported) {
			setSecondaryCommand(screen, 127, 126, (short) 14);
			setPrimaryCommand(screen, 123, 122, (short) 18);
		} else {
			setSecondaryCommand(screen, 127, 126, (short) 14);
		}
		screen.initLayout();
		return screen;
	}

	private Displayable createSmsRefusedScreen() {

		TextPage screen = new TextPage(this, Localization
				.getStrings()[166],
				Localization.getStrings()[167],
				pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[168]);
		// The primary command is offered only when setStateData for state 17 set the flag.
		if (refusedSmsSupported) {
			setSecondaryCommand(screen, 176, 175,
					(short) 13);
			setPrimaryCommand(screen, 170, 169,
					(short) 18);
		} else {
			setSecondaryCommand(screen, 176, 175,
					(short) 13);

		}
		screen.initLayout();
		return screen;
	}

	private Displayable createNewsScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[188],
				Localization.getStrings()[189], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[190]);
		setSecondaryCommand(screen, 196, 195, (short) 14);
		setPrimaryCommand(screen, 192, 191, (short) 18);
		screen.initLayout();
		return screen;
	}

	private Displayable createMandatoryUpdateScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[223],
				Localization.getStrings()[224], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[225]);
		setPrimaryCommand(screen, 227, 226, (short) 47);
		setSecondaryCommand(screen, 229, 228, (short) 13);
		screen.initLayout();
		return screen;
	}

	private Displayable createOptionalUpdateScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[240],
				Localization.getStrings()[241], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[242]);
		// Labels are set directly on the screen, still chosen by pickLabel.
		screen.setPrimaryCommand(pickLabel(244,
				243), (short) 47);
		screen.setSecondaryCommand(pickLabel(246,
				245),
				(short) 55);

		screen.initLayout();
		return screen;
	}

	private Displayable createSplashScreen() {
		PictureList page = new PictureList(this);
		page.setCommandHandler(navigator);
		setPrimaryCommand(page, 231, 230, (short) 54);
		setSecondaryCommand(page, 233, 232, (short) 53);

		String text = null;
		// The caption is used only when the table has an entry for the current locale index;
		// otherwise it stays null and no caption array is passed.
		if (!(ConfigTable.splashCaptions.length == 0)
				&& ConfigTable.splashCaptions.length > Localization.getLocaleIndex()) {
			text = ConfigTable.splashCaptions[Localization.getLocaleIndex()];
		}

		page
				.setConfiguration(
						new String[] { "/image_sponsor_splash.png" },
						new int[] { 0 },
						text == null ? null : new String[] { text },
						new int[] { 0xffffff }, new int[] { 0 }, null);

		Scheduler.getInstance().cancel();
		Scheduler.getInstance().reset();
		return page;
	}

	private Displayable createSponsorTitleScreen() {
		MenuScreen list = new MenuScreen(this);
		list.setCommandHandler(navigator);
		// The primary command sends 10000 and the first list item sends 54.
		setPrimaryCommand(list, 235, 234, (short) 10000);

		setSecondaryCommand(list, 237, 236, (short) 13);
		list.addItem(pickWideText(Localization.getStrings()[239],
				Localization.getStrings()[238]), (short) 54);

		// Sponsor i gets id 2000 + i; for the current locale, desc[0] is the short label and
		// desc[1] the long one.
		for (int i = 0; i < ConfigTable.sponsorLabels.length; i++) {
			String[] desc = ConfigTable.sponsorLabels[i][Localization.getLocaleIndex()];
			list.addItem(pickWideText(desc[1], desc[0]), (short) (2000 + i));
		}

		String text = null;
		// As on the splash screen, the caption is used only when the table has an entry for the
		// current locale.
		if (!(ConfigTable.titleCaptions.length == 0)
				&& ConfigTable.titleCaptions.length > Localization.getLocaleIndex()) {
			text = ConfigTable.titleCaptions[Localization.getLocaleIndex()];
		}
		list.build("/image_sponsor_titel.png", 0, 0xffffff, text, 0xffffff);

		return list;
	}

	private Displayable createConnectionScreen() {
		TextPage screen = new TextPage(this, Localization.getStrings()[72],
				Localization.getStrings()[73], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(Localization.getStrings()[74]);
		setSecondaryCommand(screen, 78, 77, (short) 59);
		setPrimaryCommand(screen, 76, 75, (short) 58);
		screen.initLayout();
		return screen;
	}

	private Displayable createMessageDialog() {
		// Needs dialogTexts from setStateData for state 22; the text colour is set after the
		// layout is built.
		TextPage screen = new TextPage(this, dialogTexts[0],
				dialogTexts[1], pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(dialogTexts[2]);
		screen.initLayout();
		screen.setTextColor(0xff0000);
		return screen;
	}
	
	public Image loadImage(String name) {
		return null;
	}

	private Displayable createStatusScreen(short stateId) {
		String title;
		String footer;
		// setState passes only ids 35 to 38, which all get the same title and footer.
		switch (stateId) {
		case 35:
		case 36:
		case 37:
		case 38:
			title = Localization.getStrings()[80];
			footer = Localization.getStrings()[81];
			break;
		default:
			title = "[?]";
			footer = "[?]";
		}

		TextPage screen = new TextPage(this, Localization.getStrings()[79],
				title, pageLines);
		screen.setCommandHandler(navigator);
		screen.setStatus(footer);
		setSecondaryCommand(screen, 87, 86, (short) 13);
		setPrimaryCommand(screen, 83, 82, (short) 31);
		screen.initLayout();
		return screen;
	}

	static CommandHandler getNavigator(UiStateController controller) {
		// Static access to a controller's navigator for other classes in this package.
		return controller.navigator;
	}
}
