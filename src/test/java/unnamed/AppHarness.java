package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import stubs.server.StandInServer;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, against the stand-in server on a free
 * localhost port, and lets tests press keys and type into text boxes as a user would.
 */
final class AppHarness {
    /**
     * Set by the first start and kept for the JVM, so every test class shares one server and one
     * MIDlet.
     */
    static StandInServer server;
    static String base;
    /** Whether the upgrade notice was on screen once start-up was over. */
    static boolean noticeAtStart;
    private static Displayable lastBox;

    /** Starts the server and the MIDlet once per JVM and waits for the first feed on the video list. */
    static synchronized MiniTubeApp start() throws Exception {
        // start is synchronized and only the first call finds server null, so a second test class
        // reuses the running MIDlet instead of starting another.
        boolean first = server == null;
        if (first) {
            // Port 0 lets the system pick a free port; the real one is read back from the server's
            // private HttpServer.
            server = StandInServer.start(0);
            base = "http://localhost:" + ((HttpServer) field(server, "server")).getAddress().getPort() + "/";
            File jad = File.createTempFile("minitube", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            // Server-URL points the app at the local server, and the soft key codes -6 and -7 are
            // the ones the tests press as LEFT_SOFT and RIGHT_SOFT.
            out.write("MIDlet-1: MiniTube, , com.google.minitube.MiniTubeMidlet\nMIDlet-Name: MiniTube\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-Vendor: unnamed\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                    + "LeftSoftKey: -6\nRightSoftKey: -7\nServer-URL: " + base + "\n");
            out.close();
            Logger.removeAllAppenders();
            // The system class loader makes the MIDlet's classes the ones the tests load, so
            // statics such as MiniTubeApp.getInstance() are shared with them.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(),
                    "com.google.minitube.MiniTubeMidlet"});
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                MiniTubeApp app = MiniTubeApp.getInstance();
                return app != null && app.currentScreen == app.menu && ((VideoListPage) field(app, "listPage")).getItemCount() > 0;
            }
        });
        final MiniTubeApp app = MiniTubeApp.getInstance();
        if (first) {
            // The upgrade notice, if any, is read and dismissed here, so every test starts from the list.
            Thread.sleep(1000);
            Object form = field(app.menu, "currentForm");
            // 83 is the secondary id that JobsTest and RulesTest also find on the upgrade notice.
            noticeAtStart = form instanceof PaneScreen && ((PaneScreen) form).label.secondaryId == 83;
            if (form != null) {
                key(-6);
                waitFor(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return field(app.menu, "currentForm") == null;
                    }
                });
            }
        }
        return app;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for at most 10 seconds; an exception from the condition ends the wait
        // at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Reads a field of the app's own classes, e.g. the controller's pages. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees one class only, so the search climbs the superclasses and rethrows
        // at the first class with no parent.
        for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then gives the tick thread time to handle it. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        // Keys are handled later on the tick thread, so a check made right after the key would see
        // the old state.
        Thread.sleep(150);
    }

    /** Types text into the next text box the app shows and chooses its command labelled label. */
    static void type(String text, String label) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // lastBox keeps a second call from typing into a box already used while it is
                // still on screen.
                return display().getCurrent() instanceof TextBox && display().getCurrent() != lastBox;
            }
        });
        TextBox box = (TextBox) display().getCurrent();
        lastBox = box;
        box.setString(text);
        // getCommands is not public in Displayable, hence the reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(box);
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            // Every command with this label is chosen, in the order the box holds them.
            if (c.getLabel().equals(label)) {
                display().commandAction(c, box);
            }
        }
    }
}
