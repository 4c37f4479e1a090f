package com.google.minitube.ui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;

import com.google.minitube.MiniTubeMidlet;

/**
 * Tells how the device is held. Without an orientation sensor API the shape of the current screen
 * decides: wider than high is landscape.
 */
public final class Sensor
{
    public static boolean isLandscape()
    {
        Displayable current = Display.getDisplay(MiniTubeMidlet.getInstance()).getCurrent();
        // With no current screen, and for a square one, portrait is reported.
        return current != null && current.getWidth() > current.getHeight();
    }
}
