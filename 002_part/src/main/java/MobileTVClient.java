/*
 * Runs the application lifecycle. On the first start it reads MIDlet properties, shows a loading
 * screen on its own thread and runs loadChannelData on a separate init thread; run is that
 * thread's body. The load asks the server for a reply with status digits. It then loads or
 * replaces the stored channel list, icons, favourites and EPG data, kept in static fields that
 * other classes reach through static getters. Afterwards it starts the menu thread, fetches the
 * terms text in the background and sets initialized, so later startApp calls only resume the menu.
 * Favourites are nine codes in group slot 0, sent to the server on each change; channels are
 * opened by their index in group 6.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MobileTVClient extends MIDlet
	implements Runnable
{
		// Schriftarten, werden bei client init gesetzt
	public TextFactory fontBoldWhite = null, fontBoldBlack = null, fontBlack = null, fontWhite = null, fontRed = null, fontWhiteInverted = null, fontUnderlined = null;

    public Display display;
    private TvPlayer tvPlayer;
    private Thread playerThread;
    public MainScreen mainScreen;
    private Thread menuThread;
    public LoadingScreen loadingScreen;
    private Thread loadingThread, initThread;

    /**
     * Set only as the last step of loadChannelData; startApp uses it to choose between first-time
     * setup and resuming the menu.
     */
    private boolean initialized = false;

    private static String appVersion;
    private static ChannelService channelService;
    /**
     * Version of the locally stored channel list, sent as clVersion in the version request.
     */
    private static long channelListVersion;
    /**
     * Replaced by the saved name at load time; when that is null the clFilterId parameter is left
     * out of the request.
     */
    private static String filterId = "";
    private static Hashtable channels, icons;
    private static IconStore iconCache;

    /**
     * Channel groups from the channel service: slot 0 holds the nine favourite codes, and slot 6
     * is the list indexInCategory searches when a channel is opened.
     */
    private static ImageList favourites;
    private static String []categoryNames;

    private static ProgramCache epg;

    /**
     * While true, showScreen leaves the current displayable in place instead of switching to the
     * main screen.
     */
    public boolean inMenu = false;

    /**
     * Taken from the server's _OFF value and copied into the EPG cache's time window.
     */
    private long epgOffset = 0;
    public long timeZoneOffset = 0;

    private static String userAgent = null;
    private static String appName = null;

    /**
     * Placeholder texts until loadTerms replaces them with the downloaded terms or an error text.
     */
    public static String termsBody = "wird geladen..."; // standardwerte, die bei start der app gesetzt wrden.
    public static String termsTitle = "wird geladen...";
    public Thread termsThread;
    public HttpRequest termsRequest;

    /**
     * startApp is called again after every pause. A non-null initThread keeps a second loading run
     * from starting while the first is still busy. After init, the main screen's pause flag is
     * cleared and its waiting thread is woken before the menu is shown.
     */
    public final void startApp() throws MIDletStateChangeException
    {
    	if (!initialized)
    	{
    		if (initThread == null)
    		{
    			readAppProperties();
    			showLoadingScreen();
    		}
    	}
    	else
    	{
    		// notify needs the monitor of mainScreen; without this block it throws
    		// IllegalMonitorStateException.
    		synchronized (mainScreen)
    		{
    			mainScreen.pausedRequested = false;
    			mainScreen.notify(); // resume menu
    		}
    		showMenu();
    	}
    }

    /**
     * Stops playback and drops the player thread reference; openChannel creates a new player
     * thread the next time a channel is opened.
     */
    public final void pauseApp()
    {
        if (tvPlayer != null)
        {
            tvPlayer.stop();
        }
        if (playerThread != null)
            playerThread.interrupt();
        playerThread = null;
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    	releaseResources();
    }

    private void readAppProperties()
    {
    	// A missing version becomes "unknown", which is still sent with every HttpRequest.
    	appVersion = getAppProperty("MIDlet-Version");
    	if (appVersion==null)
    		appVersion ="unknown";

    	userAgent = getAppProperty("Vf-USER-AGENT");
    	appName = getAppProperty("Vf-APP");

        // The display must exist before showLoadingScreen calls setCurrent on it.
        display = Display.getDisplay(this);
    }

    /**
     * The loading screen is started and shown first, so progress is visible while the init thread
     * does the real work.
     */
    private void showLoadingScreen()
    {
    	// lade lade screen
    	loadingScreen = new LoadingScreen(MobileTVClient.this);
        loadingThread = new Thread(loadingScreen);
        loadingThread.start();
    	display.setCurrent(loadingScreen);

		// init in anderem thread
    	initThread = new Thread(this);
    	// Priority 3 is below the normal priority of 5, so the loading screen's own thread keeps
    	// drawing during the load.
    	initThread.setPriority(3);
    	initThread.start();
    }

    /**
     * Runs on initThread. The version request starts first, so its network round trip overlaps
     * with building the fonts, EPG cache, player and main screen. The thread then joins the
     * request and handles the reply. If a font load or a constructor throws, only the status text
     * is set and the load goes on.
     */
    private void loadChannelData()
    {
        channelService = new ChannelService();
        iconCache = new IconStore();
        // get local channellist version
        try {
	        channelListVersion = channelService.getSavedVersion();
	        filterId = channelService.getSavedName();
        } catch (Exception e) {
        	("MTVC: Exception getting channellistverion or avsFilter! "+e.getMessage()).toString();
        }

        // start loading of new data
        StringBuffer link = new StringBuffer("/version.do?clVersion=");
        // Example: version 12 and filter "a" give
        // /version.do?clVersion=12&clFilterId=a&mobileTime= followed by the current milliseconds.
        link.append(channelListVersion);
        if (filterId != null) {
        	link.append("&clFilterId=");
        	link.append(filterId);
        }
		link.append("&mobileTime=");
		link.append(System.currentTimeMillis());

		if (loadingScreen != null) loadingScreen.setProgress(8);
        HttpRequest hr = new HttpRequest("http://mobiletv.example/mtv/",
        		link.toString(), appVersion);
        Thread httpThread = new Thread(hr);
        httpThread.start();
        // Gives the new request thread a chance to run before the CPU-heavy setup below.
        Thread.yield();

        // init gui
        if (loadingScreen != null) loadingScreen.setProgress(10);
        try
        {
	        fontBoldWhite = TextFactory.getFont("/tah12bw.bmf");
	        fontBoldBlack = TextFactory.getFont("/tah12bb.bmf");
	        fontUnderlined = TextFactory.getFont("/tah12bu.bmf");
	        fontBlack = TextFactory.getFont("/tah12b.bmf");
	        fontWhite = TextFactory.getFont("/tah12w.bmf");
	        fontRed = TextFactory.getFont("/tah12r.bmf");
	        fontWhiteInverted = TextFactory.getFont("/tah12winv.bmf");
	        if (loadingScreen != null) loadingScreen.setProgress(15);
	        Thread.yield();

			// The zero time window is later overwritten when the reply contains _OFF.
			epg = new ProgramCache(0L);
			Thread.yield();
			tvPlayer = new TvPlayer(this);

			Thread.yield();
			mainScreen = new MainScreen(this);
			// The menu thread is created here but is only started near the end, after the reply
			// has been handled.
			menuThread = new Thread(mainScreen);
	        if (loadingScreen != null) loadingScreen.setProgress(30);
        }
        catch (Exception e)
        {
        	if (loadingScreen != null) loadingScreen.status = "Serverfehler!"+e.getMessage();
        	("E:"+e.getMessage()).toString();
        }


        // channelliste + bilder werden gebraucht, auf async warten
    	try { httpThread.join(); } catch (InterruptedException e) {}
        if (loadingScreen != null) loadingScreen.setProgress(35);

        // success?
        if (!hr.failed)
        {
         // Replies with fewer than four status digits are skipped; the load then goes straight to
         // starting the menu, with nothing loaded.
         if (hr.statusDigits.length >= 4)
         {
        	// prüfen ob alle 9en zurückkommen, dann kein daten laden im fehlerfall!
        	boolean needUpdateConnection = true;
        	for (int i=0;i<hr.statusDigits.length;i++)
        	{
        		if (hr.statusDigits[i]!=9)
        		{
        			needUpdateConnection = false;
        			break;
        		}
        	}

        	if (!needUpdateConnection) // nur bearbeiten, wenn gilt !all9s
        	{
	        	if (loadingScreen != null) loadingScreen.setProgress(45);

	        	// parse key-value list
	        	Hashtable values = HttpRequest.parseKeyValues(hr.responseBody);

	        	// process data
	        	switch (hr.statusDigits[0])
	        	{
	        	// Status digit 0: the value 1 shows _UM with the link _URL as information, and 2
	        	// shows them as a choice; any other value shows nothing.
	        	case 1:
		        	String message = (String)values.get("_UM");
		        	String url = (String)values.get("_URL");
		        	mainScreen.showInfo(message, url);
		        	break;
				case 2:
		        	message = (String)values.get("_UM");
		        	url = (String)values.get("_URL");
		        	mainScreen.showChoice(message, url);
		        	break;
	        	}
				// Status digit 2 set to 1 shows the _BS text as a notice.
				switch (hr.statusDigits[2])
				{
	        	case 1:
	        		mainScreen.showNotice((String)values.get("_BS"));
		        	break;
				}
				// Status digit 3 set to 1 shows the _RS text as a message.
				switch (hr.statusDigits[3])
				{
	        	case 1:
	        		mainScreen.showMessage((String)values.get("_RS"));
		        	break;
				}

				// Status digit 1 decides the channel data: 0 reads the stored list and 1 stores
				// the list sent in this reply. Any other value leaves channels, icons, favourites
				// and categoryNames unset.
				switch (hr.statusDigits[1])
				{
				case 0: // load stored data
					// lastOp names the step that failed, for the log text; on any failure both the
					// channel store and the icon store are cleared.
					String lastOp = "";
			        try {
			        	lastOp = "channellist";
			        	channels = channelService.load();
			        	lastOp = "iconList";
			        	icons = IconStore.loadIcons();
			        	lastOp = "categories";
			        	favourites = channelService.channelGroups;
			        	lastOp = "catNames";
			        	categoryNames = channelService.menuNames;
			        } catch (Exception e)
			        {
			        	("MTC: Exception getting "+lastOp+" "+e.getMessage()+e.getClass()).toString();
			        	channelService.clearStore();
			        	IconStore.deleteIconStore();
			        }
					break;

				case 1: // update data
					try
					{
						// With _CLF present, the filter is stored with the list through saveAll;
						// without it, save stores only the list. _CLV must parse as a long, or the
						// catch clears both stores.
						String avsFilter = (String) values.get("_CLF");
						if (avsFilter != null)
						{
							channels = channelService.saveAll(
								(String)values.get("_CL"),
								(String)values.get("_CLC"),
								(String) values.get("_CN"),
								Long.parseLong((String)values.get("_CLV")), avsFilter
							);
						}
						else
						{
							channels = channelService.save(
								(String)values.get("_CL"),
								(String)values.get("_CLC"),
								(String) values.get("_CN"),
								Long.parseLong((String)values.get("_CLV"))
							);
						}

						// The stored icons are read first so that loadIcons can compare them with
						// the new list. If loadIcons throws, both stores are cleared.
						icons = IconStore.loadIcons();
						favourites = channelService.channelGroups;
						categoryNames = channelService.menuNames;
						loadIcons();
					} catch (Exception e) {
						("MTC: Exception updating channellist! GONNA CLEAR STORES!!"+e.getMessage()+" "+e.getClass()).toString();
						channelService.clearStore();
						IconStore.deleteIconStore();
					}
					break;
				}

				// parse favourites
				if (values.get("_FAV")!=null)
				{
					if (loadingScreen != null) loadingScreen.setProgress(78);
					// _FAV holds the favourites kept on the server; parseFavourites describes its
					// format.
					parseFavourites((String)values.get("_FAV"));
				}
				else // reset all favurites
				{
					// Without _FAV, all nine favourite slots are reset to empty strings.
					String []favList = {"","","","","","","","",""}; // 9 platz
					favourites.set(0, favList);
				}

				// get epg parameters
				if (values.get("_OFF")!=null)
				{
					// _OFF and _TZO must parse as long values; a NumberFormatException here is not
					// caught and ends the init thread.
					epgOffset = Long.parseLong((String)values.get("_OFF"));
					epg.timeWindow = epgOffset;
				}
				if (values.get("_TZO")!=null)
					timeZoneOffset = Long.parseLong((String)values.get("_TZO"));

				// epg in response?
				if (values.get("_EPG")!=null)
				{
					if (loadingScreen != null) loadingScreen.setProgress(90);
					// The EPG text is parsed into the cache, then the snapshot is rebuilt from it.
					epg.parseData((String)values.get("_EPG"));
					epg.refreshSnapshot();
				}
	        } else // all9s so sleep 2 sec
	        {
	        	try
	        	{
        			Thread.sleep(2000);
        		} catch (InterruptedException ie) {}
	        }
         }
        } else // errors in request
        {
        	// On a failed request the status text stays on screen for two seconds, and then the
        	// menu starts anyway.
        	if (loadingScreen != null) loadingScreen.status = "Verbindungsproblem!";
        	try
        	{
    			Thread.sleep(2000);
    		} catch (InterruptedException ie) {}
        }

        if (loadingScreen != null) loadingScreen.setProgress(100);
        // load menue
        if (loadingScreen != null) loadingScreen.stop();
        menuThread.start();
        loadingThread = null;
        loadingScreen = null;

        // terms
        termsRequest = new HttpRequest("http://mobiletv.example/mtv/", "/terms.do", appVersion);
        // The terms download runs in the background. openChannel joins termsThread before the
        // first channel opens, and loadTerms copies the texts.
        termsThread = new Thread(termsRequest);
        termsThread.start();

        // Set last, so a startApp call during the load still takes the first-time branch and sees
        // initThread already set.
        initialized = true;
    }

	/**
	 * Synchronized on the client. It collects the logo names not yet in icons into one
	 * comma-separated icons.do request. While that request runs, it removes stored icons whose
	 * names no channel uses. It throws when the request fails or when any image is missing or
	 * cannot be read; the caller then clears both stores.
	 */
	private synchronized void loadIcons() throws Exception
	{
		// holen aller icons die i.d. list sind
        Enumeration keys = channels.keys();
        StringBuffer link = new StringBuffer();
        link.append("/icons.do?names=");
        // Counts the names added to the request, not characters; zero means every logo is already
        // cached.
        int linkLen = 0;

        ImageList requestList = new ImageList(); // liste aller die neu geholt werden müssen
        ImageList allNames = new ImageList(); // liste aller namen

        String seperator = ",";

        // getting iconnames for new()
        while (keys.hasMoreElements())
        {
        	Program chan = (Program)channels.get(keys.nextElement());

        	String iconName = chan.channelLogo;

        	if (!icons.containsKey(iconName))
        	{
        		link.append(iconName);
        		link.append(seperator);
        		requestList.add(iconName);
        		linkLen++;
        	}
        	allNames.add(iconName);
        }

        HttpRequest hr = null;
        Thread httpThread = null;
        if (linkLen > 0)
        {
        	// Removes the trailing comma: logos a and b give /icons.do?names=a,b.
        	link.deleteCharAt(link.length()-1); // letzten trenner weg
	        if (loadingScreen != null) loadingScreen.setProgress(50);
	        // icondaten holen
	        hr = new HttpRequest("http://mobiletv.example/mtv/",
	        		link.toString(), appVersion);
	        httpThread = new Thread(hr);
	        httpThread.start();
        }

        // getting iconnames for deleting
        ImageList icName = new ImageList();
        keys = icons.keys();
        while (keys.hasMoreElements())
        {
        	String name = (String)keys.nextElement();
        	if (!allNames.contains(name))
        	{
        		icName.add(name);
        	}
        }
        // Unused icons are removed while the download is still running.
        IconStore.removeIcons(icons, icName.toArray());

        if (loadingScreen != null) loadingScreen.setProgress(55);

        if (linkLen > 0)
        {
        	// Joined only when a request was started; when every logo is cached, the method ends
        	// after the removal above.
        	httpThread.join();
        	if (!hr.failed)
            {
            	// daten da und ok

                Hashtable values = HttpRequest.parseEntries(hr.responseBody);

                if (loadingScreen != null) loadingScreen.setProgress(70);

                Image imgBig, imgSmall;
                byte []bytes = null;
                byte []bytes2 = null;
                // Each icon is looked up as _IC_<name> for the large image and _IC_<name>_small
                // for the small one.
                String preSuffix = "_IC_";
                String postSuffix = "_small";
                icName.clear();
                int progressCount = 0;
                boolean errorInIconData = false;
                for (int i=0;i<requestList.size;i++)
                {
                	boolean gotFailed = false;
                    // A missing or unreadable image is replaced by the bundled default and flags
                    // the icon. The icon stays in the in-memory cache, but the exception below
                    // then skips saving to the store.
                    if ((bytes = (byte [])values.get(preSuffix+requestList.get(i)))!=null)
                    {
                    	try
                    	{
                    		imgBig = Image.createImage(bytes,0, bytes.length);
                    	} catch (Exception e) {
                    		imgBig = Image.createImage("/def_big.png"); // bei fehler default provider bild
                    		errorInIconData = true; gotFailed = true;
                    	}
                    } else {
                    	imgBig = Image.createImage("/def_big.png"); // bei fehler default provider bild
                    	errorInIconData = true; gotFailed = true;
                    }

                    if ((bytes2 = (byte [])values.get(preSuffix+requestList.get(i)+postSuffix))!=null)
                    {
                    	try
                    	{
                    		imgSmall = Image.createImage(bytes2, 0, bytes2.length);
                    	} catch (Exception e) {
                    		imgSmall = Image.createImage("/def_small.png"); // bei fehler
                    		errorInIconData = true; gotFailed = true;
                    	}
                    } else {
                    	imgSmall = Image.createImage("/def_small.png"); // bei fehler default provider bild
                    	errorInIconData = true; gotFailed = true;
                    }

                    PackedMessage message = new PackedMessage();
                    message.thumbnail = imgBig;
                    message.preview = imgSmall;
                    message.title = (String)requestList.get(i);
                    // Only fully received icons go into icName, which is reused here as the list
                    // of icons to store.
                    if (gotFailed) // nur im cache aktualisieren
                    {
                    	icons.put(message.title, message);
                    } else {
                    // add to cache and temp list
                    	icons.put(message.title, message);
                    	icName.add(message);
                    }
                } // end loop icons

                if (errorInIconData)
                {
                	throw new Exception("could not get every icon we need, will NOT store!");
                }

                if (loadingScreen != null) loadingScreen.setProgress(75);
                // add to iconStore
                icons = IconStore.saveIcons(icons, icName.toArray());

            }  else { // errors in request
            	throw new Exception("could not get icons! message: "+hr.errorMessage);
            }

        }
	}

	public final void showMenu()
	{
		showScreen(false);
	}

	/**
	 * Wakes the main screen thread and can lower the player thread to minimum priority so that it
	 * yields to the menu. It switches the display unless inMenu is set, and clears the player's
	 * hidden flag.
	 */
	public final void showScreen(boolean pausePlayer)
	{

		synchronized (mainScreen)
		{
			mainScreen.pausedRequested = false;
			mainScreen.notify(); // resume menu
		}

		if (pausePlayer && playerThread!=null)
		{
			playerThread.setPriority(Thread.MIN_PRIORITY);
		}

		if (!inMenu)
		{
			display.setCurrent(mainScreen);
		}

		if (tvPlayer != null)
		{
			tvPlayer.pausedForHide = false;
		}
	}

    /**
     * Stops and releases the player before interrupting the threads, so the player thread wakes to
     * a stopped player.
     */
    private void releaseResources()
    {
    	if (tvPlayer != null)
    	{
    		tvPlayer.stop();
            tvPlayer.release();
            tvPlayer = null;
    	}

        if (playerThread != null)
        {
            playerThread.interrupt();
            playerThread = null;
        }
        if (mainScreen != null)
        {
            mainScreen.stop();
            mainScreen = null;
        }
        if (menuThread != null)
        {
            menuThread.interrupt();
            menuThread = null;
        }
    }

    public final void exitApp()
    {
    	super.notifyDestroyed();
    }

    /**
     * Brings back a player that is already running: it clears pausedForHide, wakes the player
     * thread waiting on tvPlayer, raises it to priority 7 and shows its canvas while the menu
     * pauses.
     */
    public final void showPlayerScreen()
    {
    	if (tvPlayer != null)
		{
			tvPlayer.pausedForHide = false;
		}
    	synchronized (tvPlayer)
    	{
    		tvPlayer.notify();
    	}
		playerThread.setPriority(7);
        display.setCurrent(tvPlayer.canvas);
        mainScreen.pause();
    }

    /**
     * Synchronized, so two opens cannot overlap. On the first call, the terms download is joined
     * and its texts are copied. The two yields give a previous playback a short chance to finish,
     * but they do not wait for it. A new player thread then starts with the channel's index in
     * group 6, or -1 when the code is not there.
     */
    public final synchronized void openChannel(String s)
    {
    	if (termsThread != null)
		{
			try { termsThread.join(); } catch (InterruptedException ignore) {}
			loadTerms();
			termsThread = null;
			termsRequest = null;
		}

		if (tvPlayer != null)
		{
			tvPlayer.pausedForHide = false;
		}

		if (!tvPlayer.finished)
		{
			Thread.yield();
		}

		if (!tvPlayer.finished)
		{
			Thread.yield();
		}

        tvPlayer.channelIndex = indexInCategory(s, 6);
        playerThread = new Thread(tvPlayer);
        playerThread.setPriority(7);
        playerThread.start();
    	display.setCurrent(tvPlayer.canvas);
        mainScreen.pause();
    }

    /**
     * The menu is shown before the player stops, and the thread reference is dropped so that the
     * next open starts a new one.
     */
    public final void stopPlayback()
    {
        showMenu();
        tvPlayer.stop();
        playerThread = null;
    }

	/**
	 * Body of initThread, started by showLoadingScreen.
	 */
	public final void run()
	{
		loadChannelData();
	}

	public final String getVersion()
	{
		return appVersion;
	}
	public final ImageList getFavourites()
	{
		return favourites;
	}
	/**
	 * Returns the group array itself, so callers that change it change favourites directly;
	 * setFavourite depends on this.
	 */
	public static String []getChannelsInCategory(int catId)
	{
		return (String [])favourites.get(catId);
	}
	public final Hashtable getChannels()
	{
		return channels;
	}
	public static Program getChannel(String code)
	{
		return (Program)channels.get(code);
	}
	public final Hashtable getIcons()
	{
		return icons;
	}
	public final String []getCategoryNames()
	{
		return categoryNames;
	}
	/**
	 * Linear search that returns the first slot equal to channelCode, or -1 when there is none. A
	 * null entry in the group throws.
	 */
	public final int indexInCategory(String channelCode, int category)
	{
		String []catChans = getChannelsInCategory(category);

		for (int i=0;i<catChans.length;i++)
		{
			if (catChans[i].equals(channelCode))
			{
				return i;
			}
		}

		return -1;
	}
	private final static String shortJ = "|F|";
	/**
	 * Reads entries of the form |F|<slot>|<code>|. For example, "|F|3|abc|" puts abc in slot 3. A
	 * slot outside 0..8, or a code with no known channel, is skipped. The result replaces
	 * favourites slot 0 completely.
	 */
	private void parseFavourites(String data)
    {
    	int start = data.indexOf(shortJ);
    	String []favList = {"","","","","","","","",""}; // 9 platz

        while (start>=0)
        {
        	// pos
        	int next = data.indexOf("|",start+shortJ.length());

        	String posText = data.substring( start+shortJ.length(), next);
        	int pos = Integer.parseInt(posText);
        	// channel

        	String chan = data.substring(next+posText.length(), data.indexOf("|", next+posText.length()+1));

        	// The next entry is searched for after the bar that closes this code.
        	start = data.indexOf(shortJ, data.indexOf("|", next+posText.length()+1));

        	if (pos >= 0 && pos < favList.length && getChannel(chan)!=null) // nur wenn gültig
        		favList[pos] = chan;
        }
        favourites.set(0, favList);
    }

    /**
     * Blanks any slot already holding the code before placing it. For example, moving x from slot
     * 2 to slot 5 leaves slot 2 empty. A bad position or an unknown code changes nothing, but the
     * list is still sent.
     */
    public final void setFavourite(int position, String channelCode)
    {
    	String []favs = getChannelsInCategory(0);

    	if (position>=0 && position < favs.length && getChannel(channelCode)!=null)
		{
    		// testen ob der channel schon als f vorkommt:
    		for (int i=0;i<favs.length;i++)
    		{
    			if (((String)favs[i]).equals(channelCode)) // löschen vorkommen
    				favs[i]="";
    		}
			favs[position] = channelCode;
		}

        saveFavourites();
    }

    /**
     * Blanks every slot holding the code, then sends the list.
     */
    public final void removeFavourite(String channelCode)
    {
    	String []favs = getChannelsInCategory(0);

		// testen ob der channel schon als f vorkommt:
		for (int i=0;i<favs.length;i++)
		{
			if (((String)favs[i]).equals(channelCode)) // löschen vorkommen
				favs[i]="";
		}
        saveFavourites();
    }

    /**
     * Sends favourites.do?_FAV= with |F|<slot>|<code> for each filled slot. When the next slot is
     * also filled, |%23 follows; otherwise a single |. For example, slot 0=a and slot 1=b give
     * |F|0|a|%23|F|1|b|. The request is sent as a GET on its own thread, and its result is not
     * read.
     */
    private void saveFavourites()
    {
    	// save as added
    	StringBuffer link = new StringBuffer("favourites.do");

    	link.append("?_FAV=");
        String []favs = (String [])favourites.get(0);

    	for (int i=0;i<favs.length;i++)
    	{
    		String channelCode = ((String)favs[i]);
        	if (channelCode.length() > 0 )
        	{
        		link.append("|F|");
        		link.append(i);
        		link.append("|");
        		link.append(channelCode);

        		// Short-circuit evaluation keeps favs[i+1] from being read at the last slot.
        		if (!(i < favs.length-1) || !(((String)favs[i+1]).length() > 0 )) // letzter und einträge ende
        			link.append("|");
        		else
        			link.append("|%23");
        	}
    	}

    	HttpRequest fav = new HttpRequest("http://mobiletv.example/mtv/", link.toString(), getVersion());
    	fav.method = "GET";
        Thread t = new Thread(fav);
        t.start();
        favourites.set(0, favs);
    }

    public final ProgramCache getEpg()
    {
    	return epg;
    }

    public final void selectFavourite(int channelValue)
    {
    	// channelValue counts from 1, so key 1 opens slot 0. An empty slot does nothing.
    	int realpos = channelValue-1;

    	if (((String)getChannelsInCategory(0)[realpos]).length() > 0)
    	{
        	openChannel(((String)getChannelsInCategory(0)[realpos]));
    	}
    }

    /**
     * If the platform cannot handle the URL, the exception is ignored and the app keeps running.
     * Otherwise notifyPaused reports the MIDlet as paused.
     */
    public final void openPlatformUrl(String url)
    {
    	try {
    		platformRequest(url);

    		notifyPaused();
    	} catch (ConnectionNotFoundException ce) {
    	}
    }

    public static String getUserAgent()
    {
    	return userAgent;
    }
    public static String getAppName()
    {
    	return appName;
    }

    public static void refreshEpg()
    {
    	epg.refreshSnapshot();
    }

    /**
     * Acts only once the request has finished. _CCN and _CCB replace the title and body, and a
     * missing key keeps the current text. A failed request puts a German error text in place of
     * both.
     */
    public final void loadTerms() {
		if (termsRequest.finished)
		{
			if (!termsRequest.failed)
			{
				Hashtable values = HttpRequest.parseKeyValues(termsRequest.responseBody);
				if (values.get("_CCN")!=null)
				{
					termsTitle = (String)values.get("_CCN");
				}
				if (values.get("_CCB")!=null)
				{
					termsBody = (String)values.get("_CCB");
				}
			} else { // fehler
				termsTitle = "Nutzungsbedingungen";
				termsBody = "Fehler beim laden der Nutzungsbedingungen! Bitte starten Sie den Mobile TV Player neu";
			}
			termsRequest = null;
			termsThread = null;
		}
	}

    /**
     * Same return to the running player as showPlayerScreen, then switches to the channel's index
     * in group 6.
     */
    public final void showChannel(String channelCode)
    {
    	if (tvPlayer != null)
		{
			tvPlayer.pausedForHide = false;
		}

    	synchronized (tvPlayer)
    	{
    		tvPlayer.notify();
    	}
		playerThread.setPriority(7);
        display.setCurrent(tvPlayer.canvas);
        mainScreen.pause();

        tvPlayer.switchChannel(indexInCategory(channelCode, 6));
    }
}
