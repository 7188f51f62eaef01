/* Device stand-in: the part of JSR-135's VideoControl that the client calls; MicroEmulator has none and no capture device. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Lacks JSR-135 members such as setDisplayFullScreen.
 */
public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	int getSourceWidth();

	int getSourceHeight();

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayLocation(int x, int y);

	int getDisplayWidth();

	int getDisplayHeight();

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
