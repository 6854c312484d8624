/*
 * Splash screen for the loading phase: it shows the version, a status line, two images and a
 * progress bar. run() redraws everything every 100 ms until stop() clears the flag, and
 * setProgress and the public status field change what the next pass shows.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class LoadingScreen extends GameCanvas implements Runnable
{
   /**
    * Volatile so that stop(), called from another thread, ends the drawing loop.
    */
   private volatile boolean running = true;
   private MobileTVClient client;
   private Image logo, brandImage;
   private String version = "";
   private int progress = 0;
   private int barX, barY;
   public String status;

   public LoadingScreen( MobileTVClient client )
   {
      super( false );
      super.setFullScreenMode( true );

      try
      {
         this.logo = Image.createImage("/vf_logo.png");
         this.brandImage = Image.createImage("/pmobile.png");
      }
      catch( IOException ex )
      {
         new StringBuffer().append("SSC: Error loading images! ").append( ex.getMessage( ) ).toString();
      }

      this.version = client.getVersion();
      this.status = "startet...";
      this.client = client;
      
      // Centres the 128-pixel bar: on a 240-pixel-wide canvas it starts at x 56.
      this.barX = (this.getWidth() / 2) - (128 / 2);
      this.barY = 60;
   }

   private void drawSplash( Graphics pG )
   {
      pG.setColor( 0, 0, 0 );
      pG.fillRect( 0, 0, this.getWidth(), this.getHeight() );

      pG.setColor( 255, 255, 255 );
      pG.drawString( "MobileTV Player " + this.version, (this.getWidth() / 2), (this.getHeight() / 2) + 15, Graphics.HCENTER | Graphics.BASELINE );
      pG.drawString( status, (this.getWidth() / 2), (this.getHeight() / 2) + 15 + 19, Graphics.HCENTER | Graphics.BASELINE );
      pG.drawImage( logo, this.getWidth() / 2, this.getHeight() - 15, Graphics.BOTTOM | Graphics.HCENTER );
      pG.drawImage( brandImage, this.getWidth() / 2, 20, Graphics.TOP | Graphics.HCENTER );
      // The white track is 129 pixels wide and the red fill is progress pixels wide, so values
      // from 0 to 128 cover the track.
      pG.fillRect( barX, barY, 128 + 1, 8 );
      pG.setColor( 255, 0, 0 );
      pG.fillRect( barX, barY, progress * 1, 8 );
   }

   public final void setProgress( int value )
   {
      progress = value;
   }

   public final void run()
   {
      while( running ) 
      {
         drawSplash( this.getGraphics() );
         this.flushGraphics();

         // GameCanvas.getKeyStates also clears latched key presses; the returned value is not used
         // here.
         this.getKeyStates();
         try { Thread.sleep( 100 ); } catch( InterruptedException ex ) { }
         // Asks for a one-millisecond backlight flash on every pass of the loop.
         client.display.flashBacklight( 1 );
      }
   }

   public final void stop()
   {
      running = false;
   }
}
