/*
 * Drives the main screen of a mobile TV client on a game canvas. A thread runs a loop of about 30
 * ms that polls the held direction keys, repaints and flushes the screen, refreshes the EPG about
 * once a minute and can block while paused. Digit, soft and select keys arrive through keyPressed
 * and keyReleased, which share state with the polling path under this object's monitor. Boolean
 * flags decide which view gets each key: the eight-entry category column, the three-column channel
 * grid, the EPG list, the channel detail panel, the options menu or an overlay dialog. The options
 * menu is rebuilt whenever the focus changes, and menuType tells activateMenuItem how to read the
 * chosen index.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main screen for MobileTV-Player
 */
public final class MainScreen extends GameCanvas implements Runnable, Navigator {
	/**
	 * Plain navigation strip, drawn at the top-left corner for every category; naviOnIcon is
	 * painted over it only inside the selected category's clip band.
	 */
	private Image naviOffIcon;

	/**
	 * The background image of the main screen
	 */
	public Image backgroundImage;

	/**
	 * The tv icon for the TV overview entry
	 */
	private Image tvIcon;

	/**
	 * The video icon for the video entry
	 */
	private Image vodIcon;

	/**
	 * Highlighted variant of the navigation strip; render clips it to the selected category's
	 * band, so only that slice replaces the plain strip.
	 */
	private Image naviOnIcon;

	/**
	 * Current menu category
	 */
	private int selectedCategory = 0;

	/**
	 * Shared application object: fonts, display, channel data, favourites, platform requests and
	 * screen switching all go through it.
	 */
	private MobileTVClient client;

	/**
	 * Cleared by stop from another thread and read by the run loop before each cycle, hence
	 * volatile; once it is false the loop ends after finishing its current cycle.
	 */
	private volatile boolean running = true;

	/**
	 * Flag indicating if the left column is active
	 */
	public boolean isLeftColumn = true;

	/**
	 * Selected column within the channel grid
	 */
	public int columnOffset = 0;

	/**
	 * The already pressed key code
	 */
	private int lastKeyCode = -1;

	/**
	 * Kind of the last action, decides how long the keys stay blocked
	 */
	private int inputMode = 0;

	/**
	 * The favorite (1-9) whose digit key is down, started when the key comes up
	 */
	private int favoriteOnRelease = 0;

	/**
	 * The timestamp for the last keypress
	 */
	private long lastKeyTime = 0L;

	/**
	 * Set by pause and cleared by whichever thread resumes; volatile so the run loop sees the
	 * change before it takes the monitor.
	 */
	volatile boolean pausedRequested = false;

	/**
	 * Selected row within the channel grid
	 */
	public int rowOffset = 0;

	/**
	 * Dialog shown
	 */
	private boolean overlayOpen = false;

	// Screen for showing longer texts
	private ScrollPanel overlayMenu;

	// The on screen controls
	private CommandBar softKeys;

	/**
	 * Channel grid for categories 0 to 5. Its visible flag is cleared for categories 6 and 7 and
	 * while the EPG or detail panel is shown, and its placeholderShown flag decides which
	 * favorites menu is built.
	 */
	private ChannelGrid channelList;

	/**
	 * Options menu
	 */
	private SoftMenu channelMenu;

	/**
	 * Fills the shared overlayMenu panel and the soft key labels for each kind of dialog; every
	 * show method here also sets overlayOpen, so up and down scroll the dialog.
	 */
	private DialogController dialogHandler;

	/**
	 * Last action time stamp
	 */
	private long lastActionTime;

	/**
	 * Type of the menu currently built into the options menu
	 */
	private int menuType = 0;

	/**
	 * Options menu height, cached by each build method inside the channelMenu lock so render can
	 * set the menu right above the command bar.
	 */
	private int menuHeight;

	/**
	 * Cached together with menuHeight each time the menu items change.
	 */
	private int menuWidth;

	// This indicates that a favorite should be saved
	private boolean saveFavoriteMode = false;

	/**
	 * EPG list shown while inEpg is set; its selected channel and arrowsSwapped flag decide what
	 * the select key does there.
	 */
	private EpgScreen videoListPanel = null;

	// Watching EPG
	private boolean inEpg = false;

	/**
	 * Detail panel for one channel, shown while inFavourites is set and loaded by openSubMenu.
	 */
	private FavoritePanel favoritePanel = null;

	// in favourites view
	private boolean inFavourites = false;

	/**
	 * Description drawn under the overview icon for category 6; laid out once in the constructor,
	 * so render only draws it.
	 */
	private ImageTextLayout epgText;

	/**
	 * Heading drawn at the top of the category 6 view.
	 */
	private ImageTextLayout epgTitle;

	/**
	 * Description drawn under the video icon for category 7.
	 */
	private ImageTextLayout videoText;

	/**
	 * Heading drawn at the top of the category 7 view.
	 */
	private ImageTextLayout videoTitle;

	/**
	 * variable to hold the selected channel
	 */
	private String selectedChannel;

	/**
	 * favorite action
	 */
	private int favoriteAction = 0;

	/**
	 * EPG action
	 */
	private int listAction = 0;

	/**
	 * Time of the last periodic EPG refresh; run refreshes again once more than 60000 ms have
	 * passed.
	 */
	private long lastRefreshTime = 0L;

	/**
	 * Constructor
	 */
	public MainScreen(final MobileTVClient client) {
		// Passing false keeps key events flowing to keyPressed and keyReleased, which the digit
		// and soft key handling needs; directions are still polled through getKeyStates.
		super(false);
		this.client = client;
		// Full screen mode gives the canvas the whole display, which render fills from 0,0 to
		// getWidth and getHeight.
		setFullScreenMode(true);
		// If any image fails to load, the exception is caught and that image and the ones after it
		// stay unset; construction goes on.
		try {
			naviOffIcon = Image.createImage("/navi_not_selected.png");
			backgroundImage = Image.createImage("/background.png");
			naviOnIcon = Image.createImage("/navi_selected.png");
			tvIcon = Image.createImage("/epg_icon.png");
			vodIcon = Image.createImage("/vod_icon.png");
		} catch (Exception exception) {
			new StringBuffer().append("MSC: error loading images for main screen! ").append(exception.getMessage()).toString();
		}
		backgroundImage.getWidth();
		// One scroll panel serves every dialog and text screen and is shared with dialogHandler;
		// scrollOffset starts at zero, so a text opens at its top.
		overlayMenu = new ScrollPanel(true);
		((Widget) overlayMenu).font = client.fontBoldBlack;
		overlayMenu.margin = 10;
		overlayMenu.marginY = 20;
		overlayMenu.scrollOffset = 0;
		// Create the options menu
		channelMenu = new SoftMenu(-570425345, client.fontWhite, 5, 2, 2, -301989888, true);
		channelMenu.buffered = true;
		channelMenu.borderColor = -7829368;
		((Widget) channelMenu).font = client.fontBlack;
		// This runs after channelMenu exists, because each build method adds no items while
		// channelMenu is null. buildMainMenu does not touch channelList, which is created only
		// further down.
		buildMainMenu();
		// The left label starts as Optionen and the right as Beenden, the same defaults back
		// restores.
		softKeys = new CommandBar("Optionen", "Beenden", client.fontBoldBlack, client.fontBoldWhite);
		// Created after the first menu build; buildFavoriteMenu reads
		// channelList.placeholderShown, so it must not run before this line.
		channelList = new ChannelGrid(client, this, 30, 60, 140, 118, 30, 18, 140, 36);
		// Needs overlayMenu and softKeys, so it is created after both.
		dialogHandler = new DialogController(client, this, overlayMenu, softKeys);
		// set up EPG
		videoListPanel = new EpgScreen(client, client.fontWhite, client.fontBoldWhite, client.fontRed);
		// Create favorite panel
		favoritePanel = new FavoritePanel(client, this);
		// All four labels are created and laid out here once, so each frame only draws them.
		epgText = client.fontWhite.createLabel("Zur Programm-\u00dcbersicht aller TV-Kan\u00e4le");
		epgText.layout(140, 140, 3, 1);
		epgTitle = client.fontBoldWhite.createLabel("TV-\u00dcbersicht");
		epgTitle.layout(140, 140, 3, 4);
		videoText = client.fontWhite.createLabel("Zum Video Portal");
		videoText.layout(140, 140, 3, 1);
		videoTitle = client.fontBoldWhite.createLabel("Video");
		videoTitle.layout(140, 140, 3, 4);
		// Starting the refresh clock now delays the first periodic EPG refresh in run by a full
		// minute.
		lastRefreshTime = System.currentTimeMillis();
	}

	/**
	 * Stops the main thread running this canvas
	 */
	public final void stop() {
		// This only ends the loop at its next condition check; a thread blocked in the pause wait
		// stays blocked until it is resumed.
		running = false;
	}

