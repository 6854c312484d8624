import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main player screen of the client. It requests the channel token from
 * the server, starts the VideoPlayerThread and handles drawing and key
 * input while a channel is shown.
 */
public final class TvPlayer implements Runnable, Navigator {
	
	/** How long the volume bars stay on screen after a volume change. */
	private long frameIntervalMs = 2000;
	
	/** Midlet instance. */
	private MobileTVClient midlet;

	/** Index of the current channel. */
	public int channelIndex = 1;

	/** Thread to retrieve information from the server. Currently
	 * only used for the token. */
	private static Thread tokenThread;

	/** Request object used to contact the server. */
	private static HttpRequest tokenRequest;

	/** Channel chooser menu. */
	private ChannelController channelMenu;

	// Boolean flags used to control run state

	/** True while the token response has not been processed yet. */
	public boolean awaitingResponse = false;

	/** The main loop in run() keeps going while this is true. */
	public volatile boolean running = true;

	/** Index into the menu array - indicates the currently active menu. */
	public int menuState = 0;
	
	/** Used to know whether we have to show the loading screen */
	private boolean dataReady = false;
		
	/** Whether the audio is muted. */
	private boolean playing = false;

	/** Kind of the last handled key, used for the repeat delay; -1 until a
	 * key was handled. */
	private int keyRepeatState = -1;

	/** Used to control the key repeats. */
	private long lastKeyTime = 0;
	
	/** Will contain the frames for the buffering animation. */
	private Image[] bufferFrames;
	
	/** Will contain the background for the buffering screen */
	private Image bufferBackground;
	
	/** Current frame of the buffering animation. */
	private int bufferFrame = 0;
	
	/** Last time the frame was changed. */
	private long lastFrameTime = 0;
	
	/** This is needed to precisely position the single frames. */
	private static final int[][] bufferFramePositions = {{121, 54}, {127, 70}, {40, 104}, {14, 70}, {23, 51}};

	/** Time when the data state last changed. */
	private long loadStartTime = 0;

	/** Video player. */
	private VideoPlayerThread poller;

	/** Whether the volume bars are shown. */
	private boolean tuning = false;

	/** Time when the volume bars were shown. */
	private long tuningStartTime = 0;

	/** The four values representing the volume bars. */
	public boolean[] signalBars = {false, false, false, false};

	/** Indicates whether this thread has finished its work. */
	public volatile boolean finished = true;

	// Objects used to draw the interface.

	/** Options menu. */
	private SoftMenu mainMenu = null;

	/** Current volume level (0-100) */
	private int signalLevel = 100;

	/** Array of the channel identifier codes (from the server). */
	public String[] channelCodes = null;

	/** Soft key bar object so we can draw text at the bottom of the screen. */
	private CommandBar softKeys = null;

	/** Panel listing the entries returned by the server. */
	private MenuScreen programView;		

	private boolean programVisible = false;		

	private int mainMenuHeight;
	private int mainMenuWidth;
	
	/** The panel used to display messages. */
	private ScrollPanel infoPanel;

	private DialogController dialogController;

	/** True while a dialog is displayed. */
	private boolean dialogShown = false;

	/** The canvas on which all drawing operations take place. */
	public PlayerCanvas canvas = null;

	/** Only allow channel changes in a 1-second frequency. */
	private long lastChannelChangeTime = 0;
		
	/** True if the player was suspended while the PIN form was shown. */
	private boolean suspended;

	/** Channel to be started once the next patch (token) is received. */
	public int pendingChannel = 0;
	
	/** Set while another screen is shown; the main loop then waits until
	 *  it is notified. */
	private boolean waitingInput = false;

	private String purchaseUrl;

	/** Set while a dialog opened from the program view is shown. */
	private boolean pinPending;

	/** The player stops when the current dialog is dismissed. */
	private boolean alertPending;

	/** We are pausing the player e.g. to use the menuScreen, so we do not
	 * want the app to pause. */
	private boolean ignoreHide = false;

	/** Set when the canvas was hidden while playing, so the app is paused
	 * once it is shown again. */
	public boolean pausedForHide = false;

	/** Used to hide, e.g. when full screen mode.*/
	private boolean menuHidden = false;

	/** Creates the player screen for the given midlet. */
	public TvPlayer(MobileTVClient midlet) {
		this.midlet = midlet;
		canvas = new PlayerCanvas(this);
		
		// Create a new HttpRequest, which will be used to contact the server.
		tokenRequest = new HttpRequest("https://ptv.tvservice.example/mtv/", midlet
				.getVersion());
		channelMenu = new ChannelController(midlet, this);
		// The fonts are provided by midlet. 
		softKeys = new CommandBar("Optionen", "TV Home", midlet.fontBoldBlack, 
				midlet.fontBoldWhite);
		
		mainMenu = new SoftMenu(0xDDFFFFFF, midlet.fontWhite, 5, 2, 2, 
				0xEE000000, true);
		mainMenu.buffered = true;
		mainMenu.borderColor = 0xFF888888;
		((Widget) mainMenu).font = midlet.fontBlack;

		buildMainMenu();
		bufferFrames = new Image[5];
		try {
			bufferBackground = Image.createImage("/buf_bg.png");
			bufferFrames[0] = Image.createImage("/buf_1.png");
			bufferFrames[1] = Image.createImage("/buf_2.png");
			bufferFrames[2] = Image.createImage("/buf_3.png");
			bufferFrames[3] = Image.createImage("/buf_4.png");
			bufferFrames[4] = Image.createImage("/buf_5.png");
		} catch (IOException e) {

		}
		infoPanel = new ScrollPanel(true);
		((Widget) infoPanel).font = midlet.fontBoldBlack;
		infoPanel.margin = 10;
		infoPanel.marginY = 20;
		infoPanel.borderColor = 0;
		
		dialogController = new DialogController(midlet, this, 
				infoPanel, softKeys);
		
	}
	
