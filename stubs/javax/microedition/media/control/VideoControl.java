package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 (MMAPI) video control, which the MicroEmulator jars do not ship. Only the
 * members the project calls; the phone's own MMAPI supplies the real one.
 */
public interface VideoControl extends Control {

    /** Display mode that draws the video straight onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws javax.microedition.media.MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws javax.microedition.media.MediaException;

    void setVisible(boolean visible);

    int getDisplayWidth();

    int getDisplayHeight();
}