	/**
	 * Main thread method running the canvas
	 */
	public final void run() {
		long thisTime = 0;
		long lastCycleTime = 0;
		// The first screen is the favorites tab with the category column focused, matching
		// selectedCategory 0 and isLeftColumn true.
		channelList.loadTab(0);
		channelList.setFavoriteMode(true);
		// The canvas is made current only while client.inMenu is false.
		if (!client.inMenu) {
			client.display.setCurrent(this);
		}
		// Each cycle polls the keys before painting, so a move shows in the same frame.
		for (; running; ) {
			lastCycleTime = System.currentTimeMillis();
			processKeyStates();
			// redraw the screen
			render(getGraphics());
			flushGraphics();
			// Example: with lastRefreshTime 0 and the clock at 60001, 60000 is less than 60001, so
			// the EPG refreshes and the clock restarts.
			if (lastRefreshTime + 60000L < System.currentTimeMillis()) {
				MobileTVClient.refreshEpg();
				lastRefreshTime = System.currentTimeMillis();
			}
			try {
				thisTime = System.currentTimeMillis();
				// Sleeps only the rest of a 30 ms frame: if keys, painting and refresh took 12 ms
				// it sleeps 18 ms; at 30 ms or more it skips the sleep and starts the next cycle
				// at once.
				if (lastCycleTime + 30L - thisTime > 0L) {
					Thread.sleep(lastCycleTime + 30L - thisTime);
				}
			} catch (InterruptedException e) {
			}
			// A pause is honoured only here, after a full cycle, so the frame in progress is
			// always drawn before the thread blocks. To resume, another thread clears the request
			// and calls notify under this instance's monitor, so a resume that comes first is kept.
			if (pausedRequested) {
				synchronized (this) {
					try {
						while (pausedRequested) {
							wait();
						}
						// After a resume the canvas is made current again, unless the client is in
						// a menu.
						if (!client.inMenu) {
							client.display.setCurrent(this);
						}
					} catch (InterruptedException e) {
					} finally {
						// Cleared in finally, so an interrupted wait also ends the pause instead
						// of entering the wait again on the next cycle.
						pausedRequested = false;
					}
				}
			}
			client.display.flashBacklight(1);
			// While a terms thread exists, loadTerms is called once per cycle.
			if (client.termsThread != null) {
				client.loadTerms();
			}
		}
	}

	/**
	 * Marks this canvas as paused
	 */
	public final void pause() {
		// Returns at once, without waiting for the run thread to block.
		pausedRequested = true;
	}

	/**
	 * Check keys pressed and handle according to current state
	 */
	private synchronized void processKeyStates() {
		// getKeyStates is read before the early returns, so a press latched since the last poll is
		// used up even when it is then ignored.
		final int keys = getKeyStates();
		// While a favorite slot is being chosen, only the digit keys in keyPressed act; directions
		// are ignored.
		if (saveFavoriteMode) {
			return;
		}
		// Mode 2 comes from a soft key in keyPressed: once 50 ms have passed, the left soft key is
		// drawn released on each poll until the mode changes. Modes 3 and 4 block all polled input
		// for 850 ms; with lastActionTime 1000, nothing moves until the clock is past 1850.
		switch (inputMode) {
			case 2:
				if (lastActionTime + 50L <= System.currentTimeMillis()) {
					softKeys.releaseLeft();
				}
				break;
			case 3:
				if (lastActionTime + 850L >= System.currentTimeMillis()) {
					return;
				}
				break;
			case 4:
				// wait for the keypad to be operational again
				if (lastActionTime + 850L >= System.currentTimeMillis()) {
					return;
				}
				break;
			default:
				break;
		}
		// Kill any key repeating events
		if (lastKeyCode != -1 && keys != 0) {
			if (lastKeyTime + 200L >= System.currentTimeMillis()) {
				return;
			}
		}
		// Any held key restarts the 200 ms window, even a key whose bit is not handled below.
		if (keys != 0) {
			lastKeyCode = 0;
			lastKeyTime = System.currentTimeMillis();
		}
		// LEFT_PRESSED. Several direction bits can be handled in one poll; left and right only
		// return when they do nothing, so a diagonal press can apply both.
		if ((keys & 4) != 0) {
			// Left and right are ignored while the options menu is open.
			if (channelMenu.shown) {
				return;
			}
			// In the EPG, left and right only toggle the panel's arrows; the grid is untouched.
			if (inEpg) {
				videoListPanel.flipArrows();
			} else if (!isLeftColumn) {
				// At column 0, left hands focus back to the category column and the main menu
				// replaces the grid menu; otherwise it moves one column within the grid.
				if (columnOffset == 0) {
					isLeftColumn = true;
					channelList.setFavoriteMode(isLeftColumn);
					buildMainMenu();
				} else {
					columnOffset--;
					// In favorites a move may land on or leave a placeholder cell, which changes
					// the menu items, so the favorites menu is rebuilt only when placeholderShown
					// flips.
					if (selectedCategory == 0) {
						boolean old = channelList.placeholderShown;
						channelList.moveRight();
						if (old != channelList.placeholderShown) {
							buildFavoriteMenu();
						}
					} else {
						channelList.moveRight();
					}
				}
			}
		}
		// RIGHT_PRESSED. From the category column, right enters the grid only for categories 0 to
		// 5 that have at least one channel; inside the grid it moves while the next cell holds an
		// item.
		if ((keys & 32) != 0) {
			if (channelMenu.shown) {
				return;
			}
			if (inEpg) {
				videoListPanel.swapArrows();
			} else if (isLeftColumn && selectedCategory < 6) {
				if (MobileTVClient.getChannelsInCategory(selectedCategory).length <= 0) {
					return;
				}
				isLeftColumn = false;
				if (selectedCategory == 0) {
					buildFavoriteMenu();
				} else {
					buildChannelMenu();
				}
				// The grid's favorite mode follows isLeftColumn, so entering the grid turns it
				// off.
				channelList.setFavoriteMode(isLeftColumn);
				// The grid is entered at column 0, but rowOffset keeps its value here; it is reset
				// to 0 whenever the category changes.
				columnOffset = 0;
			} else if (columnOffset < 2) {
				// The cell index is rowOffset * 3 + columnOffset. With 5 items at row 1, column 0
				// (index 3), right checks 0 + 1 + 3 = 4 <= 4 and moves; from column 1 it checks 5
				// <= 4 and stays.
				if (columnOffset + 1 + rowOffset * 3 <= channelList.getItemCount() - 1) {
					columnOffset++;
					if (selectedCategory == 0) {
						boolean old = channelList.placeholderShown;
						channelList.moveLeft();
						if (old != channelList.placeholderShown) {
							buildFavoriteMenu();
						}
					} else {
						channelList.moveLeft();
					}
				}
			}
		}
		// UP_PRESSED. Up goes to the first open layer in this order: overlay, options menu, EPG,
		// detail panel. Each of these returns, so down is not handled in the same poll.
		if ((keys & 2) != 0) {
			if (overlayOpen) {
				overlayMenu.scrollUp();
				return;
			} else if (channelMenu.shown) {
				channelMenu.selectPrevious();
				return;
			} else if (inEpg) {
				videoListPanel.selectPrevious();
				return;
			} else if (inFavourites) {
				favoritePanel.moveUp();
				return;
			}
			// In the category column, up moves one category back and resets the grid position.
			if (isLeftColumn) {
				columnOffset = 0;
				rowOffset = 0;
				selectedCategory--;
				// Java keeps the sign of %, so from 0 the decrement gives -1 % 8 = -1, which the
				// next check turns into 7, the last category.
				selectedCategory %= 8;
				if (selectedCategory < 0) {
					selectedCategory = 7;
				}
				// Categories 6 and 7 have no grid, so it is hidden; the others load their tab and
				// show it.
				if (selectedCategory > 5) {
					channelList.visible = false;
				} else {
					channelList.loadTab(selectedCategory);
					channelList.visible = true;
				}
			} else {
				// Inside the grid, up moves one row unless already on the first.
				if (rowOffset > 0) {
					rowOffset--;
					if (selectedCategory == 0) {
						final boolean old = channelList.placeholderShown;
						channelList.scrollUp();
						if (old != channelList.placeholderShown) {
							buildFavoriteMenu();
						}
					} else {
						channelList.scrollUp();
					}
				}
			}
		}
		// DOWN_PRESSED, with the same layer order as up.
		if ((keys & 64) != 0) {
			if (overlayOpen) {
				overlayMenu.scrollDown();
				return;
			} else if (channelMenu.shown) {
				channelMenu.selectNext();
				return;
			} else if (inEpg) {
				videoListPanel.selectNext();
				return;
			} else if (inFavourites) {
				favoritePanel.moveDown();
				return;
			}
			if (isLeftColumn) {
				columnOffset = 0;
				rowOffset = 0;
				selectedCategory++;
				// From 7 the increment gives 8 % 8 = 0, wrapping to the favorites category.
				selectedCategory %= 8;
				if (selectedCategory > 7) {
					selectedCategory = 0;
				}
				if (selectedCategory > 5) {
					channelList.visible = false;
				} else {
					channelList.loadTab(selectedCategory);
					channelList.visible = true;
				}
			} else {
				// Down needs a row below the current one and an item in the same column there.
				// With 5 items at row 0, column 1 checks 1 + 3 = 4 <= 4 and moves to index 4;
				// column 2 checks 5 <= 4 and stays.
				if (rowOffset < channelList.getItemCount() / 3) {
					if (columnOffset + (rowOffset + 1) * 3 <= channelList.getItemCount() - 1) {
						rowOffset++;
						if (selectedCategory == 0) {
							final boolean old = channelList.placeholderShown;
							channelList.scrollDown();
							if (old != channelList.placeholderShown) {
								buildFavoriteMenu();
							}
						} else {
							channelList.scrollDown();
						}
					}
				}
			}
		}
	}

