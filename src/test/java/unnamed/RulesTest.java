/*
 * Checks single rules of the app by calling its classes directly, without going through keys.
 * Inputs are built in memory, in temporary folders or on private local HTTP servers. Private state
 * is read back through AppHarness.field. The running app is needed because the preferences, the
 * network connector, the controller and the MIDlet are shared single instances. Tests that change
 * upgrade preferences save and restore them in finally. Tests that touch the controller or the
 * MIDlet's queue hold its lock so the tick thread cannot act in between.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The rules the jobs rest on, each checked on its own: feed parsing, HTTP replies, batch reply
 * framing, dialog soft keys, the upgrade notice rules and the MIDlet's key queue and lifecycle.
 */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // The network, preferences and MIDlet classes need the running application.
        AppHarness.start();
    }

    // ---- feed parsing (LineBreaker) ----

    static LineBreaker parse(String country, String contentType, String entries) {
        // The reply headers are two parallel vectors, names and values, passed in resultData. The
        // country header is added only when a country is given.
        Vector names = new Vector();
        Vector values = new Vector();
        if (country != null) {
            names.addElement("X-GData-User-Country");
            values.addElement(country);
        }
        names.addElement("Content-Type");
        values.addElement(contentType);
        HttpRequest reply = new HttpRequest(new ByteArrayInputStream(("<?xml version='1.0'?><feed xmlns='http://www.w3.org/2005/Atom'>"
                + "<openSearch:totalResults>9</openSearch:totalResults>" + entries + "</feed>").getBytes()));
        reply.resultData = new Object[] {names, values};
        LineBreaker parser = new LineBreaker(true);
        parser.lookaheadCount = 1;
        // The parser's error detail is the assertion message, so a refused feed shows why it was
        // refused.
        assertTrue(parser.getErrorDetail(), parser.onResult("feed", reply));
        return parser;
    }

    static VideoEntry entry(String inner) {
        // Each entry's id ends in /v9, and the parser keeps the last path segment as the uri.
        return (VideoEntry) parse("us", "application/atom+xml; charset=UTF-8", "<entry><id>http://x/feeds/videos/v9</id>" + inner + "</entry>").videos.elementAt(0);
    }

    static int stars(String average) {
        return entry("<gd:rating average='" + average + "' max='5' min='1' numRaters='7'/>").rating;
    }

    @Test
    public void ratingRoundsToTheNearestStar() {
        assertEquals(4, stars("3.67"));
        assertEquals(4, stars("4.25"));
        assertEquals(4, stars("3.5"));
        assertEquals(4, stars("4.123"));
        assertEquals(5, stars("4.95"));
        assertEquals(7, entry("<gd:rating average='2.50' numRaters='7'/>").ratingCount);
    }

    @Test
    public void onlyTheThumbnailNinetySevenHighIsKept() {
        // Only the thumbnail 97 pixels high is kept, neither the first nor the last one listed.
        VideoEntry v = entry("<media:group><media:thumbnail url='http://t/big' height='240' width='320'/>"
                + "<media:thumbnail url='http://t/small' height='97' width='130'/><media:thumbnail url='http://t/tiny' height='90'/></media:group>");
        assertEquals("http://t/small", v.thumbnailUrl);
        assertEquals("v9", v.uri);
    }

    @Test
    public void restrictionMarksTheEntryOnlyForTheUsersCountry() {
        String restricted = "<media:group><media:restriction type='country' relationship='deny'>DE US</media:restriction></media:group>";
        // The stored country is cleared first, so the first feed is parsed with no country known.
        // A denied entry is then marked pending. "fr" is not in "DE US", so that entry is not
        // pending. "us" matches "US" regardless of case, and the header's value is stored in
        // Config.
        Config.setCountry(null);
        VideoEntry v = (VideoEntry) parse(null, "application/atom+xml", "<entry><id>a</id>" + restricted + "</entry>").videos.elementAt(0);
        assertTrue(v.pending);
        v = (VideoEntry) parse("fr", "application/atom+xml", "<entry><id>a</id>" + restricted + "</entry>").videos.elementAt(0);
        assertFalse(v.pending);
        v = (VideoEntry) parse("us", "application/atom+xml", "<entry><id>a</id>" + restricted + "</entry>").videos.elementAt(0);
        assertTrue(v.pending);
        assertEquals("us", Config.getCountry());
    }

    @Test
    public void aLinkWithoutRelIsSkippedAndTheRelatedLinkKept() {
        // The link without rel is skipped, and the related link's href ends up in the tags field.
        VideoEntry v = entry("<link href='http://x/alternate'/><link rel='http://gdata.youtube.com/schemas/2007#video.related' href='http://x/related'/>");
        assertEquals("http://x/related", v.tags);
    }

    @Test
    public void aReplyThatIsNotAtomIsRefused() {
        // A text/html reply is refused before any parsing, with the content type in the message.
        HttpRequest reply = new HttpRequest(new ByteArrayInputStream("<html/>".getBytes()));
        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement("Content-Type");
        values.addElement("text/html");
        reply.resultData = new Object[] {names, values};
        LineBreaker parser = new LineBreaker(true);
        parser.lookaheadCount = 1;
        assertFalse(parser.onResult("feed", reply));
        assertEquals("Got unexpected content type text/html.", parser.getErrorDetail());
    }

    // ---- HTTP replies (HttpRequest) ----

    static HttpRequest fetch(final int status, final String body, ResultHandler errorHandler) throws Exception {
        // A one-shot local server on a free port answers every path with the given status and
        // body. It is stopped in finally, so each call uses its own server.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        http.start();
        try {
            HttpRequest handler = new HttpRequest();
            MiniTubeApp request = new MiniTubeApp(MiniTubeApp.SIGN_IN, "http://localhost:" + http.getAddress().getPort() + "/login", null, handler);
            request.errorHandler = errorHandler;
            // run() executes the request on the test's thread, so the result is ready when it
            // returns.
            HttpRequest run = new HttpRequest(request, null, false);
            run.run();
            return run;
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void createdCountsAsSuccessAndKeyValueLinesAreRead() throws Exception {
        // Status 201 counts as success, ending in state 8. Body lines split at '=' become headers
        // that are looked up regardless of case, and a line without '=' is ignored.
        HttpRequest run = fetch(201, "SID=s1\nAuth=tok\nUser=tester\nbroken line\n", null);
        assertFalse(run.failed);
        assertEquals(8, run.state);
        HttpRequest reply = (HttpRequest) run.request.resultHandler;
        assertEquals("tok", reply.getHeader("AUTH"));
        assertEquals("tester", reply.getHeader("user"));
        assertNull(reply.getHeader("broken line"));
    }

    @Test
    public void otherStatusesFail() throws Exception {
        // Status 403 fails with the status in the message, while 200 with the same kind of body
        // succeeds.
        HttpRequest run = fetch(403, "Error=BadAuthentication\n", null);
        assertTrue(run.failed);
        assertTrue(run.errorMessage, run.errorMessage.indexOf("Server response 403") >= 0);
        run = fetch(200, "Auth=tok\n", null);
        assertFalse(run.failed);
    }

    // ---- batch reply framing (DirQueue reader) ----

    static void frame(DataOutputStream out, int marker, int id, String encoding, byte[] payload) throws IOException {
        // Each frame holds: a length, the marker, the reply id, status 200, the encoding name, the
        // payload length, then the payload.
        out.writeInt(2 + 2 + 2 + encoding.length() + 4 + payload.length);
        out.writeShort(marker);
        out.writeShort(id);
        out.writeShort(200);
        out.writeUTF(encoding);
        out.writeInt(payload.length);
        out.write(payload);
    }

    static String read(EncodedResponse response) throws IOException {
        // A single read into a 64-byte buffer, or into no buffer for an empty payload. A read
        // returning -1 becomes an empty string.
        byte[] text = new byte[response.payloadLength == 0 ? 0 : 64];
        int n = new DataInputStream(response.openStream()).read(text);
        return new String(text, 0, Math.max(n, 0));
    }

    @Test
    public void replyFramesAreReadInTurnPlainOrGzipAndUnknownMarkersSkipped() throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(packed);
        gzip.write("hello gzip".getBytes());
        gzip.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream opens with 2, then three frames.
        out.writeShort(2);
        frame(out, 0x8100, 7, "", "first, not read to the end".getBytes());
        frame(out, 0x8200, 8, "", "unknown marker".getBytes());
        frame(out, 0x8100, 9, "g", packed.toByteArray());
        DirQueue reader = new DirQueue(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The first frame is returned even though its payload is never read. The reader must still
        // find the next frame. The unknown marker gives null, and the third frame, encoded "g", is
        // gunzipped back to its text.
        EncodedResponse first = reader.readResponse();
        assertEquals(7, first.id);
        assertEquals(200, first.status);
        assertNull(reader.readResponse());
        EncodedResponse third = reader.readResponse();
        assertEquals(9, third.id);
        assertEquals("hello gzip", read(third));
    }

    // ---- command box rows and title bar text (CommandBox, TitleBar) ----

    @Test
    public void aRowInsertedAtTheSelectedOneLeavesTheSelectionOnTheSameItem() throws Exception {
        CommandBox box = new CommandBox(null, null, null, FontFactory.getNormalFont());
        box.addItem("Related videos", 81);
        box.addItem("Rate", 41);
        box.setSelectedIndex(1);
        // Inserting at the selected index pushes Rate from 1 to 2, and the selected index must
        // follow it so Rate stays selected.
        box.insertItem("More results", 92, 1);
        assertEquals("Rate", box.getItem((Integer) AppHarness.field(box, "selectedIndex")));
    }

    @Test
    public void aTitleTooWideByItsLastCharacterIsCutWithAnEllipsis() throws Exception {
        WidgetFont font = FontFactory.getSmallFont();
        String title = "Fireworks over the museum";
        // The bar leaves its text 8 pixels less than its width: all but the last character fits
        // with the ellipsis, the whole title does not ('m' is wider than "...").
        int width = font.getSubstringWidth(title, 0, title.length() - 1) + font.stringWidth("...");
        // The bar is 8 pixels wider than the text it must hold: all but the last character plus
        // "...". The title is therefore cut at its last character.
        TitleBar bar = new TitleBar(0, 0, width + 8, title);
        assertEquals("Fireworks over the museu...", ((WrappedText) AppHarness.field(bar, "input")).lines[0]);
    }

    static int pixel(Image image, int x) {
        // Reads one ARGB pixel at column x, row 6.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, 6, 1, 1);
        return rgb[0];
    }

    @Test
    public void thePlayersVolumeMeterDrawsItsLeadIconAndThenTheBars() {
        // The meter is painted into a 40×12 image. Icons 22 and 23 are the filled and empty bars.
        Image bar = Image.createImage(40, 12);
        new VolumeMeter(0, 0).paint(new ScreenPainter(bar.getGraphics()), 0, 0);
        Image filled = Diagnostics.loadImage(22).image;
        Image empty = Diagnostics.loadImage(23).image;
        // The lead icon, then the three filled bars of the default level: the fourth icon is filled.
        int step = filled.getWidth() + 1;
        assertEquals(pixel(filled, 0), pixel(bar, 3 * step));
        assertEquals(pixel(empty, 0), pixel(bar, 4 * step));
    }

    // ---- dialog soft keys (PaneScreen) ----

    static String keys(int type) {
        // Returns the primary and secondary soft-key command ids of a dialog of the given type,
        // with -1 meaning none.
        PaneScreen pane = new PaneScreen();
        pane.configure(type, "title", "message");
        return pane.label.primaryId + "/" + pane.label.secondaryId;
    }

    @Test
    public void eachDialogTypeHasItsSoftKeyCommands() {
        // Type 99 has no entry of its own and gets the same keys as type 3. FIRE on a type-3
        // dialog returns its command 29.
        assertEquals("-1/29", keys(3));
        assertEquals("29/83", keys(19));
        assertEquals("29/88", keys(21));
        assertEquals("-1/29", keys(99));
        PaneScreen pane = new PaneScreen();
        pane.configure(3, "title", "message");
        assertEquals(29, pane.onKey(new KeyEvent(-5, -5, 7, 7, false)));
    }

    // ---- upgrade notice rules (UpgradeChecker) ----

    static final String[] UPGRADE_KEYS = {"upgradeCheckedTime", "upgradeCheckedVer", "upgradeNotifications", "upgradeType"};

    /** Counts the upgrade checks sent instead of sending them. */
    static final class Pings extends Diagnostics {
        int count;

        Pings() {
            // Built without an app; only enqueue is called on it.
            super((MiniTubeApp) null);
        }

        public void enqueue(UpgradeChecker checker) {
            count++;
        }
    }

    static void restore(String[] saved) {
        for (int i = 0; i < saved.length; i++) {
            // A null saved value means the key was absent, so it is removed instead of being
            // written back.
            if (saved[i] == null) {
                AppPrefs.getInstance().remove(UPGRADE_KEYS[i]);
            } else {
                AppPrefs.getInstance().putString(UPGRADE_KEYS[i], saved[i]);
            }
        }
    }

    static int pingsAfter(long hoursAgo, String version) {
        AppPrefs prefs = AppPrefs.getInstance();
        // The last check is set hoursAgo hours back, at 3,600,000 ms an hour. The notice count is
        // set to 3, the count at which the next test finds no notice shown.
        prefs.putString("upgradeCheckedTime", String.valueOf(System.currentTimeMillis() - hoursAgo * 3600000L));
        prefs.putString("upgradeCheckedVer", version);
        prefs.putInt("upgradeNotifications", 3);
        MiniTubeApp context = new MiniTubeApp(0, "x", null, null);
        Pings pings = new Pings();
        // The checker's requests go to Pings, which counts them.
        context.requestQueue = pings;
        new UpgradeChecker(context).checkForUpgrade();
        return pings.count;
    }

    @Test
    public void upgradeIsCheckedOnceADayAndAfterAVersionChange() {
        AppPrefs prefs = AppPrefs.getInstance();
        String[] saved = new String[UPGRADE_KEYS.length];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = prefs.getString(UPGRADE_KEYS[i]);
        }
        try {
            // With the current version, a check 23 hours ago sends nothing and one 25 hours ago
            // sends one. A stored version other than the current one sends one even after 1 hour.
            assertEquals(0, pingsAfter(23, Config.getVersion()));
            assertEquals(1, pingsAfter(25, Config.getVersion()));
            assertEquals(1, pingsAfter(1, "0.9.0"));
        } finally {
            restore(saved);
        }
    }

    @Test
    public void theUpgradeNoticeIsShownAtMostThreeTimes() throws Exception {
        AppPrefs prefs = AppPrefs.getInstance();
        MiniTubeApp app = MiniTubeApp.getInstance();
        String[] saved = new String[UPGRADE_KEYS.length];
        for (int i = 0; i < saved.length; i++) {
            saved[i] = prefs.getString(UPGRADE_KEYS[i]);
        }
        try {
            // The check time is now and the version is current, so the checker only decides about
            // the stored type-2 notice. Shown at count 2, it raises the count to 3. At 3 no notice
            // is shown and the count stays 3.
            prefs.putString("upgradeCheckedTime", String.valueOf(System.currentTimeMillis()));
            prefs.putString("upgradeCheckedVer", Config.getVersion());
            prefs.putString("upgradeType", "2");
            prefs.putInt("upgradeNotifications", 2);
            synchronized (app) {
                new UpgradeChecker(app).checkForUpgrade();
                PaneScreen notice = (PaneScreen) AppHarness.field(app.menu, "currentForm");
                assertEquals(83, notice.label.secondaryId);
                app.menu.closeForm();
                assertEquals(3, prefs.getInt("upgradeNotifications"));
                new UpgradeChecker(app).checkForUpgrade();
                assertNull(AppHarness.field(app.menu, "currentForm"));
                assertEquals(3, prefs.getInt("upgradeNotifications"));
            }
        } finally {
            restore(saved);
        }
    }

    // ---- the MIDlet's key queue and lifecycle (GameMIDlet) ----

    @Test
    public void aNewKeyReleasesTheHeldOneAndOnlyTheHeldKeyCanBeReleased() throws Exception {
        GameMIDlet midlet = AppMain.midlet;
        KeyEvent a = new KeyEvent(9001, 9001, 0, 0, false);
        KeyEvent aAgain = new KeyEvent(9001, 9001, 0, 0, true);
        KeyEvent b = new KeyEvent(9002, 9002, 0, 0, false);
        // Holding the MIDlet's lock keeps the tick thread from taking the queue meanwhile.
        synchronized (midlet) {
            // Expected trace: a pressed gives 0:9001. The repeated a (last flag true) gives 0:9001
            // again. Pressing b first releases the held a (1:9001) and then queues 0:9002.
            // Releasing a adds nothing, since a is no longer held. Releasing b gives 1:9002.
            midlet.postKeyDown(a);
            midlet.postKeyDown(aAgain);
            midlet.postKeyDown(b);
            midlet.postKeyUp(a);
            midlet.postKeyUp(b);
            Vector events = (Vector) AppHarness.field(midlet, "events");
            LongList types = (LongList) AppHarness.field(midlet, "eventTypes");
            StringBuffer queue = new StringBuffer();
            for (int i = 0; i < events.size(); i++) {
                queue.append(types.getAt(i)).append(':').append(((KeyEvent) events.elementAt(i)).keyCode).append(' ');
            }
            // The queue is emptied before the lock is released, so the tick thread never handles
            // these events.
            events.removeAllElements();
            types.clear();
            assertEquals("0:9001 0:9001 1:9001 0:9002 1:9002 ", queue.toString());
        }
    }

    @Test
    public void pauseAndResumeMoveBetweenTheRunningAndPausedStates() throws Exception {
        GameMIDlet midlet = AppMain.midlet;
        ButtonSpec state = (ButtonSpec) AppHarness.field(midlet, "state");
        // Pausing twice stays in state 2, and startApp returns to state 1.
        assertEquals(1, state.getState());
        midlet.pauseApp();
        assertEquals(2, state.getState());
        midlet.pauseApp();
        assertEquals(2, state.getState());
        midlet.startApp();
        assertEquals(1, state.getState());
        // Command 0 must throw AppError while the MIDlet is running and must leave the state at 1.
        try {
            midlet.handleCommand(0);
            throw new IllegalStateException("started twice");
        } catch (AppError expected) {
            assertEquals(1, state.getState());
        }
    }

    // ---- the library's resume list (VideoLibraryScreen) ----

    @Test
    public void theResumeListKeepsTheFiveNewestUploadsNewestFirst() throws Exception {
        // The running app is fetched again here because this test drives the controller directly
        // through handleCommand.
        final MiniTubeApp app = AppHarness.start();
        // Six files; each upload is cancelled once under way, so it stays in the list to resume.
        File root = Files.createTempDirectory("phone").toFile();
        String[] names = {"a", "b", "c", "d", "e", "f"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(root, "c/Videos/" + names[i] + ".3gp");
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            out.write(new byte[1000000]);
            out.close();
        }
        new File(root, "e").mkdirs();
        JobsTest.phoneFiles(root);
        UserSession session = (UserSession) AppHarness.field(app, "session");
        String token = session.authToken;
        // The session's token is swapped for the test's own one and put back in finally.
        session.authToken = "token";
        final VideoLibraryScreen library = (VideoLibraryScreen) AppHarness.field(app, "library");
        final Form rows = (Form) AppHarness.field(library, "menuList");
        Vector recent = (Vector) AppHarness.field(library, "recentList");
        try {
            // Command 96 opens the library. Seven rows must be present before the loop starts for
            // the six files.
            app.handleCommand(96);
            AppHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return library.getCurrentItem() != null && rows.getChildCount() == 7;
                }
            });
            for (int i = 0; i < names.length; i++) {
                synchronized (app) {
                    // Selects the row whose URL ends in the file's name. Command 105 then uploads
                    // it, and command 29, once some progress shows, stops it.
                    for (int r = 0; r < rows.getChildCount(); r++) {
                        if (rows.getChild(r) instanceof MenuItemRow
                                && ((MenuItemRow) rows.getChild(r)).model.getUrl().endsWith("/" + names[i] + ".3gp")) {
                            rows.setSelectedChild(rows.getChild(r));
                        }
                    }
                    app.handleCommand(105);
                }
                AppHarness.waitFor(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return ((UploadTask) AppHarness.field(app, "upload")).progressPercent > 0;
                    }
                });
                synchronized (app) {
                    app.handleCommand(29);
                }
                AppHarness.waitFor(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        // The controller lets the upload go on its next tick (none once the MIDlet has exited).
                        UploadTask upload = (UploadTask) AppHarness.field(app, "upload");
                        return upload == null || upload.failed;
                    }
                });
            }
            // Six uploads were made, a to f, and five are kept, newest first. Key 0 is f, key 4 is
            // b, and a, the oldest, is dropped.
            assertEquals(5, AppPrefs.getInstance().getInt("uploads"));
            for (int i = 0; i < 5; i++) {
                assertEquals("file:///c/Videos/" + names[5 - i] + ".3gp", AppPrefs.getInstance().getString("upload." + i + ".key"));
            }
        } finally {
            session.authToken = token;
            synchronized (app) {
                // The kept list is emptied and saved, so later tests find no uploads to resume.
                // Command 3 is sent under the app's lock.
                recent.removeAllElements();
                AppPrefs.getInstance().saveResumableUploads(recent);
                app.handleCommand(3);
            }
        }
    }

    // ---- resumable upload: missing ranges and retries (LineBreaker upload role) ----

    /**
     * A batch peer for g:upload windows: it loses 4000-7999 of the first window, answers the first tries at 4000
     * and 32768 with -5 (try again) and gives the first try at 16384 no frame. With rejectAll every window gets -5.
     */
    static final class WindowPeer implements HttpHandler {
        /**
         * Each window as "start+length", in the order received.
         */
        final List<String> sent = new ArrayList<String>();
        byte[] data;
        boolean[] got;
        boolean rejectAll;

        /**
         * Skips the request header: a short and four strings. For each frame, the byte read by the
         * loop test, five more bytes and the id are read, then a short, the method (which must be
         * g:upload), six bytes, a string, a byte and the header pairs. The Length header sizes the
         * buffers the first time it is seen.
         */
        public synchronized void handle(HttpExchange exchange) throws IOException {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            in.readShort();
            for (int i = 0; i < 4; i++) {
                in.readUTF();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(2);
            while (in.read() >= 0) {
                in.readFully(new byte[5]);
                int id = in.readUnsignedShort();
                in.readShort();
                assertEquals("g:upload", in.readUTF());
                in.readFully(new byte[6]);
                in.readUTF();
                in.readByte();
                for (int n = in.readByte(); n > 0; n--) {
                    String name = in.readUTF();
                    String value = in.readUTF();
                    if (name.equals("Length") && data == null) {
                        data = new byte[Integer.parseInt(value)];
                        got = new boolean[data.length];
                    }
                }
                int start = in.readInt();
                byte[] chunk = new byte[Math.max(in.readInt(), 0)];
                in.readFully(chunk);
                String window = start + "+" + chunk.length;
                boolean again = sent.contains(window);
                sent.add(window);
                // A window is a repeat when the same start and length were already sent. The first
                // tries at 4000 and 32768 are answered -5. The first try at 16384 is dropped by
                // continue, so no frame is written for it.
                boolean retry = rejectAll || (start == 4000 || start == 32768) && !again;
                if (start == 16384 && !again && !rejectAll) {
                    continue;
                } else if (!retry) {
                    System.arraycopy(chunk, 0, data, start, chunk.length);
                    Arrays.fill(got, start, start + chunk.length, true);
                    // After the first window is stored, bytes 4000-7999 are marked unreceived, as
                    // if they had been lost.
                    if (start == 0 && chunk.length > 0) {
                        Arrays.fill(got, 4000, 8000, false);
                    }
                }
                ByteArrayOutputStream ranges = new ByteArrayOutputStream();
                DataOutputStream missing = new DataOutputStream(ranges);
                int count = 0;
                // Writes the first and last index of each run of unreceived bytes and counts the
                // runs. After the first window of a 40000-plus-byte stream, the ranges are
                // 4000-7999 and 16384 to the end, so the count is 2. A -5 reply lists none.
                for (int i = 0; !retry && i < got.length; i++) {
                    if (!got[i] && (i == 0 || got[i - 1])) {
                        missing.writeInt(i);
                        count++;
                    }
                    if (!got[i] && (i + 1 == got.length || got[i + 1])) {
                        missing.writeInt(i);
                    }
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(reply);
                r.writeUTF("K");
                // -5 asks the sender to try again, 3 reports missing ranges, and 0 reports the
                // upload complete.
                r.writeByte(retry ? -5 : count > 0 ? 3 : 0);
                r.writeShort(count); // no header pairs, then the number of missing ranges
                r.write(ranges.toByteArray());
                r.writeInt(0);
                if (count == 0 && !retry) {
                    // Complete: the stream of the proxied request's reply follows.
                    r.writeShort(2);
                    frame(r, 0x8100, 0, "", new byte[0]);
                }
                frame(out, 0x8100, id, "", reply.toByteArray());
            }
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        }
    }

    static MultipartHttpRequest upload(HttpConnector net, String token, byte[] body) throws Exception {
        // The token is the key under which the transport keeps the upload (lookup(token)). The
        // private totalBytes is set to the request's length so the task can work out its progress.
        MultipartHttpRequest spec = new MultipartHttpRequest("http://localhost/up");
        spec.setPayload(body);
        spec.token = token;
        spec.uploadTask = new UploadTask(null, new String[0][]);
        Field total = UploadTask.class.getDeclaredField("totalBytes");
        total.setAccessible(true);
        total.setInt(spec.uploadTask, spec.getLength());
        net.transport.sendNow(spec);
        return spec;
    }

    @Test
    public void anUploadSendsJustTheMissingRangesAndRetriesAChunkUpToItsLimit() throws Exception {
        WindowPeer peer = new WindowPeer();
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", peer);
        http.start();
        // A connector of its own talks to the peer; the app's (HttpConnector.getInstance) keeps its server.
        Constructor<HttpConnector> make = HttpConnector.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        make.setAccessible(true);
        // A connector built through its private constructor whose batch URL points at the peer.
        HttpConnector net = make.newInstance("rules", "http://localhost:" + http.getAddress().getPort() + "/batch", "p", "1", "d");
        try {
            byte[] body = new byte[40000];
            // 40000 bytes from a seeded Random, the same on every run.
            new Random(7).nextBytes(body);
            MultipartHttpRequest spec = upload(net, "rules-ranges", body);
            final UploadTask task = spec.uploadTask;
            AppHarness.waitFor(() -> task.state == 8 || task.failed);
            assertFalse(task.errorMessage, task.failed);
            assertEquals(100, task.progressPercent);
            assertNull(net.transport.lookup("rules-ranges"));
            // The peer holds the request-stream header and the proxied POST, each byte in its place.
            byte[] stream = new byte[Diagnostics.streamHeader(net.transport).getLength() + spec.getLength()];
            new DataInputStream(new CombinedStream(Diagnostics.streamHeader(net.transport).openStream(), spec.openStream())).readFully(stream);
            assertTrue(Arrays.equals(stream, peer.data));
            // The first window, then just the two missing ranges in windows of at most 16384; the
            // windows answered -5 and the one left without a frame are each sent once more. The
            // successes between them reset the count of failed tries, so the third failure is no
            // reason to give up.
            List<String> expected = new ArrayList<String>(Arrays.asList("0+16384", "4000+4000", "4000+4000", "16384+16384",
                    "16384+16384", "32768+" + (stream.length - 32768), "32768+" + (stream.length - 32768)));
            // Sorting both lists compares the windows as a multiset, whatever order they arrived
            // in.
            Collections.sort(expected);
            Collections.sort(peer.sent);
            assertEquals(expected, peer.sent);
            // Every try refused: after maxRetries tries of the first window the task is told it failed.
            peer.sent.clear();
            peer.data = null;
            peer.rejectAll = true;
            final UploadTask refused = upload(net, "rules-refused", body).uploadTask;
            AppHarness.waitFor(() -> refused.failed);
            assertEquals(-5, refused.getResponseCode());
            // The first window is sent exactly three times before the task fails with response
            // code -5.
            assertEquals(Arrays.asList("0+16384", "0+16384", "0+16384"), peer.sent);
        } finally {
            http.stop(0);
            // The peer server is stopped and the connector's timer is cancelled as well.
            net.timer.cancel();
        }
    }
}