	/** Creates a fresh canvas and shows it in full screen mode. */
	private synchronized void showCanvas() {
		canvas = new PlayerCanvas(this);
		midlet.display.setCurrent(canvas);
		canvas.setFullScreenMode(true);
		canvas.flushGraphics();
		
		dataReady = false;
		awaitingResponse = true;
		running = true;
		this.finished = false;
		
	}

	/**
	 * Requests the token for the given channel.
	 * 
	 * @param channel
	 */
	public final void switchChannel(int channel) {
		this.startChannelWithPin(channel, null);
	}

	/**
	 * Requests the token for the given channel. The pin is posted
	 * with the request, if not null.
	 * 
	 * @param channel
	 * @param pin
	 */
	private void startChannelWithPin(int channel, String pin) {
		this.startChannelStream(channel, pin, null);
	}

	/**
	 * Requests the token for the given channel. The request is sent
	 * as POST if a pin or a selected entry is given, otherwise as GET.
	 * 
	 * @param channelNumber
	 * @param pin
	 * @param pin2
	 */
	private synchronized void startChannelStream(int channelNumber, String pin, String pin2) {
		resetSoftKeys();
		programVisible = false;
		pendingChannel = channelNumber;
		awaitingResponse = true;
		if (tokenRequest != null) {
			tokenRequest.reset();
		}
		
		showCanvas();
		canvas.getKeyStates();
		
		
		if (poller != null) {
			try {
				poller.join();
			} catch (InterruptedException e) {
			}
			poller.release();
			poller = null;
		}

		if (channelCodes == null) {
			// Record 6 holds the channel codes.
			channelCodes = (String[]) midlet.getFavourites().get(6);
		}
		poller = new VideoPlayerThread(this);
		channelIndex = channelNumber;
		if (tokenThread != null && tokenThread.isAlive()) {
			tokenThread.interrupt();
			tokenRequest.reset();
			tokenThread = null;
		}

		tokenRequest.path = "/token.do?ch=" + channelCodes[channelNumber];
		StringBuffer buffer = new StringBuffer();
		buffer.append("id=");
		buffer.append(MobileTVClient.getAppName());
		if (pin != null) {
			tokenRequest.method = "POST";
			buffer.append("&pin=");
			buffer.append(pin);
			tokenRequest.body = buffer.toString();
		} else if (pin2 != null) {
			tokenRequest.method = "POST";
			buffer.append("&pi=");
			buffer.append(pin2);
			tokenRequest.body = buffer.toString();
		} else {
			tokenRequest.body = null;
			tokenRequest.path += "&" + buffer.toString();
			tokenRequest.method = "GET";
		}

		tokenThread = new Thread(tokenRequest);
		tokenThread.start();
	}

	private void resetSoftKeys() {
		softKeys.setLeftLabel("Optionen");
	 	softKeys.setRightLabel("TV Home");
	}

