/*
 * Stand-in for JSR-135's javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4
 * lacks: only the members the TV client's VideoPlayerThread calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();
}
