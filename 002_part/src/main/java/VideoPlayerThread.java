/*
 * Plays one stream on its own thread for a TvPlayer. run opens a player for url with an extra
 * parameter appended, places the video on the screen's canvas scaled to the canvas width, keeps
 * the last volume control found, then prefetches and starts it. The player field is static, so
 * stopPlayer and release act on whichever stream was opened last. Start and stop events reach the
 * screen through onDataLoaded. Any failure during startup sets failed and releases the player.
 */
import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class VideoPlayerThread extends Thread implements PlayerListener
{
	private TvPlayer screen;
	private static Player player;
	private VideoControl videoControl;
	private VolumeControl volumeControl;
	public boolean failed = false;
	/**
	 * Read once by run, so it must be set before start. The parameter is added with '&': "x?a=1"
	 * becomes "x?a=1&ptv=SE610".
	 */
	public String url = "";

	public VideoPlayerThread(TvPlayer screen)
	{
		this.screen = screen;
	}

	public final void run()
	{
		try
		{
			startPlayback(url);
		}  catch (Exception e) {
			failed = true;
			e.toString();
			release();
		}
	}

	private void startPlayback(String connectionString) throws IOException, MediaException
	{
		synchronized (this)
		{
			StringBuffer buf = new StringBuffer(connectionString);
			buf.append("&ptv=");
        	buf.append("SE610");
			player = Manager.createPlayer(buf.toString());
			player.addPlayerListener(this);
		}
        player.realize();

        videoControl = (VideoControl) player.getControl("VideoControl");

        if (videoControl != null)
        {
    	    int srcWidth = videoControl.getSourceWidth();
    	    int srcHeight = videoControl.getSourceHeight();
    	    // The video is drawn straight onto the canvas, 10 pixels below its top edge.
    	    videoControl.initDisplayMode(videoControl.USE_DIRECT_VIDEO, screen.canvas);
    	    videoControl.setDisplayLocation(0, 10);

    	    if (screen.canvas.getWidth() == srcWidth)
    	    	videoControl.setDisplaySize(srcWidth, srcHeight);
    	    else
    	    {
    	    	// Keeps the aspect ratio: a 240x160 source on a 176-pixel-wide canvas gives
    	    	// 176/1.5 = 117.33, shown as 176x117.
    	    	int newHeight = (int)Math.floor(screen.canvas.getWidth()/((float)srcWidth/(float)srcHeight));
	    	    videoControl.setDisplaySize(screen.canvas.getWidth(), newHeight);
    	    }

    	    videoControl.setVisible(true);
        }

        Control []all = player.getControls();
        for (int i=0;i<all.length;i++)
        {
        	if (all[i] instanceof VolumeControl)
        	{
        		volumeControl = (VolumeControl)all[i];
        	}
        }
        player.prefetch();
        player.start();
	}

	public final void playerUpdate(Player p, String s, Object obj)
	{
		// Only STOPPED and STARTED are passed on; all other events are ignored.
		if (s.equals(PlayerListener.STOPPED))
			screen.onDataLoaded(false);
		else if (s.equals(PlayerListener.STARTED))
			screen.onDataLoaded(true);
	}

	public static void stopPlayer()
    {
     	// Stops only a started player and ignores a MediaException from stop.
     	if (player != null && player.getState()==Player.STARTED)
        {
            try {
                player.stop();
            } catch (MediaException me) {}
        }
    }

    public final void release()
    {
    	stopPlayer();
        if (player != null)
        {
            player.removePlayerListener(this);
            // Resources are freed and the player closed. The static reference is then cleared, so
            // repeated calls do nothing.
            if (player.getState()==Player.PREFETCHED || player.getState() == Player.UNREALIZED)
            	player.deallocate();
            if (player.getState() != Player.CLOSED)
            	player.close();

            player = null;
        }
    }

    public final void volumeUp()
    {
    	if (volumeControl != null)
    	{
    		int level = volumeControl.getLevel();
    		// Steps of 5; VolumeControl keeps the level within 0 to 100.
    		volumeControl.setLevel(level + 5);
    	}
    }

    public final void volumeDown()
    {
    	if (volumeControl != null)
    	{
    		int level = volumeControl.getLevel();
    		volumeControl.setLevel(level - 5);
    	}
    }

    public final void setVolume(int volume)
    {
    	if (volumeControl != null)
    	{
    		volumeControl.setLevel(volume);
    	}
    }

    public final int getVolume()
    {
    	if (volumeControl != null)
    	{
    		return volumeControl.getLevel();
    	}
    	// -1 means that no volume control was found.
    	return -1;
    }

    public final void setMuted(boolean mute)
    {
    	if (volumeControl != null)
    	{
    		volumeControl.setMute(mute);
    	}
    }
}
