/*
 * Runs a MIDlet's lifecycle and a game loop for the screen that createScreen supplies. startApp,
 * pauseApp, destroyApp and shutdown move a ButtonSpec state among 0 to 3, and run checks that
 * state on every pass. State 1 sleeps out a frame of about 33 ms, state 2 idles in 250 ms steps,
 * and state 3 ends the thread. Input callbacks queue key and pointer events under queueLock, and
 * the loop hands them to the screen in arrival order. Command 0 creates the screen and starts the
 * loop thread, so nothing reaches a screen before it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable {
    /**
     * Guards events and eventTypes. Because it is separate from the MIDlet monitor, the post
     * methods queue input without waiting for a tick or dispatch holding this.
     */
    private static final Object queueLock = new Object();

    private Canvas canvas;
    private boolean started;
    private boolean destroyed;

    private ButtonSpec state = new ButtonSpec();

    /**
     * Kept index-aligned with events: entry i here gives the kind of entry i there, and both lists
     * are replaced together.
     */
    private LongList eventTypes = new LongList();
    private Vector events = new Vector();
    /**
     * keyHeld and lastKey track the one key currently down, so a new press can first queue a
     * release of the previous key.
     */
    private boolean keyHeld;
    private KeyEvent lastKey;

    private long lastTime;

    public MiniTubeApp screen;

    public abstract MiniTubeApp createScreen(GameMIDlet midlet, Object canvas, int width, int height);

    public final void repaintRegion(int x, int y, int w, int h)
    {
        canvas.repaint(x, y, w, h);
        canvas.serviceRepaints();
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onRegionChanged(Rect bounds)
    {
    }

    public synchronized void destroyApp(boolean unconditional)
    {
        destroyed = true;
        shutdown();
    }

    public final void requestUrl(String url) throws ConnectionNotFoundException
    {
        if (platformRequest(url)) {
            shutdown();
        }
    }

    /**
     * Moves any state to 3. State 0 falls through via 1 to 3, states 1 and 2 go straight to 3, and
     * 3 stays as it is. The screen is then hidden and dropped, and run returns the next time it
     * checks the state.
     */
    public final synchronized void shutdown()
    {
        switch (state.getState()) {
        case 0:
            state.setState(1);
        case 2:
            this.state.setState(3);
            break;
        case 1:
            this.state.setState(3);
            break;
        }

        releaseScreen();

        this.state.notifyChange();
    }

    /**
     * Only states 0 and 2 move to 1. In state 1 or 3 the state is left alone, but notifyChange is
     * still called.
     */
    public synchronized void startApp()
    {
        switch (state.getState()) {
        case 0:
            this.state.setState(1);
            break;
        case 2:
            this.state.setState(1);
            break;
        }

        this.state.notifyChange();
    }

    public synchronized void pauseApp()
    {
        // State 0 falls through via 1 to 2, state 1 goes to 2, and states 2 and 3 are unchanged.
        switch (state.getState()) {
        case 0:
            this.state.setState(1);
        case 1:
            this.state.setState(2);
            break;
        }

        this.state.notifyChange();
    }

    private synchronized void releaseScreen()
    {
        // Calls handleHide before clearing the field. dispatchQueued checks screen after each
        // event, so it stops dispatching once this has run.
        if (this.screen != null) {
            this.screen.handleHide();
            this.screen = null;
        }
    }

    /**
     * Forwards a size change of the canvas to the screen.
     */
    public final synchronized void sendSizeChanged(int width, int height)
    {
        if (screen != null) {
            screen.handleSizeChanged(width, height);
        }
    }

    public final synchronized void paintScreen(ScreenPainter painter)
    {
        if (this.screen != null) {
            try {
                // Throwables from the screen are printed and swallowed, so one bad frame neither
                // ends the paint call nor, in tickScreen, the loop thread.
                this.screen.handleRender(painter);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private synchronized void tickScreen(int elapsed)
    {
        if (this.screen != null)
            try {
                this.screen.update(elapsed);
            } catch (Throwable t) {
                t.printStackTrace();
            }
    }

    /**
     * Command 0 may run only once: a second call passes false to Diagnostics.check. Command 3
     * calls notifyDestroyed unless destroyApp already ran. Command 2 queues a release of the last
     * pressed key.
     */
    public final synchronized void handleCommand(int id)
    {
        switch (id) {
        case 0:
            boolean notStarted;
            if (!started)
                notStarted = true;
            else {
                notStarted = false;
            }

            Diagnostics.check(notStarted);

            started = true;
            // The screen gets the canvas size at this moment; later changes arrive through
            // sendSizeChanged.
            screen = createScreen(this, canvas, canvas.getWidth(), canvas.getHeight());

            // lastTime is set before the thread starts, so the first tick measures its elapsed
            // time from here.
            lastTime = System.currentTimeMillis();
            new Thread(this).start();
            break;
        case 3:
            if (!this.destroyed)
                notifyDestroyed();
            break;
        case 2:
            postKeyUp(lastKey);
            break;
        }
    }

    public GameMIDlet()
    {
        AppMain.setMidlet(this);

        // Soft key codes come from device properties, with -6 and -7 as defaults, and are swapped
        // when ContentPart.swapSoftKeys is set.
        ContentPart.KEY_LEFT_SOFT = DeviceConfig.getProperties().getInt("LeftSoftKey", -6);
        ContentPart.KEY_RIGHT_SOFT = DeviceConfig.getProperties().getInt("RightSoftKey", -7);

        if (ContentPart.swapSoftKeys) {
            int leftSoft = ContentPart.KEY_LEFT_SOFT;

            ContentPart.KEY_LEFT_SOFT = ContentPart.KEY_RIGHT_SOFT;
            ContentPart.KEY_RIGHT_SOFT = leftSoft;
        }

        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);

        // The state starts at 0 so that startApp or pauseApp can move it on.
        this.state.owner = this;
        this.state.setState(0);
    }

    public void run()
    {
        while (true) {
            long time = System.currentTimeMillis();
            // Milliseconds since the previous pass; the cast assumes the gap fits in an int.
            int elapsed = (int)(time - lastTime);
            lastTime = time;

            // Ticking and event dispatch run on every pass, whatever the state.
            tickScreen(elapsed);

            dispatchQueued();

            switch (state.getState()) {
            case 1:
                Rect bounds = null;

                // Read once: shutdown may release the screen while the state is still 1.
                MiniTubeApp current = this.screen;
                CommandMenu menu = current != null ? current.getMenu() : null;
                if (menu != null) {
                    bounds = menu.takeDirtyRect();
                }

                if ((bounds != null) && (bounds.getWidth() > 0) && (bounds.getHeight() > 0)) {
                    onRegionChanged(bounds);
                }

                // aim for roughly 30 frames per second
                time = Math.max(1L, 33L - (System.currentTimeMillis() - time));
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                return;
            }
        }
    }

    /**
     * Swaps out the queue under queueLock and dispatches the taken batch outside that lock, so
     * input threads can keep queueing meanwhile. Returns true when at least one event was taken.
     * With no screen, every queued event is thrown away.
     */
    private synchronized boolean dispatchQueued() {
        if (screen != null) {
            Vector queued;
            LongList types;
            int count;
            synchronized (queueLock) {
                count = events.size();
                queued = events;
                types = eventTypes;

                if (count > 0) {
                    events = new Vector();
                    eventTypes = new LongList();
                }
            }

            // event types: 0 key press, 1 key release, 2 pointer event
            for (int index = 0; index < count; index++) {
                switch ((int)types.getAt(index))
                {
                case 0:
                    try
                    {
                        KeyEvent keyEvent = (KeyEvent)queued.elementAt(index);
                        screen.handleKeyPress(keyEvent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        KeyEvent keyEvent = (KeyEvent)queued.elementAt(index);
                        screen.handleKeyRelease(keyEvent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        PointerEvent pointerEvent = (PointerEvent)queued.elementAt(index);
                        screen.handlePointer(pointerEvent);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;
                    }
                // A handler may have led to the screen being released; the rest of the batch is
                // then dropped.
                if (this.screen == null) {
                    break;
                }
            }
            return count > 0;
        }

        synchronized (queueLock) {
            this.events.removeAllElements();
            this.eventTypes.clear();
        }
        return false;
    }

    public final void postPointerEvent(PointerEvent event)
    {
        synchronized (queueLock)
        {
            events.addElement(event);
            eventTypes.add(2L);
        }
    }

    public final void postKeyUp(KeyEvent keyEvent)
    {
        synchronized (queueLock)
        {
            // Queues a release only for the key last pressed and only once; any other release is
            // ignored.
            if ((keyHeld) && (keyEvent.keyCode == lastKey.keyCode)) {
                keyHeld = false;
                events.addElement(keyEvent);
                eventTypes.add(1L);
            }
        }
    }

    /**
     * Pressing A then B queues press A, release A, press B. A repeat of A while A is held queues
     * only another press, and keyHeld stays true.
     */
    public final void postKeyDown(KeyEvent keyEvent)
    {
        synchronized (queueLock)
        {
            // release the held key first unless this is a repeat of it
            if ((keyHeld) && ((!keyEvent.repeated) || (keyEvent.keyCode != lastKey.keyCode))) {
                events.addElement(lastKey);
                eventTypes.add(1L);
            }
            else {
                keyHeld = true;
            }

            this.lastKey = keyEvent;
            events.addElement(keyEvent);
            eventTypes.add(0L);
        }
    }
}
