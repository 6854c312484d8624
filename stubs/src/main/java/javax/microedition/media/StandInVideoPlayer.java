/*
 * Stand-in video player for the TV client (JSR-135 Player with its video and volume controls):
 * it plays nothing. It keeps the display size, location and visibility, the volume level and
 * mute as they are set, answers its getters from them, and tells its listeners when it starts
 * and stops.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

final class StandInVideoPlayer implements Player, VideoControl, VolumeControl {
	/** The source size a phone stream of the time had (QCIF). */
	private static final int SOURCE_WIDTH = 176, SOURCE_HEIGHT = 144;

	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private int level = 100;
	private boolean muted;
	int displayX, displayY, displayWidth = SOURCE_WIDTH, displayHeight = SOURCE_HEIGHT;
	boolean visible;

	public void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			send(PlayerListener.STARTED);
		}
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
			send(PlayerListener.STOPPED);
		}
	}

	public void deallocate() {
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	/**
	 * JSR-135 sends CLOSED to the listeners on close; this stub only marks the state.
	 */
	public void close() {
		state = CLOSED;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	private void send(String event) {
		Object[] all = new Object[listeners.size()];
		listeners.copyInto(all);
		for (int i = 0; i < all.length; i++) {
			((PlayerListener) all[i]).playerUpdate(this, event, new Long(0));
		}
	}

	public int getState() {
		return state;
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	/**
	 * Only the short names match here; JSR-135 also accepts the fully qualified control name,
	 * which gives null in this stub.
	 */
	public Control getControl(String type) {
		return "VideoControl".equals(type) || "VolumeControl".equals(type) ? this : null;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/3gpp";
	}

	/**
	 * The count is ignored here, so values that JSR-135 rejects, such as 0, raise nothing.
	 */
	public void setLoopCount(int count) {
	}

	// VideoControl

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
		displayX = x;
		displayY = y;
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("size");
		}
		displayWidth = width;
		displayHeight = height;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getSourceWidth() {
		return SOURCE_WIDTH;
	}

	public int getSourceHeight() {
		return SOURCE_HEIGHT;
	}

	// VolumeControl

	public void setMute(boolean mute) {
		muted = mute;
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int value) {
		level = value < 0 ? 0 : value > 100 ? 100 : value;
		return level;
	}

	public int getLevel() {
		return level;
	}
}