	/**
	 * Activates the menu item chosen by user
	 */
	private void activateMenuItem() {
		// The menu is closed before the chosen action runs. Each menuType case reads selectedIndex
		// against the order of the addItem calls in its build method, where index 0 is the Auswahl
		// heading, which keyPressed never passes here. Adding or reordering items means changing
		// both places together.
		channelMenu.close();
		softKeys.releaseLeft();
		switch (menuType) {
			// Main menu: items 1 to 6 are the overview, terms, subscriptions, help, portal and
			// exit.
			case 1:
				switch (channelMenu.selectedIndex) {
					case 1:
						openListMenu(2);
						return;
					case 2:
						showTextItem(MobileTVClient.termsBody, false);
						return;
					case 3:
						openSubscriptions();
						return;
					case 4:
						// Help
						showTextItem("TV-Home\n\nAuf der Startseite finden Sie links sechs TV - Kategorien, das Video-Angebot und die TV-\u00dcbersicht der einzelnen TV-Kan\u00e4le.\nMit dem Steuerkreuz k\u00f6nnen Sie zwischen den einzelnen Funktionen w\u00e4hlen und mit \"Enter\" best\u00e4tigen.\nMit dem rechten Softkey \"Beenden\" schlie\u00dfen Sie den MobileTV Player. Mit dem linken Softkey \u00f6ffnen Sie das \"Optionen\"-Men\u00fc.\nIn der Kategorie \"Favoriten\" haben Sie Zugriff auf Ihre neun bevorzugten Kan\u00e4le. Diese k\u00f6nnen Sie durch Auswahl eines Kanals in den anderen Kategorien und den Eintrag \"Als Favorit speichern\" im \"Optionen\"-Men\u00fc festlegen. Falls Sie einen bestimmen Kanal wieder entfernen m\u00f6chten, w\u00e4hlen Sie bitte im \"Optionen\" - Men\u00fc \"Aus Favoriten l\u00f6schen\". Nachdem Sie einen Kanal auf einer bestimmten Position abgelegt haben, k\u00f6nnen Sie diesen auch mit den Ziffertasten (1-9) starten.\n\nTV-Player\n\nIm TV-Player wird der ausgew\u00e4hlte Kanal wiedergegeben. Hier haben Sie die M\u00f6glichkeit, mit den Steuerkreuz - Funktionen \"hoch\" und \"runter\" zwischen den Kan\u00e4len w\u00e4hrend des laufenden Programms zu wechseln und sie mit \"Enter\" wiederzugeben.\nUm die Lautst\u00e4rke zu regeln, benutzen Sie die Steuerkreuz - Funktion \"links\", bis das Lautsprecher-Symbol erscheint und dann die Steuerkreuz - Funktionen \"hoch\" oder \"runter\". Zur Stummschaltung dr\u00fccken Sie hier \"Enter\". \u00dcber die anderen beiden Symbole k\u00f6nnen Sie auch bequem auf das TV - Programm oder die TV-\u00dcbersicht aller Kan\u00e4le zuzugreifen.\nIm Info - Bereich unter dem TV-Player werden der gew\u00e4hlte Sender und das laufende TV-Programm angezeigt.\n\nTV-\u00dcbersicht\n\nUnter der Option TV - \u00dcbersicht sehen Sie die aktuelle Programm - \u00dcbersicht aller TV-Kan\u00e4le. Sie haben hier die M\u00f6glichkeit, mit dem Steuerkreuz auf die einzelnen Kan\u00e4le und Programme zuzugreifen. Wenn Sie das Sender-Logo auf der linken Seite ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, \u00f6ffnet sich das detaillierte TV - Programm des Senders. Wenn Sie das Programm des Senders auf der rechten Seite ausw\u00e4hlen und \"Enter\" dr\u00fccken, wird der TV-Kanal direkt gestartet.\n\nTV-Programm\n\nWenn Sie einen Sender innerhalb des TV-Players oder der \u00dcbersicht ausgew\u00e4hlt haben, haben Sie die M\u00f6glichkeit, \u00fcber die Option \"TV-Programm\" das aktuelle Programm des Senders einzusehen. W\u00e4hlen Sie hier die aktuelle Uhrzeit mit dem Steuerkreuz aus und best\u00e4tigen Sie mit \"Enter\", um den Sender wiederzugeben.\n\nVideo\n\nWenn Sie die Kategorie \"Video\" ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, werden Sie automatisch zu dem Video-Angebot im TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nTV-Welt\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"TV-Welt\" ausw\u00e4hlen, werden Sie automatisch in das TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nBeenden\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"Beenden\" w\u00e4hlen, schlie\u00dfen Sie den MobileTV Player.", false);
						return;
					case 5:
						openPortal();
						return;
					case 6:
						showExitPrompt("M\u00f6chten Sie MobileTV Player wirklich beenden?");
						return;
				}
				return;
			// Channel menu: item 1 starts saving the grid's selected channel as a favorite and
			// item 2 opens its detail panel with favoriteAction 2; the rest match the main menu
			// shifted by two.
			case 2:
				switch (channelMenu.selectedIndex) {
					case 1:
						startSaveFavorite();
						return;
					case 2:
						openSubMenu(channelList.getSelectedProgramId(), 2);
						break;
					case 3:
						openListMenu(2);
						return;
					case 4:
						showTextItem(MobileTVClient.termsBody, false);
						return;
					case 5:
						openSubscriptions();
						return;
					case 6:
						// Help
						showTextItem("TV-Home\n\nAuf der Startseite finden Sie links sechs TV - Kategorien, das Video-Angebot und die TV-\u00dcbersicht der einzelnen TV-Kan\u00e4le.\nMit dem Steuerkreuz k\u00f6nnen Sie zwischen den einzelnen Funktionen w\u00e4hlen und mit \"Enter\" best\u00e4tigen.\nMit dem rechten Softkey \"Beenden\" schlie\u00dfen Sie den MobileTV Player. Mit dem linken Softkey \u00f6ffnen Sie das \"Optionen\"-Men\u00fc.\nIn der Kategorie \"Favoriten\" haben Sie Zugriff auf Ihre neun bevorzugten Kan\u00e4le. Diese k\u00f6nnen Sie durch Auswahl eines Kanals in den anderen Kategorien und den Eintrag \"Als Favorit speichern\" im \"Optionen\"-Men\u00fc festlegen. Falls Sie einen bestimmen Kanal wieder entfernen m\u00f6chten, w\u00e4hlen Sie bitte im \"Optionen\" - Men\u00fc \"Aus Favoriten l\u00f6schen\". Nachdem Sie einen Kanal auf einer bestimmten Position abgelegt haben, k\u00f6nnen Sie diesen auch mit den Ziffertasten (1-9) starten.\n\nTV-Player\n\nIm TV-Player wird der ausgew\u00e4hlte Kanal wiedergegeben. Hier haben Sie die M\u00f6glichkeit, mit den Steuerkreuz - Funktionen \"hoch\" und \"runter\" zwischen den Kan\u00e4len w\u00e4hrend des laufenden Programms zu wechseln und sie mit \"Enter\" wiederzugeben.\nUm die Lautst\u00e4rke zu regeln, benutzen Sie die Steuerkreuz - Funktion \"links\", bis das Lautsprecher-Symbol erscheint und dann die Steuerkreuz - Funktionen \"hoch\" oder \"runter\". Zur Stummschaltung dr\u00fccken Sie hier \"Enter\". \u00dcber die anderen beiden Symbole k\u00f6nnen Sie auch bequem auf das TV - Programm oder die TV-\u00dcbersicht aller Kan\u00e4le zuzugreifen.\nIm Info - Bereich unter dem TV-Player werden der gew\u00e4hlte Sender und das laufende TV-Programm angezeigt.\n\nTV-\u00dcbersicht\n\nUnter der Option TV - \u00dcbersicht sehen Sie die aktuelle Programm - \u00dcbersicht aller TV-Kan\u00e4le. Sie haben hier die M\u00f6glichkeit, mit dem Steuerkreuz auf die einzelnen Kan\u00e4le und Programme zuzugreifen. Wenn Sie das Sender-Logo auf der linken Seite ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, \u00f6ffnet sich das detaillierte TV - Programm des Senders. Wenn Sie das Programm des Senders auf der rechten Seite ausw\u00e4hlen und \"Enter\" dr\u00fccken, wird der TV-Kanal direkt gestartet.\n\nTV-Programm\n\nWenn Sie einen Sender innerhalb des TV-Players oder der \u00dcbersicht ausgew\u00e4hlt haben, haben Sie die M\u00f6glichkeit, \u00fcber die Option \"TV-Programm\" das aktuelle Programm des Senders einzusehen. W\u00e4hlen Sie hier die aktuelle Uhrzeit mit dem Steuerkreuz aus und best\u00e4tigen Sie mit \"Enter\", um den Sender wiederzugeben.\n\nVideo\n\nWenn Sie die Kategorie \"Video\" ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, werden Sie automatisch zu dem Video-Angebot im TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nTV-Welt\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"TV-Welt\" ausw\u00e4hlen, werden Sie automatisch in das TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nBeenden\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"Beenden\" w\u00e4hlen, schlie\u00dfen Sie den MobileTV Player.", false);
						return;
					case 7:
						openPortal();
						return;
					case 8:
						showExitPrompt("M\u00f6chten Sie MobileTV Player wirklich beenden?");
						return;
				}
				return;
			// Favorites menu: on a placeholder cell it has the main menu's six items; otherwise
			// the remove and detail items come first. Both branches return, so control never falls
			// into case 4.
			case 3:
				if (channelList.placeholderShown) {
					switch (channelMenu.selectedIndex) {
						case 1:
							openListMenu(2);
							return;
						case 2:
							showTextItem(MobileTVClient.termsBody, false);
							return;
						case 3:
							openSubscriptions();
							return;
						case 4:
							// Help
							showTextItem("TV-Home\n\nAuf der Startseite finden Sie links sechs TV - Kategorien, das Video-Angebot und die TV-\u00dcbersicht der einzelnen TV-Kan\u00e4le.\nMit dem Steuerkreuz k\u00f6nnen Sie zwischen den einzelnen Funktionen w\u00e4hlen und mit \"Enter\" best\u00e4tigen.\nMit dem rechten Softkey \"Beenden\" schlie\u00dfen Sie den MobileTV Player. Mit dem linken Softkey \u00f6ffnen Sie das \"Optionen\"-Men\u00fc.\nIn der Kategorie \"Favoriten\" haben Sie Zugriff auf Ihre neun bevorzugten Kan\u00e4le. Diese k\u00f6nnen Sie durch Auswahl eines Kanals in den anderen Kategorien und den Eintrag \"Als Favorit speichern\" im \"Optionen\"-Men\u00fc festlegen. Falls Sie einen bestimmen Kanal wieder entfernen m\u00f6chten, w\u00e4hlen Sie bitte im \"Optionen\" - Men\u00fc \"Aus Favoriten l\u00f6schen\". Nachdem Sie einen Kanal auf einer bestimmten Position abgelegt haben, k\u00f6nnen Sie diesen auch mit den Ziffertasten (1-9) starten.\n\nTV-Player\n\nIm TV-Player wird der ausgew\u00e4hlte Kanal wiedergegeben. Hier haben Sie die M\u00f6glichkeit, mit den Steuerkreuz - Funktionen \"hoch\" und \"runter\" zwischen den Kan\u00e4len w\u00e4hrend des laufenden Programms zu wechseln und sie mit \"Enter\" wiederzugeben.\nUm die Lautst\u00e4rke zu regeln, benutzen Sie die Steuerkreuz - Funktion \"links\", bis das Lautsprecher-Symbol erscheint und dann die Steuerkreuz - Funktionen \"hoch\" oder \"runter\". Zur Stummschaltung dr\u00fccken Sie hier \"Enter\". \u00dcber die anderen beiden Symbole k\u00f6nnen Sie auch bequem auf das TV - Programm oder die TV-\u00dcbersicht aller Kan\u00e4le zuzugreifen.\nIm Info - Bereich unter dem TV-Player werden der gew\u00e4hlte Sender und das laufende TV-Programm angezeigt.\n\nTV-\u00dcbersicht\n\nUnter der Option TV - \u00dcbersicht sehen Sie die aktuelle Programm - \u00dcbersicht aller TV-Kan\u00e4le. Sie haben hier die M\u00f6glichkeit, mit dem Steuerkreuz auf die einzelnen Kan\u00e4le und Programme zuzugreifen. Wenn Sie das Sender-Logo auf der linken Seite ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, \u00f6ffnet sich das detaillierte TV - Programm des Senders. Wenn Sie das Programm des Senders auf der rechten Seite ausw\u00e4hlen und \"Enter\" dr\u00fccken, wird der TV-Kanal direkt gestartet.\n\nTV-Programm\n\nWenn Sie einen Sender innerhalb des TV-Players oder der \u00dcbersicht ausgew\u00e4hlt haben, haben Sie die M\u00f6glichkeit, \u00fcber die Option \"TV-Programm\" das aktuelle Programm des Senders einzusehen. W\u00e4hlen Sie hier die aktuelle Uhrzeit mit dem Steuerkreuz aus und best\u00e4tigen Sie mit \"Enter\", um den Sender wiederzugeben.\n\nVideo\n\nWenn Sie die Kategorie \"Video\" ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, werden Sie automatisch zu dem Video-Angebot im TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nTV-Welt\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"TV-Welt\" ausw\u00e4hlen, werden Sie automatisch in das TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nBeenden\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"Beenden\" w\u00e4hlen, schlie\u00dfen Sie den MobileTV Player.", false);
							return;
						case 5:
							openPortal();
							return;
						case 6:
							showExitPrompt("M\u00f6chten Sie MobileTV Player wirklich beenden?");
							return;
					}
					return;
				} else {
					switch (channelMenu.selectedIndex) {
						case 1:
							removeFromFavorites();
							return;
						case 2:
							openSubMenu(channelList.getSelectedProgramId(), 2);
							return;
						case 3:
							// TV overview
							openListMenu(2);
							return;
						case 4:
							showTextItem(MobileTVClient.termsBody, false);
							return;
						case 5:
							openSubscriptions();
							return;
						case 6:
							// Help
							showTextItem("TV-Home\n\nAuf der Startseite finden Sie links sechs TV - Kategorien, das Video-Angebot und die TV-\u00dcbersicht der einzelnen TV-Kan\u00e4le.\nMit dem Steuerkreuz k\u00f6nnen Sie zwischen den einzelnen Funktionen w\u00e4hlen und mit \"Enter\" best\u00e4tigen.\nMit dem rechten Softkey \"Beenden\" schlie\u00dfen Sie den MobileTV Player. Mit dem linken Softkey \u00f6ffnen Sie das \"Optionen\"-Men\u00fc.\nIn der Kategorie \"Favoriten\" haben Sie Zugriff auf Ihre neun bevorzugten Kan\u00e4le. Diese k\u00f6nnen Sie durch Auswahl eines Kanals in den anderen Kategorien und den Eintrag \"Als Favorit speichern\" im \"Optionen\"-Men\u00fc festlegen. Falls Sie einen bestimmen Kanal wieder entfernen m\u00f6chten, w\u00e4hlen Sie bitte im \"Optionen\" - Men\u00fc \"Aus Favoriten l\u00f6schen\". Nachdem Sie einen Kanal auf einer bestimmten Position abgelegt haben, k\u00f6nnen Sie diesen auch mit den Ziffertasten (1-9) starten.\n\nTV-Player\n\nIm TV-Player wird der ausgew\u00e4hlte Kanal wiedergegeben. Hier haben Sie die M\u00f6glichkeit, mit den Steuerkreuz - Funktionen \"hoch\" und \"runter\" zwischen den Kan\u00e4len w\u00e4hrend des laufenden Programms zu wechseln und sie mit \"Enter\" wiederzugeben.\nUm die Lautst\u00e4rke zu regeln, benutzen Sie die Steuerkreuz - Funktion \"links\", bis das Lautsprecher-Symbol erscheint und dann die Steuerkreuz - Funktionen \"hoch\" oder \"runter\". Zur Stummschaltung dr\u00fccken Sie hier \"Enter\". \u00dcber die anderen beiden Symbole k\u00f6nnen Sie auch bequem auf das TV - Programm oder die TV-\u00dcbersicht aller Kan\u00e4le zuzugreifen.\nIm Info - Bereich unter dem TV-Player werden der gew\u00e4hlte Sender und das laufende TV-Programm angezeigt.\n\nTV-\u00dcbersicht\n\nUnter der Option TV - \u00dcbersicht sehen Sie die aktuelle Programm - \u00dcbersicht aller TV-Kan\u00e4le. Sie haben hier die M\u00f6glichkeit, mit dem Steuerkreuz auf die einzelnen Kan\u00e4le und Programme zuzugreifen. Wenn Sie das Sender-Logo auf der linken Seite ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, \u00f6ffnet sich das detaillierte TV - Programm des Senders. Wenn Sie das Programm des Senders auf der rechten Seite ausw\u00e4hlen und \"Enter\" dr\u00fccken, wird der TV-Kanal direkt gestartet.\n\nTV-Programm\n\nWenn Sie einen Sender innerhalb des TV-Players oder der \u00dcbersicht ausgew\u00e4hlt haben, haben Sie die M\u00f6glichkeit, \u00fcber die Option \"TV-Programm\" das aktuelle Programm des Senders einzusehen. W\u00e4hlen Sie hier die aktuelle Uhrzeit mit dem Steuerkreuz aus und best\u00e4tigen Sie mit \"Enter\", um den Sender wiederzugeben.\n\nVideo\n\nWenn Sie die Kategorie \"Video\" ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, werden Sie automatisch zu dem Video-Angebot im TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nTV-Welt\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"TV-Welt\" ausw\u00e4hlen, werden Sie automatisch in das TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nBeenden\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"Beenden\" w\u00e4hlen, schlie\u00dfen Sie den MobileTV Player.", false);
							return;
						case 7:
							openPortal();
							return;
						case 8:
							showExitPrompt("M\u00f6chten Sie MobileTV Player wirklich beenden?");
							return;
					}
					return;
				}
			// Info menu, built by openListMenu for the EPG: item 1 leaves the EPG and opens the
			// detail panel for the list's selected channel with favoriteAction 3, so going back
			// returns to the list.
			case 4:
				switch (channelMenu.selectedIndex) {
					case 1:
						inEpg = false;
						openSubMenu(videoListPanel.selectedChannel.programId, 3);
						return;
					case 2:
						showTextItem(MobileTVClient.termsBody, false);
						return;
					case 3:
						openSubscriptions();
						return;
					case 4:
						// Help
						showTextItem("TV-Home\n\nAuf der Startseite finden Sie links sechs TV - Kategorien, das Video-Angebot und die TV-\u00dcbersicht der einzelnen TV-Kan\u00e4le.\nMit dem Steuerkreuz k\u00f6nnen Sie zwischen den einzelnen Funktionen w\u00e4hlen und mit \"Enter\" best\u00e4tigen.\nMit dem rechten Softkey \"Beenden\" schlie\u00dfen Sie den MobileTV Player. Mit dem linken Softkey \u00f6ffnen Sie das \"Optionen\"-Men\u00fc.\nIn der Kategorie \"Favoriten\" haben Sie Zugriff auf Ihre neun bevorzugten Kan\u00e4le. Diese k\u00f6nnen Sie durch Auswahl eines Kanals in den anderen Kategorien und den Eintrag \"Als Favorit speichern\" im \"Optionen\"-Men\u00fc festlegen. Falls Sie einen bestimmen Kanal wieder entfernen m\u00f6chten, w\u00e4hlen Sie bitte im \"Optionen\" - Men\u00fc \"Aus Favoriten l\u00f6schen\". Nachdem Sie einen Kanal auf einer bestimmten Position abgelegt haben, k\u00f6nnen Sie diesen auch mit den Ziffertasten (1-9) starten.\n\nTV-Player\n\nIm TV-Player wird der ausgew\u00e4hlte Kanal wiedergegeben. Hier haben Sie die M\u00f6glichkeit, mit den Steuerkreuz - Funktionen \"hoch\" und \"runter\" zwischen den Kan\u00e4len w\u00e4hrend des laufenden Programms zu wechseln und sie mit \"Enter\" wiederzugeben.\nUm die Lautst\u00e4rke zu regeln, benutzen Sie die Steuerkreuz - Funktion \"links\", bis das Lautsprecher-Symbol erscheint und dann die Steuerkreuz - Funktionen \"hoch\" oder \"runter\". Zur Stummschaltung dr\u00fccken Sie hier \"Enter\". \u00dcber die anderen beiden Symbole k\u00f6nnen Sie auch bequem auf das TV - Programm oder die TV-\u00dcbersicht aller Kan\u00e4le zuzugreifen.\nIm Info - Bereich unter dem TV-Player werden der gew\u00e4hlte Sender und das laufende TV-Programm angezeigt.\n\nTV-\u00dcbersicht\n\nUnter der Option TV - \u00dcbersicht sehen Sie die aktuelle Programm - \u00dcbersicht aller TV-Kan\u00e4le. Sie haben hier die M\u00f6glichkeit, mit dem Steuerkreuz auf die einzelnen Kan\u00e4le und Programme zuzugreifen. Wenn Sie das Sender-Logo auf der linken Seite ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, \u00f6ffnet sich das detaillierte TV - Programm des Senders. Wenn Sie das Programm des Senders auf der rechten Seite ausw\u00e4hlen und \"Enter\" dr\u00fccken, wird der TV-Kanal direkt gestartet.\n\nTV-Programm\n\nWenn Sie einen Sender innerhalb des TV-Players oder der \u00dcbersicht ausgew\u00e4hlt haben, haben Sie die M\u00f6glichkeit, \u00fcber die Option \"TV-Programm\" das aktuelle Programm des Senders einzusehen. W\u00e4hlen Sie hier die aktuelle Uhrzeit mit dem Steuerkreuz aus und best\u00e4tigen Sie mit \"Enter\", um den Sender wiederzugeben.\n\nVideo\n\nWenn Sie die Kategorie \"Video\" ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, werden Sie automatisch zu dem Video-Angebot im TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nTV-Welt\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"TV-Welt\" ausw\u00e4hlen, werden Sie automatisch in das TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nBeenden\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"Beenden\" w\u00e4hlen, schlie\u00dfen Sie den MobileTV Player.", false);
						return;
					case 5:
						showExitPrompt("M\u00f6chten Sie MobileTV Player wirklich beenden?");
						return;
				}
				return;
			// Help menu, built by openSubMenu for the detail panel; it has no channel items.
			case 5:
				switch (channelMenu.selectedIndex) {
					case 1:
						showTextItem(MobileTVClient.termsBody, false);
						return;
					case 2:
						openSubscriptions();
						return;
					case 3:
						// Help
						showTextItem("TV-Home\n\nAuf der Startseite finden Sie links sechs TV - Kategorien, das Video-Angebot und die TV-\u00dcbersicht der einzelnen TV-Kan\u00e4le.\nMit dem Steuerkreuz k\u00f6nnen Sie zwischen den einzelnen Funktionen w\u00e4hlen und mit \"Enter\" best\u00e4tigen.\nMit dem rechten Softkey \"Beenden\" schlie\u00dfen Sie den MobileTV Player. Mit dem linken Softkey \u00f6ffnen Sie das \"Optionen\"-Men\u00fc.\nIn der Kategorie \"Favoriten\" haben Sie Zugriff auf Ihre neun bevorzugten Kan\u00e4le. Diese k\u00f6nnen Sie durch Auswahl eines Kanals in den anderen Kategorien und den Eintrag \"Als Favorit speichern\" im \"Optionen\"-Men\u00fc festlegen. Falls Sie einen bestimmen Kanal wieder entfernen m\u00f6chten, w\u00e4hlen Sie bitte im \"Optionen\" - Men\u00fc \"Aus Favoriten l\u00f6schen\". Nachdem Sie einen Kanal auf einer bestimmten Position abgelegt haben, k\u00f6nnen Sie diesen auch mit den Ziffertasten (1-9) starten.\n\nTV-Player\n\nIm TV-Player wird der ausgew\u00e4hlte Kanal wiedergegeben. Hier haben Sie die M\u00f6glichkeit, mit den Steuerkreuz - Funktionen \"hoch\" und \"runter\" zwischen den Kan\u00e4len w\u00e4hrend des laufenden Programms zu wechseln und sie mit \"Enter\" wiederzugeben.\nUm die Lautst\u00e4rke zu regeln, benutzen Sie die Steuerkreuz - Funktion \"links\", bis das Lautsprecher-Symbol erscheint und dann die Steuerkreuz - Funktionen \"hoch\" oder \"runter\". Zur Stummschaltung dr\u00fccken Sie hier \"Enter\". \u00dcber die anderen beiden Symbole k\u00f6nnen Sie auch bequem auf das TV - Programm oder die TV-\u00dcbersicht aller Kan\u00e4le zuzugreifen.\nIm Info - Bereich unter dem TV-Player werden der gew\u00e4hlte Sender und das laufende TV-Programm angezeigt.\n\nTV-\u00dcbersicht\n\nUnter der Option TV - \u00dcbersicht sehen Sie die aktuelle Programm - \u00dcbersicht aller TV-Kan\u00e4le. Sie haben hier die M\u00f6glichkeit, mit dem Steuerkreuz auf die einzelnen Kan\u00e4le und Programme zuzugreifen. Wenn Sie das Sender-Logo auf der linken Seite ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, \u00f6ffnet sich das detaillierte TV - Programm des Senders. Wenn Sie das Programm des Senders auf der rechten Seite ausw\u00e4hlen und \"Enter\" dr\u00fccken, wird der TV-Kanal direkt gestartet.\n\nTV-Programm\n\nWenn Sie einen Sender innerhalb des TV-Players oder der \u00dcbersicht ausgew\u00e4hlt haben, haben Sie die M\u00f6glichkeit, \u00fcber die Option \"TV-Programm\" das aktuelle Programm des Senders einzusehen. W\u00e4hlen Sie hier die aktuelle Uhrzeit mit dem Steuerkreuz aus und best\u00e4tigen Sie mit \"Enter\", um den Sender wiederzugeben.\n\nVideo\n\nWenn Sie die Kategorie \"Video\" ausw\u00e4hlen und mit \"Enter\" best\u00e4tigen, werden Sie automatisch zu dem Video-Angebot im TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nTV-Welt\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"TV-Welt\" ausw\u00e4hlen, werden Sie automatisch in das TV-Welt Portal weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die M\u00f6glichkeit in den MobileTV Player zur\u00fcckzukehren.\n\nBeenden\n\nWenn Sie unter \"Optionen\" den Men\u00fcpunkt \"Beenden\" w\u00e4hlen, schlie\u00dfen Sie den MobileTV Player.", false);
						return;
					case 4:
						showExitPrompt("M\u00f6chten Sie MobileTV Player wirklich beenden?");
						return;
				}
				return;
		}
	}