	/**
	 * Main loop: draws the screen, handles keys and processes the
	 * token response once it has arrived.
	 */
	public final void run() {
		long timeA = 0;
		long timeB = 0;

		this.switchChannel(channelIndex);
		// Initialise the channel chooser.
		channelMenu.loadLogos();

		boolean softMenuShown = false;
		boolean needsFlush = false;

		while (running) {
			timeA = System.currentTimeMillis();
			// The program list takes precedence
			if (programVisible) {
				programView.paint(
						canvas.getGraphics(), 0, 0, canvas.getWidth(),
						canvas.getHeight() - CommandBar.getHeight());
				softKeys.paint(canvas.getGraphics(), 0,
						canvas.getHeight() - CommandBar.getHeight());
				canvas.flushGraphics();
			} else if (dialogShown) {
				infoPanel.paint(
						canvas.getGraphics(), 0, 0, canvas.getWidth(),
						canvas.getHeight() - CommandBar.getHeight());
				softKeys.paint(canvas.getGraphics(), 0,
						canvas.getHeight() - CommandBar.getHeight());
				canvas.flushGraphics();
			} else {
				// Check to see if tuning needs picture update.
				if (tuning && tuningStartTime + frameIntervalMs < System
						.currentTimeMillis()) {
					tuning = false;
					refreshScreen();
				}
				drawScreen(canvas.getGraphics());
				if (!menuHidden) {
					channelMenu.paint(this, canvas.getGraphics(), channelIndex);
				}
				if (mainMenu.shown) {
					softMenuShown = true;
					mainMenu.drawMenu(canvas.getGraphics(), 0,
							canvas.getHeight()
								- CommandBar.getHeight()
								- mainMenuHeight,
							mainMenuWidth, mainMenuHeight);
					canvas.flushGraphics(0,
							canvas.getHeight() - mainMenu.getHeight()
								- CommandBar.getHeight(),
							mainMenu.getWidth(), mainMenu.getHeight());
				} else if (softMenuShown) {
					needsFlush = true;
					softMenuShown = false;
				}

				if (!dataReady
						| (loadStartTime + 2000 > System.currentTimeMillis())) {
					needsFlush = true;
					canvas.flushGraphics();
				} else {
					if (needsFlush) {
						needsFlush = false;
						refreshScreen();
					}
					// Flush only the areas of the volume bars.
					if (tuning) {
						canvas.flushGraphics(30, 120, 8, 10);
						canvas.flushGraphics(65, 110, 8, 20);
						canvas.flushGraphics(100, 100, 8, 30);
						canvas.flushGraphics(135, 90, 8, 40);
					}
					if (!menuHidden) {
						canvas.flushGraphics(0, canvas.getHeight()
								- CommandBar.getHeight()
								- ChannelController.getControllerHeight() + 10,
								canvas.getWidth(), canvas.getHeight());
					}
				}
			} // end: programVisible ? ... : ...
			// Check keys at every run
			handleKeys();

			if (awaitingResponse) {
				// Check for token requests
				if (!programVisible && !pinPending &&
						!alertPending  && !dialogShown && tokenRequest.finished) {
					processTokenResponse();
				}
			}
			
			try {
				long curtime = System.currentTimeMillis();
				if (timeA + 80 - curtime > 0) {
					Thread.sleep(timeA + 80 - curtime);
				}
		        midlet.display.flashBacklight(1);
			} catch (InterruptedException e) {
			}
			if (waitingInput) {
				synchronized (this) {
					// Wait until the other screen is left
					try {
						this.wait();
					} catch (InterruptedException e) {
					} finally {
						waitingInput = false;
					}
				}
			}
		} // end: while running
		if (channelMenu != null) {
			channelMenu.selectedIndex = -1;
		}
		midlet.stopPlayback();
		finished = true;
	}

	/** Forces a full repaint by briefly switching to another displayable. */
	private void refreshScreen() {
		if (waitingInput) {
			return;
		}
		canvas.flushGraphics();

		ignoreHide  = true;
		midlet.display.setCurrent(new Form("test"));
		midlet.display.setCurrent(canvas);
	}

	public final void onKeyPressed(int keyCode) {
		switch (keyCode) {
		
		case Canvas.KEY_NUM1:
			selectChannel(1);
			break;
		case Canvas.KEY_NUM2:
			selectChannel(2);
			break;
		case Canvas.KEY_NUM3:
			selectChannel(3);
			break;
		case Canvas.KEY_NUM4:
			selectChannel(4);
			break;
		case Canvas.KEY_NUM5:
			selectChannel(5);
			break;
		case Canvas.KEY_NUM6:
			selectChannel(6);
			break;
		case Canvas.KEY_NUM7:
			selectChannel(7);
			break;
		case Canvas.KEY_NUM8:
			selectChannel(8);
			break;
		case Canvas.KEY_NUM9:
			selectChannel(9);
			break;
		case Canvas.KEY_STAR:
			break;
		case Canvas.KEY_POUND:
			break;
		case -5:
			// select key
			handleSelect();
			keyRepeatState = 3;
			break;
		case -6:
			// left soft key
			if (programVisible) {
				if (programView.hasSelectableItem()) {
					startPurchase();
				}
			}
			else if (dialogShown) {
				dialogController.confirm();
			}
			else if (mainMenu.shown) {
				mainMenu.close();
				softKeys.releaseLeft();
			}
			else {
				softKeys.pressLeft();
				mainMenu.expand();
			}
			break;
		case -7:
			// right soft key
			if (mainMenu.shown) {
				mainMenu.close();
				softKeys.releaseLeft();
				break;
			}
			softKeys.pressRight();
        	if (dialogShown) {
        		dialogController.cancel();
        	}
        	else if (programVisible) {
				loadStartTime = 0;
				dataReady = false;
				this.stopPolling();
            }
			else {
				this.stopPolling();
			}
			softKeys.releaseRight();
			break;
		}
	}

		private void selectChannel(int channel) {
			lastChannelChangeTime = System.currentTimeMillis();
			if (channelMenu != null)
				channelMenu.selectedIndex = -1;
			midlet.selectFavourite(channel);
		}

		private void stopPolling() {
			// Finish polling thread
			if (poller != null) {
				poller.release();
				try {
					poller.join();
				} catch (InterruptedException e) {
				}
				poller.interrupt();
				poller = null;
			}
			this.running = false;
		}

	
	
	// Navigation methods
	
