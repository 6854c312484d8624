/*
 * Hosts a launcher screen and several games in one MIDlet, drawing into a shared 176x220
 * off-screen image. Each load method reads that game's server address from an application
 * property, or falls back to a default. It then drops the launcher and creates the game. The
 * lifecycle callbacks dispatch to the first non-null game field in a fixed order, and fall back to
 * the launcher only when none is set. closeGame clears every game field and then either exits or
 * rebuilds the launcher on the entry of the game that was running. exitApp writes a status byte to
 * record 2 of a record store; on the exit-requested path it also registers a push alarm to
 * relaunch.
 */
package SellaNia;

import BlockBreaker.BlockBreakerApp;

import QuavoZa.AppController;

import QuateTro.GameApp;

import QuateTix.ScreenManager;

import java.util.Date;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class cMIDlet extends MIDlet {
	public boolean exitRequested = false;

	public static int currentGame = 0;

	public static String splashImagePath = "/voda.png";

	public static String serverUrl = null;

	public static boolean running = true;
	public static int score;
	public static int lives;
	public static int timer;
	public static int counter;
	public static int phase;
	/**
	 * Set in the constructor, and used by the load methods to read application properties.
	 */
	public static cMIDlet instance;
	public GameScreen launcher;

	/**
	 * Stays null if creation fails, and then both getters return null.
	 */
	private Image screenImage = null;
	private Graphics screenGraphics = null;

	public AppController quavoZaGame = null;
	public GameApp quateTroGame = null;
	public Asphalt2.AppController asphalt2Game = null;
	public BlockBreakerApp blockBreakerGame = null;
	public ScreenManager screenManager = null;

	public cMIDlet() {
		instance = this;
		try {
			screenImage = Image.createImage( 176, 220 );
			screenGraphics = screenImage.getGraphics();
		}
		catch ( final Exception e ) {
			System.out.println( "Exception " + e + " in cMIDlet()" );
		}
		// Started in the constructor, so the launcher is already running before startApp is
		// called.
		launcher = new GameScreen( this );
		launcher.start();
	}

	public final void startApp() {
		if ( quavoZaGame != null ) {
			quavoZaGame.pauseEngine();
		}
		else if ( quateTroGame != null ) {
			quateTroGame.update();
		}
		else if ( asphalt2Game != null ) {
			asphalt2Game.start2();
		}
		else if ( blockBreakerGame != null ) {
			blockBreakerGame.update();
		}
		else if ( screenManager != null ) {
			screenManager.show();
		}
		else {
			launcher.resume();
		}
	}

	public final void pauseApp() {
		try {
			if ( quavoZaGame != null ) {
				quavoZaGame.resumeEngine();
			}
			else if ( quateTroGame != null ) {
				quateTroGame.markReady();
			}
			else if ( asphalt2Game != null ) {
				asphalt2Game.pause();
			}
			else if ( blockBreakerGame != null ) {
				blockBreakerGame.paint();
			}
			else if ( screenManager != null ) {
				screenManager.requestPause();
			}
			else {
				launcher.pause();
			}
		}
		catch ( final Exception e ) {
			System.out.println( "Exception " + e + " in pauseApp" );
		}
	}

	public final void destroyApp( final boolean unc ) {
		try {
			if ( quavoZaGame != null ) {
				quavoZaGame.destroy( unc );
			}
			else if ( quateTroGame != null ) {
				quateTroGame.destroy( unc );
			}
			else if ( asphalt2Game != null ) {
				asphalt2Game.destroy( unc );
			}
			else if ( blockBreakerGame != null ) {
				blockBreakerGame.destroy( unc );
			}
			else if ( screenManager != null ) {
				screenManager.destroy( unc );
			}
			else {
				exitApp();
			}
		}
		catch ( final Exception e ) {
			System.out.println( "Exception " + e + " in destroyApp" );
		}
	}

	private final void releaseGame() {

		// Once the launcher is nulled, the fallback branches in the lifecycle methods rely on a
		// game field being set, which each load method does right after this call.
		if ( launcher != null ) {
			launcher.releaseSprites();
			launcher.exitGame();
			launcher = null;
		}

		System.gc();
	}

	public final void loadQuavoZa() {
		serverUrl = (String) instance.getAppProperty( "URL-KIKO" );
		// A missing property yields null, so the hard-coded default address is used instead.
		if ( serverUrl == null ) {
			serverUrl = "http://portal.example/egames/app=APP_ID_5";
		}
		releaseGame();
		quavoZaGame = new AppController( this );
		quavoZaGame.pauseEngine();
	}

	public final void loadQuateTro() {
		serverUrl = (String) instance.getAppProperty( "URL-MDPL" );
		if ( serverUrl == null ) {
			serverUrl = "http://portal.example/egames/app=APP_ID_4";
		}
		releaseGame();
		quateTroGame = new GameApp( this );
		quateTroGame.update();
	}

	public final void loadAsphalt2() {
		serverUrl = (String) instance.getAppProperty( "URL-ASP2" );
		if ( serverUrl == null ) {
			serverUrl = "http://portal.example/egames/app=APP_ID_1";
		}
		releaseGame();
		asphalt2Game = new Asphalt2.AppController( this );
		asphalt2Game.start2();
	}

	public final void loadBlockBreaker() {
		serverUrl = (String) instance.getAppProperty( "URL-BBRK" );
		if ( serverUrl == null ) {
			serverUrl = "http://portal.example/egames/app=APP_ID_3";
		}
		releaseGame();
		blockBreakerGame = new BlockBreakerApp( this );
		blockBreakerGame.update();
	}

	public final void loadQuateTix() {
		serverUrl = (String) instance.getAppProperty( "URL-NYN" );
		if ( serverUrl == null ) {
			serverUrl = "http://portal.example/egames/app=APP_ID_2";
		}
		releaseGame();
		screenManager = new ScreenManager( this );
		screenManager.show();
	}

	public final void closeGame( final boolean reloadLauncher ) {
		// Gives 0 to 4 for the games in dispatch order and 5 when none is set; the new launcher
		// uses it as screenIndex.
		int idx = -1;
		if ( quavoZaGame != null ) {
			idx = 0;
		}
		else if ( quateTroGame != null ) {
			idx = 1;
		}
		else if ( asphalt2Game != null ) {
			idx = 2;
		}
		else if ( blockBreakerGame != null ) {
			idx = 3;
		}
		else if ( screenManager != null ) {
			idx = 4;
		}
		else {
			idx = 5;
		}

		quavoZaGame = null;
		quateTroGame = null;
		asphalt2Game = null;
		blockBreakerGame = null;
		screenManager = null;
		System.gc();
		// With false, the app marks exitRequested, so exitApp takes the alarm path.
		if ( !reloadLauncher ) {
			exitRequested = true;
			exitApp();
		}
		else {
			launcher = new GameScreen( this );
			// The new launcher starts in state 3 at the remembered entry, with held keys and input
			// cleared, before its frame thread runs.
			launcher.state = 3;
			launcher.screenIndex = idx;
			launcher.resume();
			launcher.heldKeys = 0;
			launcher.resetInput( 4 );
			launcher.start();
		}
	}

	final void exitApp() {

		// An exit from a game schedules a relaunch; a plain exit writes 0 to record 2.
		if ( exitRequested == true ) {
			//setup for rebooting the app
			scheduleAlarm();
		}
		else {
			final byte[] data1 = new byte[ 1 ];
			try {
				final RecordStore r = RecordStore.openRecordStore( "DemoPack", true );

				// A store with records but no record 2 makes setRecord throw, and the catch only
				// logs it.
				if ( r.getNumRecords() > 0 ) {
					data1[ 0 ] = 0;
					r.setRecord( 2, data1, 0, 1 );
				}

				r.closeRecordStore();
			}
			catch ( final Exception e ) {
				System.out.println( "Exception with recordstore: " + e );
			}
		}

		releaseGame();
		notifyDestroyed();
	}

	public final Graphics getScreenGraphics() {
		return screenGraphics;
	}

	public final Image getScreenImage() {
		return screenImage;
	}

	/**
	 * Picks the byte scheduleAlarm stores: 2 when set, 1 otherwise.
	 */
	public static boolean hasUpdate;

	public final void scheduleAlarm() {
		byte[] data1 = new byte[ 1 ];
		try {
			RecordStore rs = RecordStore.openRecordStore( "DemoPack", true );

			if ( rs.getNumRecords() > 0 ) {
				if ( hasUpdate ) {
					data1[ 0 ] = 2;
				}
				else {
					data1[ 0 ] = 1;
				}

				rs.setRecord( 2, data1, 0, 1 );
			}

			rs.closeRecordStore();

		}
		catch ( Exception e ) {
			System.out.println( "Exception with recordstore: " + e );
		}

		long time = System.currentTimeMillis();
		Date date = new Date( time );
		// The alarm time is 1500 ms after now; registerAlarm asks the platform to launch the named
		// MIDlet class at that moment, and any failure is only printed.
		date.setTime( date.getTime() + 1500 ); //set alarm 1.5 s from now

		try {
			PushRegistry.registerAlarm( "SellaNia.cMIDlet", date.getTime() );
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