	/**
	 * Paints the main menu
	 *
	 * @param g Graphics to draw on for this canvas
	 */
	private void render(final Graphics g) {
		// The clip is reset to the whole canvas before each layer, because the panels and the
		// highlight step below narrow it and later layers must draw everywhere.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(255, 255, 255);
		// Clearing to white each frame wipes the previous frame from the off-screen buffer.
		g.fillRect(0, 0, getWidth(), getHeight());
		if (inEpg) {
			videoListPanel.paint(g);
			g.setClip(0, 0, getWidth(), getHeight());
		} else if (inFavourites) {
			favoritePanel.drawEpg(g);
			g.setClip(0, 0, getWidth(), getHeight());
		} else {
			// Anchor 20 is TOP | LEFT; the plain strip sits at x 0 and the background starts at x
			// 30, to its right.
			g.drawImage(naviOffIcon, 0, 0, 20);
			g.drawImage(backgroundImage, 30, 0, 20);

			// Draw mark icon
			g.setClip(0, Layout.xPositions[selectedCategory], 31, Layout.widths[selectedCategory]);
			// Drawn at the same origin as the plain strip but clipped to the selected category's
			// band, 31 pixels wide, so only that band looks highlighted.
			g.drawImage(naviOnIcon, 0, 0, 20);
			g.setClip(0, 0, getWidth(), getHeight());

			// title and explanation for EPG and video entries
			switch (selectedCategory) {
				// Categories 6 and 7 show a title, a separator line when ChannelGrid.lineImage is
				// loaded, a centred icon (anchor 3 is HCENTER | VCENTER) and a description.
				case 6:
					epgTitle.draw(32, 20, g);
					if (ChannelGrid.lineImage != null) {
						g.drawImage(ChannelGrid.lineImage, 100, 55, 17);
					}
					g.drawImage(tvIcon, 100, 95, 3);
					epgText.draw(100, 125, g);
					break;
				case 7:
					videoTitle.draw(32, 20, g);
					if (ChannelGrid.lineImage != null) {
						g.drawImage(ChannelGrid.lineImage, 100, 55, 17);
					}
					g.drawImage(vodIcon, 100, 95, 3);
					videoText.draw(100, 125, g);
					break;
			}
			g.setClip(0, 0, getWidth(), getHeight());

			// Draw red surrounding frame
			if (isLeftColumn && selectedCategory < 6) {
				// The frame is drawn only while the category column has focus and the category has
				// a grid.
				drawBorder(g, 0);
			}
			// Called on every main-view frame, including categories 6 and 7, where visible has
			// been cleared.
			channelList.draw(g);
		}

		// Soft keys, menu and overlays are drawn after the view, so they appear on top in every
		// mode.
		softKeys.paint(g, 0, getHeight() - CommandBar.getHeight());
		if (channelMenu.shown) {
			// Locked on channelMenu, as the build methods are, so a frame never draws a menu that
			// the key thread has only half rebuilt.
			synchronized (channelMenu) {
				// The menu sits with its bottom edge on top of the command bar, sized by the
				// values cached at the last rebuild.
				channelMenu.drawMenu(g, 0, getHeight() - CommandBar.getHeight() - menuHeight, menuWidth, menuHeight);
				if (channelMenu.animating) {
					g.setClip(0, 0, getWidth(), getHeight());
				}
			}
		}
		if (overlayOpen) {
			overlayMenu.paint(g, 0, 0, getWidth(), getHeight() - CommandBar.getHeight());
		}
		// While a favorite is being saved, the prompt fills a 60 pixel band at the top, so the
		// favorites grid stays visible below it.
		if (saveFavoriteMode) {
			overlayMenu.paint(g, 0, 0, getWidth(), 60);
		}
	}