	/**
	 * This method handles a select key pressed during the status loop.
	 */
	private void handleSelect() {
		// Main menu is visible and has selection
		if (mainMenu.shown && mainMenu.selectedIndex != 0) {
			this.handleMenuChoice();
			return;
		}
		else if (pinPending) {
			return;
		}
		// User pressed 'select' while viewing channel info
		else if (this.programVisible) {
			if (this.programView.hasSelectableItem()) {
				startPurchase();
			}
			else {
				this.retryRequest();
			}
			return;
		} 
		// Dialog is visible, but there's no selection
		else if (this.dialogShown) {
			return;
		} else {
			switch (menuState) {
			case 0:
				this.startCurrentChannel();
				break;
			case 1:
				// Toggle mute
				VideoPlayerThread p = poller;
				if (p != null) {
					if (playing) {
						p.setMuted(false);
						channelMenu.setVolumeMuted(false);
						playing = false;
					} else {
						p.setMuted(true);
						channelMenu.setVolumeMuted(true);
						playing = true;
					}
				}
				break;
			case 2:
				midlet.mainScreen.openSubMenu(
						channelMenu.currentChannel,
						1);
				this.ignoreHide = true;
				midlet.showScreen(true);

				this.waitingInput = true;
				break;
			case 3:
				midlet.mainScreen.openListMenu(1);
				this.ignoreHide = true;
				midlet.showScreen(true);

				this.waitingInput = true;
				break;
			}
		}
	}

	private void retryRequest() {
		this.programVisible = false;
		if (this.programView.isOnExtra()) {
			showDialog(MobileTVClient.termsBody, false);
		}
		else {
			this.showDialog(this.purchaseUrl, false);
		}
		pinPending = true;
	}

	private void startPurchase() {
		this.programVisible = false;
		this.startChannelStream(this.channelIndex, null, this.programView.getSelectedItem().text);
		softKeys.releaseLeft();
		softKeys.releaseRight();
	}

	private void startCurrentChannel() {
		switchChannel(channelIndex);
	}

	
	
	//	Key event handling methods
	
