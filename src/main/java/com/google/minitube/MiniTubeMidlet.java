package com.google.minitube;

import javax.microedition.midlet.MIDlet;

import unnamed.App;
import unnamed.Config;
import unnamed.GameMIDlet;
import unnamed.MiniTubeApp;
import unnamed.Player;
import unnamed.Rect;

/**
 * The MIDlet of the application. Its start-up and exit go through GameMIDlet's lifecycle
 * commands; this class builds the screen and forwards repaints and visibility changes.
 */
public class MiniTubeMidlet extends GameMIDlet
{
    /**
     * Set when the platform constructs the MIDlet, so getInstance returns null before that.
     */
    private static MiniTubeMidlet instance;

    public MiniTubeMidlet()
    {
        instance = this;
    }

    /**
     * The running MIDlet.
     */
    public static MIDlet getInstance()
    {
        return instance;
    }

    public MiniTubeApp createScreen(GameMIDlet midlet, Object canvas, int width, int height)
    {
        return new MiniTubeApp(midlet, canvas, width, height);
    }

    public void onRegionChanged(Rect bounds)
    {
        // Passes the changed area on as its four edges, so only that region is redrawn.
        repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * While the canvas is hidden the timer commands wait, the held key is released and a shown
     * player is minimised; it is maximised again when the canvas comes back.
     */
    public void onStop()
    {
        // Suspends first, so no timer command runs while the key and player are being handled.
        Config.setSuspended(true);
        // Command 2 releases the held key, as for the paused state in ButtonSpec.notifyChange.
        handleCommand(2);
        if (App.currentScreen instanceof Player) {
            ((Player) App.currentScreen).minimise();
        }
    }

    public void onStart()
    {
        Config.setSuspended(false);
        if (App.currentScreen instanceof Player) {
            ((Player) App.currentScreen).maximise();
        }
    }
}