	// paints the border for the selected category
	private void drawBorder(final Graphics g, final int offset) {
		// draw red surrounding frame
		g.setColor(255, 0, 0);
		// offset moves the lines inward, and the only shown caller passes 0. Categories 4 and 5
		// draw their tab 2 pixels higher; render calls this only for categories below 6.
		int screenOffset = 0;
		if (selectedCategory > 3) {
			screenOffset = -2;
		}
		// startY and endY are the top and bottom of the selected category's tab on the left, taken
		// from the shared Layout tables.
		int startY = Layout.xPositions[0] + Layout.altRowOffsets[selectedCategory] + screenOffset;
		int endY = Layout.rowOffsets[selectedCategory] + Layout.xPositions[1] + screenOffset;
		// draw upper frame line
		if (selectedCategory > 0) {
			g.drawLine(28 + offset, 18 + offset, 32 + offset, 15 + offset);
			g.drawLine(28 + offset, 18, 28 + offset, startY);
		} else {
			g.drawLine(32, 15 + offset, 28, 15 + offset);
		}
		// Below the tab, the left edge of the channel area goes on down to y 176.
		g.drawLine(28 + offset, endY, 28 + offset, 176);
		// These lines outline the tab: its top and bottom edges, bevelled corners and its left
		// edge at x 2.
		g.drawLine(3, startY + offset, 28, startY + offset);
		g.drawLine(3, endY - offset, 28, endY - offset);
		g.drawLine(3 + offset, startY + offset, 2 + offset, startY + 2 + offset);
		g.drawLine(3 + offset, endY - offset, 2 + offset, endY - 2 - offset);
		g.drawLine(2 + offset, startY + 2, 2 + offset, endY - 2);
		// draw the frame around the channel area
		g.drawLine(32, 15 + offset, 169, 15 + offset);
		g.drawLine(169 - offset, 15 + offset, 172 - offset, 18 + offset);
		g.drawLine(172 - offset, 18, 172 - offset, 176);
		g.drawLine(172 - offset, 176 - offset, 169 - offset, 179 - offset);
		g.drawLine(169, 179 - offset, 32, 179 - offset);
		g.drawLine(32 + offset, 179 - offset, 28 + offset, 176 - offset);
	}