	/**
	 * Handle key events, including the delay for held keys.
	 */
	private void handleKeys() {
		// Take care of repeated keys
		int keyStates = canvas.getKeyStates();
		long minKeyInterval = 80;

		// Ignore keys for a second after a favourite was chosen
		if ((this.lastChannelChangeTime + 1000) > System.currentTimeMillis()) {
			return;
		} 

		if (keyRepeatState != -1 && keyStates != 0) {
			switch (keyRepeatState) {
			case 1:
				minKeyInterval = 500;
				break;
			case 2:
				minKeyInterval = 80;
				break;
			case 3:
				minKeyInterval = 1000;
				break;
			case 4:
				minKeyInterval = 200;
				break;
			}
			if (lastKeyTime + minKeyInterval >= System.currentTimeMillis()) {
				return;
			}
		}
		if (keyStates != 0) {
			keyRepeatState = 0;
			lastKeyTime = System.currentTimeMillis();
		}

		// end: Take care of repeated keys
		if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
			if (mainMenu.shown) {
				return;
			}
			if (this.dialogShown) {
				return;
			}
			keyRepeatState = 1;
			switch (menuState) {
			case 0:
				channelMenu.startSlideIcons(1);
				menuState = 1;
				break;
			case 1:
				channelMenu.startSlideIcons(3);
				menuState = 3;
				break;
			case 2:
				channelMenu.startSlideIcons(0);
				menuState = 0;
				break;
			case 3:
				channelMenu.startSlideIcons(2);
				menuState = 2;
				break;
			}
		} else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
			if (mainMenu.shown) {
				mainMenu.selectPrevious();
				keyRepeatState = 1;
				return;
			}
			if (programVisible) {
				programView.scrollUp();
				keyRepeatState = 1;
				return;
			}
			else if (this.dialogShown) {
				infoPanel.scrollUp();
				return;
			}
			switch (menuState) {
			case 0:
				keyRepeatState = 1;
				if (channelIndex > 0) {
					channelIndex = channelIndex - 1;
				} else {
					channelIndex = channelCodes.length - 1;
				}
				channelMenu.selectChannelReverse(channelIndex);
				break;
			case 1:
				keyRepeatState = 2;
				VideoPlayerThread p = poller;
				if (p != null && !p.failed) {
					p.volumeUp();
					updateSignalBars();
					tuning = true;
					tuningStartTime = System.currentTimeMillis();
					channelMenu.lastChangeTime = System.currentTimeMillis();
				}
				break;
			}
		} else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
			if (mainMenu.shown) {
				mainMenu.selectNext();
				keyRepeatState = 4;
				return;
			}
			if (programVisible) {
				programView.scrollDown();
				keyRepeatState = 1;
				return;
			}
			else if (this.dialogShown) {
				infoPanel.scrollDown();
				return;
			}
			switch (menuState) {
			case 0:
				keyRepeatState = 1;
				if (channelIndex < channelCodes.length - 1) {
					channelIndex = channelIndex + 1;
				} else {
					channelIndex = 0;
				}
				channelMenu.selectChannel(channelIndex);
				break;
			case 1:
				keyRepeatState = 2;
				VideoPlayerThread p = poller;
				if (p != null && !p.failed) {
					p.volumeDown();
					updateSignalBars();
					tuning = true;
					tuningStartTime = System.currentTimeMillis();
					channelMenu.lastChangeTime = System.currentTimeMillis();
				}
				break;
			}

		} else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
			if (mainMenu.shown) {
				return;
			}
			if (this.dialogShown) {
				return;
			}
			keyRepeatState = 1;
			switch (menuState) {
			case 0:
				channelMenu.startSlideIconsReverse(2);
				menuState = 2;
				break;
			case 1:
				channelMenu.startSlideIconsReverse(0);
				menuState = 0;
				break;
			case 2:
				channelMenu.startSlideIconsReverse(3);
				menuState = 3;
				break;
			case 3:
				channelMenu.startSlideIconsReverse(1);
				menuState = 1;
				break;
			}
		}
	} // end: handleKeys

	

	/**
	 * Draws the buffering animation, the volume bars and the soft keys.
	 */
	private void drawScreen(Graphics g) {
		// Clear screen
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		if (!dataReady | (loadStartTime + 2000 > System.currentTimeMillis())) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			g.drawImage(bufferBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
			g.drawImage(bufferFrames[bufferFrame], 
			bufferFramePositions[bufferFrame][0], bufferFramePositions[bufferFrame][1], Graphics.TOP|Graphics.LEFT);
			if (System.currentTimeMillis() > (lastFrameTime + 400)) {
				lastFrameTime = System.currentTimeMillis();
				if (bufferFrame < (bufferFrames.length - 1)) {
					bufferFrame++;
				}
				else{
					bufferFrame = 0;
				}
			}
		}
		
		if (tuning) {
			g.setColor(20, 200, 20);
			g.fillRect(30, 120, 8, 10);
			g.fillRect(65, 110, 8, 20);
			g.fillRect(100, 100, 8, 30);
			g.fillRect(135, 90, 8, 40);

			g.setColor(0, 0, 0);
			if (!signalBars[0])
				g.fillRect(31, 122, 6, 6);
			if (!signalBars[1])
				g.fillRect(66, 112, 6, 16);
			if (!signalBars[2])
				g.fillRect(101, 102, 6, 26);
			if (!signalBars[3])
				g.fillRect(136, 92, 6, 36);
		}
		if (!menuHidden)
			softKeys.paint(g, 0, canvas.getHeight()
					- CommandBar.getHeight());
	}

	/**
	 * Called when the data state of the player changes.
	 */
	public final void onDataLoaded(boolean dataLoaded) {
		dataReady = dataLoaded;
		loadStartTime = System.currentTimeMillis();
		if (dataLoaded) {
			VideoPlayerThread p = poller;
			if (p != null) {
				p.setVolume(signalLevel);
				p.setMuted(playing);
			}
			updateSignalBars();
		}
	}

	/**
	 * Sets the volume bars and the stored level from the current
	 * poller volume level.
	 */
	private void updateSignalBars() {
		int level = -1;
		VideoPlayerThread p = poller;
		if (p != null) {
			level = p.getVolume();
			signalLevel = level;
		}
		signalBars[0] = level >= 20;
		signalBars[1] = level >= 40;
		signalBars[2] = level >= 60;
		signalBars[3] = level >= 80;
	}

	/**
	 * Method called from Midlet when client being shut down.
	 */
	public final void stop() {
		if (poller != null) {
			poller.release();
			poller.interrupt();
			poller = null;
		}
		running = false;
	}

	/** Drops the references to the channel menu and the token request. */
	public final void release() {
		if (this.channelMenu != null) {
			channelMenu = null;
		}
		if (TvPlayer.tokenThread != null) {
			TvPlayer.tokenThread.interrupt();
			TvPlayer.tokenThread = null;
		}
		if (TvPlayer.tokenRequest != null) {
			TvPlayer.tokenRequest = null;
		}
	}

	/**
	 * Wakes up the waiting thread and continues.
	 */
	public final void resume() {
		this.suspended = false;
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * called when suspending.
	 *
	 */
	public final void suspend() {
		this.suspended = true;
		synchronized (this) {
			this.notify();
			midlet.stopPlayback();
		}
	}
	
	/**
	 * Suspends and opens the self care page.
	 */
	public final void openSelfcareDefault() {
		this.suspended = true;

		synchronized (this) {
			this.notify();
			midlet.stopPlayback();
		}

		midlet.openPlatformUrl("http://live.portal.example/cae/avs/selfcare.do?ptv=true");
	}

	/**
	 * Suspends and opens the self care page.
	 */
	public final void openSelfcareFallback() {
		this.suspended = true;
		synchronized (this) {
			this.notify();
			midlet.stopPlayback();
		}

		midlet.openPlatformUrl("http://live.portal.example/cae/avs/selfcare.do?ptv=true");
	}
	


	// Menu screens

	/**
	 * Evaluates the status digits and values of the token response.
	 */
	private void processTokenResponse() {
		// Stays set when the request failed, fewer than four status digits
		// arrived or all status digits are 9.
		boolean retry = true;
		if (!tokenRequest.failed) {
			if (tokenRequest.responseCode == 200) {
				int[] digits = tokenRequest.statusDigits;
				if (digits.length >= 4) {
					for (int i = 0; i < digits.length; i++) {
						if (digits[i] != 9) {
							retry = false;
							break;
						}
					}
				}
				Hashtable values = HttpRequest.parseKeyValues(tokenRequest.responseBody);

				switch (digits.length >= 4 ? digits[0] : -1) {
				case 0:
					switch (digits[1]) {
					case 0:
						switch (digits[2]) {
						case 0:
							switch (digits[3]) {
							case 1:
								this.showPrograms(values);
								break;
							}
							break;
						case 1:
							// Needs PIN
							values.get("_AVS");
							promptPin();
							break;
						case 2:
							this.showMessage(
									(String) values.get("_AVS"));
							break;
						}
						break;
					case 1:
						showErrorMessage((String) values.get("_RS"));
						break;
					}
					break;
				case 1:
					showErrorMessage((String) values.get("_BS"));
					break;
				}
				// All digits 0: start playback
				if (digits.length >= 4 && digits[1] == 0 && digits[0] == 0 && digits[2] == 0
						&& digits[3] == 0) {
					String videoUrl = (String) values.get("_MSD");
					VideoPlayerThread p = poller;
					if (p != null) {
						p.url = videoUrl;
						p.start();
						awaitingResponse = false;
					}
				}

			} else {
				showErrorMessage(
				"Ein allgemeiner Fehler ist aufgetreten, " +
				"bitte schließen Sie den Client und setzen " +
				"Sie die Aktion zu einem späteren Zeitpunkt "
				+ "fort."
				+ tokenRequest.responseCode);
			}
		} else {
			showErrorMessage(
			"Ein allgemeiner Fehler ist aufgetreten, " +
			"bitte schließen Sie den Client und setzen Sie"
			+ " die Aktion zu einem späteren Zeitpunkt fort."
			+ tokenRequest.errorMessage);
		}
		if (retry && !dialogShown) {
			showErrorMessage(
			"Ein allgemeiner Fehler ist aufgetreten, " +
			"bitte schließen Sie den Client und setzen " +
			"Sie die Aktion zu einem späteren Zeitpunkt "
			+ "fort..");
		}
	}

	/**
	 * Shows the list of entries sent by the server, together with its
	 * header and info texts.
	 *
	 * @param values
	 */
	private void showPrograms(Hashtable values) {
		if (mainMenu.shown) {
			mainMenu.close();
			softKeys.releaseLeft();
		}
		StringHolder[] items = parseChannels((String) values.get("_ER"));
		String programErrorMessage = (String) values.get("_ERM");

		programView = new MenuScreen(
				true, items, 
				midlet.fontBlack,
				midlet.fontBoldBlack, 
				midlet.fontUnderlined, 
				canvas.getWidth(),
				10,
				(String) values.get("_CH"),
				(String) values.get("_CF"),
				(String) values.get("_CIN"),
				programErrorMessage);
		if (values.get("_CIN") != null) {
			purchaseUrl = (String) values.get("_CIB");
		}
		programView.buffered = false;
		programView.viewFactory = midlet.fontWhiteInverted;
		programView.borderColor = 0;
		if (programView.hasItems()) {
			softKeys.setLeftLabel("OK");
		}
		else {
			softKeys.setLeftLabel("");
		}
	 	softKeys.setRightLabel("Abbrechen");
		canvas.flushGraphics();
		this.programVisible = true;
	}

	/**
	 * Shows the PIN form and blocks the calling thread until it is
	 * notified; then requests the channel again with the entered pin.
	 */
	private void promptPin() {
		PinForm pinEntryMenu = new PinForm(this, 
		"Jugendschutz ist uns wichtig!\n\nDie folgenden Inhalte sind für " +
		"Jugendliche unter 18 Jahren nicht geeignet. Bitte geben Sie hier Ihre " +
		"Zugangs-Pin", "Bitte beachten Sie, dass Ihre Freischaltung bis zu " +
		"30 Minuten nach Verlassen des MobileTV Players aktiv bleibt.\n\n" +
		"Unter Optionen können Sie Ihre Zugangs-Pin bestellen.\n");
		midlet.display.setCurrent(
				pinEntryMenu);
		
		synchronized (this) {
			try {
				this.wait();
				if (this.suspended) {
					return;
				}
			} catch (InterruptedException e) {
			}
			
		midlet.display.setCurrent(canvas);
		startChannelWithPin(channelIndex, pinEntryMenu.getPin());
		}
	}

	/**
	 * Splits the "|O|"-separated entries into items of four
	 * '|'-separated fields.
	 *
	 * @param entries
	 *            to parse
	 */
	private static StringHolder[] parseChannels(String entries) {
		if (entries == null) {
			return null;
		}
		int last = entries.indexOf("|O|");
		// Skip the leading delimiter
		int next = 3;
		int end = 0;
		ImageList items = new ImageList();
		StringHolder entry = null;
		String text = null;
		while (last >= 0) {
			if ((end = entries.indexOf("|O|", next)) >= 0) {
				text = entries.substring(next, entries.indexOf(
						"|O|", next));
			} else {
				text = entries.substring(next, entries.length());
			}
			last = end;
			next = end + 3;
			int splitA = text.indexOf('|');
			entry = new StringHolder(text.substring(0, splitA));
			int splitB = text.indexOf('|', splitA + 1);
			entry.label = text.substring(splitA + 1, splitB);
			int splitC = text.indexOf('|', splitB + 1);
			entry.code = text.substring(splitB + 1, splitC);
			entry.extra = text.substring(splitC + 1, text.length());
			items.add(entry);
			entry = null;
		}
		StringHolder[] strings = new StringHolder[items.count];
		for (int i = 0; i < items.count; i++) {
			strings[i] = (StringHolder) items.get(i);
		}
		return strings;
	}

	/**
	 * Build the main menu content.
	 */
	private void buildMainMenu() {
		if (mainMenu != null) {
			mainMenu.clear();
			mainMenu.addItem("Auswahl");
			mainMenu.addItem("TV-Programm");
			mainMenu.addItem("TV-Übersicht");
			mainMenu.addItem("Nutzungsbedingungen");
			mainMenu.addItem("Meine Abos");
			mainMenu.addItem("Hilfe");
			mainMenu.addItem("Beenden");

			mainMenuHeight = mainMenu.getHeight();
			mainMenuWidth = mainMenu.getWidth();
		}
	}


	/**
	 * Handles the selected entry of the main menu.
	 */
	private void handleMenuChoice() {
		// Index 0 is the "Auswahl" heading.
		switch (mainMenu.selectedIndex) {
		case 1:
			// "TV-Programm"
			midlet.mainScreen.openSubMenu(
					channelMenu.currentChannel,
					1);
			this.ignoreHide = true;
			midlet.showScreen(true);

			this.waitingInput = true;
			break;
		case 2:
			// "TV-Übersicht"
			midlet.mainScreen.openListMenu(1);
			this.ignoreHide = true;
			midlet.showScreen(true);

			this.waitingInput = true;
			break;
		case 3:
			// "Nutzungsbedingungen"
			this.showDialog(MobileTVClient.termsBody, false); 
			break;
		case 4:
			// "Meine Abos"
			this.openSubscriptions();
			break;
		case 5:
			// "Hilfe"
			this.showDialog(
					  "TV-Home\n\nAuf der Startseite finden Sie links sechs "
					+ "TV - Kategorien, das Video-Angebot und die TV-Übersicht " 
					+ "der einzelnen TV-Kanäle.\n" 
					+ "Mit dem Steuerkreuz können Sie zwischen den einzelnen "
					+ "Funktionen wählen und mit \"Enter\" bestätigen.\n"
					+ "Mit dem rechten Softkey \"Beenden\" schließen Sie den MobileTV "
					+ "Player. Mit dem linken Softkey öffnen Sie das \"Optionen\"-Menü.\n" 
					+ "In der Kategorie \"Favoriten\" haben Sie Zugriff auf Ihre neun " 
					+ "bevorzugten Kanäle. Diese können Sie durch Auswahl eines Kanals in " 
					+ "den anderen Kategorien und den Eintrag \"Als Favorit speichern\" im " 
					+ "\"Optionen\"-Menü festlegen. Falls Sie einen bestimmen Kanal wieder " 
					+ "entfernen möchten, wählen Sie bitte im \"Optionen\" - Menü \"Aus Favoriten " 
					+ "löschen\". Nachdem Sie einen Kanal auf einer bestimmten Position abgelegt " 
					+ "haben, können Sie diesen auch mit den Ziffertasten (1-9) starten.\n\n" 
					+ "TV-Player\n\n" 
					+ "Im TV-Player wird der ausgewählte Kanal wiedergegeben. Hier haben " 
					+ "Sie die Möglichkeit, mit den Steuerkreuz - Funktionen \"hoch\" und \"runter\" " 
					+ "zwischen den Kanälen während des laufenden Programms zu wechseln " 
					+ "und sie mit \"Enter\" wiederzugeben.\n" 
					+ "Um die Lautstärke zu regeln, benutzen Sie die Steuerkreuz - Funktion " 
					+ "\"links\", bis das Lautsprecher-Symbol erscheint und dann die Steuerkreuz - " 
					+ "Funktionen \"hoch\" oder \"runter\". Zur Stummschaltung drücken Sie hier " 
					+ "\"Enter\". Über die anderen beiden Symbole können Sie auch bequem auf " 
					+ "das TV - Programm oder die TV-Übersicht aller Kanäle zuzugreifen.\n" 
					+ "Im Info - Bereich unter dem TV-Player werden der gewählte Sender " 
					+ "und das laufende TV-Programm angezeigt.\n\n" 
					+ "TV-Übersicht\n\n" 
					+ "Unter der Option TV - Übersicht sehen Sie die aktuelle Programm - " 
					+ "Übersicht aller TV-Kanäle. Sie haben hier die Möglichkeit, mit dem " 
					+ "Steuerkreuz auf die einzelnen Kanäle und Programme zuzugreifen. "
					+ "Wenn Sie das Sender-Logo auf der linken Seite auswählen und mit " 
					+ "\"Enter\" bestätigen, öffnet sich das detaillierte TV - Programm des " 
					+ "Senders. Wenn Sie das Programm des Senders auf der rechten Seite " 
					+ "auswählen und \"Enter\" drücken, wird der TV-Kanal direkt gestartet.\n\n" 
					+ "TV-Programm\n\n" 
					+ "Wenn Sie einen Sender innerhalb des TV-Players oder der Übersicht " 
					+ "ausgewählt haben, haben Sie die Möglichkeit, über die Option " 
					+ "\"TV-Programm\" das aktuelle Programm des Senders einzusehen. Wählen " 
					+ "Sie hier die aktuelle Uhrzeit mit dem Steuerkreuz aus und bestätigen Sie " 
					+ "mit \"Enter\", um den Sender wiederzugeben.\n\n" 
					+ "Video\n\n" 
					+ "Wenn Sie die Kategorie \"Video\" auswählen und mit " 
					+ "\"Enter\" bestätigen, werden Sie automatisch zu dem Video-Angebot " 
					+ "im NetzPlus Portal weitergeleitet. Wenn Sie das Portal verlassen, " 
					+ "haben Sie die Möglichkeit in den MobileTV Player zurückzukehren.\n\n" 
					+ "NetzPlus\n\n"
					+ "Wenn Sie unter \"Optionen\" den Menüpunkt \"NetzPlus\" "
					+ "auswählen, werden Sie automatisch in das NetzPlus Portal " 
					+ "weitergeleitet. Wenn Sie das Portal verlassen, haben Sie die " 
					+ "Möglichkeit in den MobileTV Player zurückzukehren.\n\n"
					+ "Beenden\n\n"
					+ "Wenn Sie unter \"Optionen\" den Menüpunkt \"Beenden\" wählen, "
					+ "schließen Sie den MobileTV Player.", 
					false);
			break;
		case 6:
			// "Beenden"
			this.showConfirm("Möchten Sie MobileTV Player wirklich beenden?");
			break;
		}
		// Pop out the main menu
		mainMenu.close();
		softKeys.releaseLeft();
	}

	/**
	 * Callback invoked when the shown dialog is closed. Returns to the
	 * program view if it was opened from there, and stops the player
	 * after an error.
	 */
	public final void back() {
		if (pinPending) {
			pinPending = false;
			this.programVisible = true;
			softKeys.setLeftLabel("Ok");
			softKeys.setRightLabel("Abbrechen");
		}
		else { 
			resetSoftKeys();
		}
		this.dialogShown = false;
		if (alertPending) {
			alertPending = false;
			this.stopPolling();
		}
	}
	
	/**
	 * Shows a dialog presenting the given text.
	 * @param text
	 * @param forceReboot
	 */
	private void showDialog(String text, 
			boolean forceReboot) {
		dialogController.showMessage(text, forceReboot);
		this.dialogShown = true;
	}

	private void showErrorMessage(String message) {
		this.alertPending = true;
		showDialog(message, true);
	}

	private void showMessage(String message) {
		this.alertPending = true;
		this.dialogController.showMessage(message, false);
		this.dialogShown = true;
	}

	public final int getChannelIndex() {
		this.channelIndex = this.pendingChannel;
		return this.channelIndex;
	}

	/** Called when the screen gets activated. */
	public final void onShowNotify() {
		if (this.pausedForHide) {
			this.pausedForHide = false;
			midlet.pauseApp();
		}
	}

	/** Called when the screen gets deactivated */
	public final void onHideNotify() {
		if (dataReady) {
			if (ignoreHide) {
				ignoreHide = false;
				return;
			}
			if (poller != null) {
				VideoPlayerThread.stopPlayer();
			}
			this.pausedForHide = true;
		}
	}
	
	/**
	 * Launches a confirmation dialog presenting the given string
	 * text.
	 * @param conf
	 */
	private void showConfirm(String conf) {
		dialogController.showYesNo(conf);
		this.dialogShown = true;
	}

	/** When the "Meine Abos" entry is chosen in the main menu. */
	private void openSubscriptions() {
		try {
			midlet.platformRequest("http://live.portal.example/cae/menu.do?" +
			"nodeName=abos");
		} catch (ConnectionNotFoundException e) {
		}
	}

	/** Canvas that forwards key and visibility events to its player. */
	public static final class PlayerCanvas extends GameCanvas {

		public TvPlayer tvPlayer = null;

		public PlayerCanvas(TvPlayer tvPlayer) {
			super(false);
			this.tvPlayer = tvPlayer;
		}

		public final Graphics getGraphics() {
			return super.getGraphics();
		}

		public final void keyPressed(int keyCode) {
			tvPlayer.onKeyPressed(keyCode);
		}

		public final void hideNotify() {
			tvPlayer.onHideNotify();
		}

		public final void showNotify() {
			tvPlayer.onShowNotify();
		}
	}
	
}