	/**
	 * Handle key presses for menu
	 */
	public final synchronized void keyPressed(final int keyCode) {
		// Digits are handled first. Their codes match none of the cases in the second switch, so a
		// digit press only does its digit action.
		if (saveFavoriteMode) {
			switch (keyCode) {
				case Canvas.KEY_NUM1:
					// Slots are zero-based here, so key 1 saves slot 0, while playFavorite gets 1
					// for the same key.
					saveFavorite(0);
					break;
				case Canvas.KEY_NUM2:
					saveFavorite(1);
					break;
				case Canvas.KEY_NUM3:
					saveFavorite(2);
					break;
				case Canvas.KEY_NUM4:
					saveFavorite(3);
					break;
				case Canvas.KEY_NUM5:
					saveFavorite(4);
					break;
				case Canvas.KEY_NUM6:
					saveFavorite(5);
					break;
				case Canvas.KEY_NUM7:
					saveFavorite(6);
					break;
				case Canvas.KEY_NUM8:
					saveFavorite(7);
					break;
				case Canvas.KEY_NUM9:
					saveFavorite(8);
					break;
			}
		} else {
			switch (keyCode) {
				case Canvas.KEY_NUM1:
					// Outside save mode, a digit only queues the favorite; the channel starts in
					// keyReleased.
					playFavorite(1);
					break;
				case Canvas.KEY_NUM2:
					playFavorite(2);
					break;
				case Canvas.KEY_NUM3:
					playFavorite(3);
					break;
				case Canvas.KEY_NUM4:
					playFavorite(4);
					break;
				case Canvas.KEY_NUM5:
					playFavorite(5);
					break;
				case Canvas.KEY_NUM6:
					playFavorite(6);
					break;
				case Canvas.KEY_NUM7:
					playFavorite(7);
					break;
				case Canvas.KEY_NUM8:
					playFavorite(8);
					break;
				case Canvas.KEY_NUM9:
					playFavorite(9);
					break;
			}
		}
		switch (keyCode) {
			// This key draws the left soft key pressed for 50 ms through inputMode 2, then closes
			// the topmost layer: dialog or save prompt, options menu, EPG, detail panel. With none
			// open it shows the exit prompt.
			case -7:
				softKeys.pressLeft();
				lastActionTime = System.currentTimeMillis();
				inputMode = 2;
				if (overlayOpen || saveFavoriteMode) {
					dialogHandler.cancel();
					break;
				} else {
					// Hide the soft menu
					if (channelMenu.shown) {
						channelMenu.close();
						softKeys.releaseLeft();
						break;
					} else if (inEpg) {
						// Hide the EPG
						switch (listAction) {
							// listAction 1 returns to the main view and then to the player screen,
							// 2 returns to the main view, 3 goes back to the detail panel. Leaving
							// a view rebuilds the menu for where focus lands: main menu in the
							// category column, else the favorites or channel menu.
							case 1:
								inEpg = false;
								softKeys.setRightLabel("Beenden");
								if (selectedCategory < 6) {
									channelList.visible = true;
								}
								if (isLeftColumn) {
									buildMainMenu();
								} else {
									if (selectedCategory == 0) {
										buildFavoriteMenu();
									} else {
										buildChannelMenu();
									}
								}
								client.showPlayerScreen();
								break;
							case 2:
								inEpg = false;
								softKeys.setRightLabel("Beenden");
								if (selectedCategory < 6) {
									channelList.visible = true;
								}
								if (isLeftColumn) {
									buildMainMenu();
								} else {
									if (selectedCategory == 0) {
										buildFavoriteMenu();
									} else {
										buildChannelMenu();
									}
								}
								break;
							case 3:
								inEpg = false;
								openSubMenu(favoritePanel.getChannelName(), 3);
								break;
							default:
								break;
						}

					} else if (inFavourites) {
						// Hide the favoriteList
						switch (favoriteAction) {
							// favoriteAction records where the detail panel was opened from: 1
							// returns to the main view and then the player, 2 to the main view, 3
							// to the EPG list with the listAction it had.
							case 1:
								inFavourites = false;
								softKeys.setRightLabel("Beenden");
								if (selectedCategory < 6) {
									channelList.visible = true;
								}
								if (isLeftColumn) {
									buildMainMenu();
								} else {
									if (selectedCategory == 0) {
										buildFavoriteMenu();
									} else {
										buildChannelMenu();
									}
								}
								client.showPlayerScreen();
								break;
							case 2:
								inFavourites = false;
								softKeys.setRightLabel("Beenden");
								if (selectedCategory < 6) {
									channelList.visible = true;
								}
								if (isLeftColumn) {
									buildMainMenu();
								} else {
									if (selectedCategory == 0) {
										buildFavoriteMenu();
									} else {
										buildChannelMenu();
									}
								}
								break;
							case 3:
								inFavourites = false;
								switch (listAction) {
									case 1:
										openListMenu(1);
										break;
									case 2:
										openListMenu(2);
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}

					} else {
						// Show the exit dialog
						showExitPrompt("M\u00f6chten Sie MobileTV Player wirklich beenden?");
					}
					break;
				}
			// This key confirms an open dialog, or else toggles the options menu; in save mode it
			// does nothing. Restarting lastKeyTime makes the polling path ignore held directions
			// for 200 ms after a confirm, once any key has been polled.
			case -6:
				if (saveFavoriteMode) {
					break;
				} else {
					// If overlay is shown we ok it
					if (overlayOpen) {
						lastKeyTime = System.currentTimeMillis();
						overlayOpen = false;
						softKeys.pressLeft();
						dialogHandler.confirm();
						channelMenu.close();
						break;
					} else if (channelMenu.shown) {
						channelMenu.close();
						softKeys.releaseLeft();
						break;
					} else {
						channelMenu.expand();
						softKeys.pressLeft();
						break;
					}
				}
			// This key blocks polled input for 850 ms through inputMode 4, then acts on the
			// topmost layer. An open menu with an item other than the heading runs that item; with
			// the heading selected, the EPG and main view paths below close the menu.
			case -5:
				lastActionTime = System.currentTimeMillis();
				inputMode = 4;
				if (channelMenu.shown && channelMenu.selectedIndex != 0) {
					activateMenuItem();
					break;
				} else {
					if (inEpg) {
						if (channelMenu.shown) {
							channelMenu.close();
							softKeys.releaseLeft();
						}
						// With the arrows swapped, the EPG opens the detail panel for the selected
						// channel with favoriteAction 3; otherwise listAction 2 opens the channel
						// and 1 shows it.
						if (videoListPanel.arrowsSwapped) {
							inEpg = false;
							openSubMenu(videoListPanel.selectedChannel.programId, 3);
							break;
						}
						if (listAction == 2) {
							client.openChannel(videoListPanel.selectedChannel.programId);
						}
						if (listAction == 1) {
							client.showChannel(videoListPanel.selectedChannel.programId);
							break;
						}
						break;
					}
					// start either the favorite or the selected channel
					if (inFavourites) {
						// In the detail panel only row 0 reacts: favoriteAction 2 opens the
						// channel, and 3 follows listAction as in the EPG.
						if (favoritePanel.selectedRow == 0) {
							if (favoriteAction == 3) {
								if (listAction == 2) {
									client.openChannel(favoritePanel.getChannelName());
									break;
								}
								if (listAction == 1) {
									client.showChannel(favoritePanel.getChannelName());
									break;
								}
							} else if (favoriteAction == 2) {
								client.openChannel(favoritePanel.getChannelName());
								break;
							}
						}
						break;
					}
					if (channelMenu.shown) {
						channelMenu.close();
						softKeys.releaseLeft();
					}
					// Category 6 opens the TV overview; 7 hands a portal address to the platform
					// and ignores a failed request.
					switch (selectedCategory) {
						case 6:
							// Show TV overview
							openListMenu(2);
							return;
						case 7:
							try {
								// Launch video portal
								client.platformRequest("http://portal.example/cae/menu.do?nodeName=video");
							} catch (ConnectionNotFoundException e) {
							}
							return;
						default:
							// If we are browsing then we select the current category
							if (isLeftColumn) {
								if (MobileTVClient.getChannelsInCategory(selectedCategory).length <= 0) {
									return;
								}
								isLeftColumn = false;
								if (selectedCategory == 0) {
									buildFavoriteMenu();
								} else {
									buildChannelMenu();
								}
								channelList.setFavoriteMode(isLeftColumn);
								columnOffset = 0;
							} else {
								// In favorites an empty cell has no program id, so nothing opens;
								// the other categories always pass the selected id.
								if (selectedCategory != 0 || channelList.getSelectedProgramId() != null) {
									client.openChannel(channelList.getSelectedProgramId());
								}
							}
							return;
					}
				}
			// Pound and star are accepted but do nothing.
			case Canvas.KEY_POUND:
				break;
			case Canvas.KEY_STAR:
				break;
		}
	}

	/**
	 * number is 1–9, as printed on the key. Input is then blocked for 850 ms through inputMode 3.
	 * The channel starts when the key comes up, so this canvas gets the release and no key stays
	 * held in its key states.
	 */
	private void playFavorite(final int number) {
		lastActionTime = System.currentTimeMillis();
		inputMode = 3;
		favoriteOnRelease = number;
	}

	/**
	 * Any key release starts a queued favorite, not only the digit's own release;
	 * favoriteOnRelease is cleared, so one press starts one channel.
	 */
	public final synchronized void keyReleased(final int keyCode) {
		if (favoriteOnRelease > 0) {
			client.selectFavourite(favoriteOnRelease);
			favoriteOnRelease = 0;
		}
	}

	/**
	 * back runs first to leave save mode, so the 850 ms block of inputMode 3 applies to normal
	 * input afterwards. number is the zero-based slot, 0 to 8, and selectedChannel is the id
	 * stored by startSaveFavorite.
	 */
	private void saveFavorite(final int number) {
		back();
		lastActionTime = System.currentTimeMillis();
		inputMode = 3;
		client.setFavourite(number, selectedChannel);
		// Reloading tab 0 shows the new favorite at once when the favorites grid is on screen.
		if (selectedCategory == 0) {
			channelList.loadTab(0);
		}
	}
	// dialog logic

	public final void showInfo(final String heading1, final String heading2) {
		// showInfo and showChoice fill the same update dialog and differ only in the flag passed,
		// which is true for showChoice.
		dialogHandler.showUpdate(false, heading1, heading2);
		overlayOpen = true;
	}

	public final void showChoice(final String heading1, final String heading2) {
		dialogHandler.showUpdate(true, heading1, heading2);
		overlayOpen = true;
	}

	/**
	 * Public so other code can report results on this canvas; setting overlayOpen sends up, down
	 * and the confirm key to the dialog.
	 */
	public final void showMessage(final String message) {
		dialogHandler.showSuccess(message);
		overlayOpen = true;
	}

	public final void showNotice(final String message) {
		dialogHandler.showClose(message);
		overlayOpen = true;
	}

	/**
	 * Shows terms or help text in the scrollable overlay; the confirm key closes it through
	 * dialogHandler.confirm.
	 */
	private void showTextItem(final String text, final boolean showClose) {
		dialogHandler.showMessage(text, showClose);
		overlayOpen = true;
	}

	/**
	 * Exit goes through a yes/no dialog; the confirm key calls dialogHandler.confirm and the key
	 * handled first in keyPressed cancels.
	 */
	private void showExitPrompt(final String message) {
		dialogHandler.showYesNo(message);
		overlayOpen = true;
	}

	/**
	 * Resets menu from subscreen or dialog
	 */
	public final void back() {
		// Leaves any dialog or save mode. The right label becomes Zurück while the EPG or detail
		// panel stays open beneath the dialog, else Beenden.
		overlayOpen = false;
		saveFavoriteMode = false;
		softKeys.setLeftLabel("Optionen");
		// set right key back to default value if text screen is hidden
		if (!inEpg && !inFavourites) {
			softKeys.setRightLabel("Beenden");
		} else {
			softKeys.setRightLabel("Zur\u00fcck");
		}
	}

	/**
	 * menuType is set before the null check, so it names this menu even when channelMenu does not
	 * exist yet and no items are added.
	 */
	private void buildMainMenu() {
		menuType = 1;
		if (channelMenu == null) {
			return;
		}
		// Clearing and refilling happen under the channelMenu lock that render also takes, and the
		// cached size is updated in the same block.
		synchronized (channelMenu) {
			channelMenu.clear();
			channelMenu.addItem("Auswahl");
			channelMenu.addItem("TV-\u00dcbersicht");
			channelMenu.addItem("Nutzungsbedingungen");
			channelMenu.addItem("Meine Abos");
			channelMenu.addItem("Hilfe");
			channelMenu.addItem("TV-Welt");
			channelMenu.addItem("Beenden");
			menuHeight = channelMenu.getHeight();
			menuWidth = channelMenu.getWidth();
		}
	}

	/**
	 * Built when focus enters the grid of categories 1 to 5.
	 */
	private void buildChannelMenu() {
		menuType = 2;
		if (channelMenu == null) {
			return;
		}
		synchronized (channelMenu) {
			channelMenu.clear();
			channelMenu.addItem("Auswahl");
			channelMenu.addItem("Als Favorit ablegen");
			channelMenu.addItem("TV-Programm");
			channelMenu.addItem("TV-\u00dcbersicht");
			channelMenu.addItem("Nutzungsbedingungen");
			channelMenu.addItem("Meine Abos");
			channelMenu.addItem("Hilfe");
			channelMenu.addItem("TV-Welt");
			channelMenu.addItem("Beenden");
			menuHeight = channelMenu.getHeight();
			menuWidth = channelMenu.getWidth();
		}
	}

	/**
	 * Built by openListMenu while the EPG list is shown.
	 */
	private void buildInfoMenu() {
		menuType = 4;
		if (channelMenu == null) {
			return;
		}
		synchronized (channelMenu) {
			channelMenu.clear();
			channelMenu.addItem("Auswahl");
			channelMenu.addItem("TV-Programm");
			channelMenu.addItem("Nutzungsbedingungen");
			channelMenu.addItem("Meine Abos");
			channelMenu.addItem("Hilfe");
			channelMenu.addItem("Beenden");
			menuHeight = channelMenu.getHeight();
			menuWidth = channelMenu.getWidth();
		}
	}

	/**
	 * Built by openSubMenu while the detail panel is shown.
	 */
	private void buildHelpMenu() {
		menuType = 5;
		if (channelMenu == null) {
			return;
		}
		synchronized (channelMenu) {
			channelMenu.clear();
			channelMenu.addItem("Auswahl");
			channelMenu.addItem("Nutzungsbedingungen");
			channelMenu.addItem("Meine Abos");
			channelMenu.addItem("Hilfe");
			channelMenu.addItem("Beenden");
			menuHeight = channelMenu.getHeight();
			menuWidth = channelMenu.getWidth();
		}
	}

	/**
	 * There are two item sets, chosen by whether the selected cell is a placeholder.
	 * processKeyStates rebuilds this menu whenever placeholderShown flips during a move, and
	 * activateMenuItem reads the same flag to pick the matching index table.
	 */
	private void buildFavoriteMenu() {
		menuType = 3;
		if (channelMenu == null) {
			return;
		}
		synchronized (channelMenu) {
			channelMenu.clear();
			channelMenu.addItem("Auswahl");
			if (channelList.placeholderShown) {
				channelMenu.addItem("TV-\u00dcbersicht");
				channelMenu.addItem("Nutzungsbedingungen");
				channelMenu.addItem("Meine Abos");
				channelMenu.addItem("Hilfe");
				channelMenu.addItem("TV-Welt");
				channelMenu.addItem("Beenden");
			} else {
				channelMenu.addItem("Aus Favoriten l\u00f6schen");
				channelMenu.addItem("TV-Programm");
				channelMenu.addItem("TV-\u00dcbersicht");
				channelMenu.addItem("Nutzungsbedingungen");
				channelMenu.addItem("Meine Abos");
				channelMenu.addItem("Hilfe");
				channelMenu.addItem("TV-Welt");
				channelMenu.addItem("Beenden");
			}
			menuHeight = channelMenu.getHeight();
			menuWidth = channelMenu.getWidth();
		}
	}

	/**
	 * A ConnectionNotFoundException from platformRequest is ignored, so the screen stays as it
	 * was.
	 */
	private void openPortal() {
		try {
			client.platformRequest("http://portal.example");
		} catch (ConnectionNotFoundException e) {
		}
	}

	/**
	 * Same pattern as openPortal, with the subscriptions address.
	 */
	private void openSubscriptions() {
		try {
			client.platformRequest("http://portal.example/cae/menu.do?nodeName=abos");
		} catch (ConnectionNotFoundException e) {
		}
	}

	/**
	 * Rebuilding after the removal matters because the cell may now be a placeholder, which uses
	 * the shorter favorites menu.
	 */
	private void removeFromFavorites() {
		client.removeFavourite(channelList.getSelectedProgramId());
		if (selectedCategory == 0) {
			channelList.loadTab(0);
			buildFavoriteMenu();
		}
	}

	/**
	 * favAction is stored for the back and select keys. The help menu replaces whatever menu was
	 * built, the grid is hidden and the right soft key becomes Zurück.
	 */
	public final void openSubMenu(final String channelId, final int favAction) {
		favoriteAction = favAction;
		buildHelpMenu();
		favoritePanel.loadChannel(channelId);
		channelList.visible = false;
		inFavourites = true;
		softKeys.setRightLabel("Zur\u00fcck");
	}

	/**
	 * The prompt looks up the selected channel by id, so getSelectedProgramId must return an id
	 * that MobileTVClient.getChannel knows. The view then switches to the favorites tab with the
	 * category column focused, so the slots are visible while 1 to 9 are pressed.
	 */
	private void startSaveFavorite() {
		dialogHandler.showConfirmCancel("Dr\u00fccken Sie bitte 1-9 um den Kanal " + MobileTVClient.getChannel(channelList.getSelectedProgramId()).channelName + " zu speichern");
		saveFavoriteMode = true;
		selectedChannel = channelList.getSelectedProgramId();
		// The category is set straight to favorites, and the main menu matches the focused
		// category column.
		selectedCategory = 0;
		buildMainMenu();
		channelList.setFavoriteMode(true);
		channelList.loadTab(0);
		channelList.visible = true;
		isLeftColumn = true;
	}

	/**
	 * Refreshes the EPG before showing the list, without moving lastRefreshTime. action becomes
	 * listAction: with 1, select shows the channel and back goes on to the player screen; with 2,
	 * select opens the channel and back returns to the main view.
	 */
	public final void openListMenu(final int action) {
		MobileTVClient.refreshEpg();
		listAction = action;
		buildInfoMenu();
		channelList.visible = false;
		inEpg = true;
		softKeys.setRightLabel("Zur\u00fcck");
	}
}
