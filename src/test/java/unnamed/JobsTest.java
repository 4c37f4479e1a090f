package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.microemu.cldc.file.FileSystem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.StandInServer;

/**
 * The jobs of the application, each done as a user would: the MIDlet runs in MicroEmulator's headless
 * host against the stand-in server, keys go through the emulator's display, and the checks read the
 * screens and what the server recorded. The methods run in name order, sign-in before rating, exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * LEFT_SOFT and RIGHT_SOFT are the codes that AppHarness writes into the JAD as LeftSoftKey
     * and RightSoftKey. The other codes are the negative key codes passed straight to the emulator
     * display's keyPressed.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Set once in start and shared by every test. In the same JVM AppHarness.start returns the app
     * already running, so RulesTest and this class drive one MIDlet and one server.
     */
    static MiniTubeApp app;
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        app = AppHarness.start();
        server = AppHarness.server;
    }

    /**
     * Returning to the list does not restore its contents, so a test that reads the list sees what
     * the previous test left, such as j04 reading j03's search results.
     */
    @Before
    public void backToTheList() throws Exception {
        home();
    }

    /**
     * Reads a private field of the controller by reflection, walking up the superclasses. A name
     * found nowhere throws NoSuchFieldException, and the test fails.
     */
    static Object page(String name) throws Exception {
        return AppHarness.field(app, name);
    }

    static VideoListPage list() throws Exception {
        return (VideoListPage) page("listPage");
    }

    /**
     * The dialog laid over the menu, or null while none is shown. The dialog helper waits on
     * exactly this null test.
     */
    static Object form() throws Exception {
        return AppHarness.field(app.menu, "currentForm");
    }

    /**
     * Polls every 50 ms and fails with an AssertionError ("timed out") after about 10 seconds.
     */
    static void until(final Callable<Boolean> condition) throws Exception {
        AppHarness.waitFor(condition);
    }

    static void onPage(final String name) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The page field is read again on every poll, so a page the controller creates or
                // replaces after the call is still found.
                return App.currentScreen == page(name);
            }
        });
    }

    static void listOf(final int count) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the screen and the exact item count must match, so a list that is still
                // loading, or that holds an older feed of another size, keeps the wait going.
                return App.currentScreen == list() && list().getItemCount() == count;
            }
        });
    }

    static void dialog(final boolean shown) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (form() != null) == shown;
            }
        });
    }

    /** From the video list: main menu, then the main-menu item with the shortcut key. */
    static void mainMenu(char key) throws Exception {
        // Waiting for the main page before the shortcut key makes the key reach the main menu and
        // not the list.
        AppHarness.key(LEFT_SOFT);
        onPage("mainPage");
        AppHarness.key(key);
    }

    /** Back (left soft key) until the video list shows. */
    static void home() throws Exception {
        // At most four presses, each followed by 600 ms for the screen to change. The loop stops
        // once the list is current, and onPage then still fails the test if the list never
        // appears.
        for (int i = 0; i < 4 && App.currentScreen != list(); i++) {
            AppHarness.key(LEFT_SOFT);
            Thread.sleep(600);
        }
        onPage("listPage");
    }

    /**
     * Key '6' opens the account item of the main menu. After a fixed pause, FIRE brings up the
     * user text box and then the password box. AppHarness.type waits for a text box other than the
     * last one typed into, which tells the second box from the first.
     */
    static void signIn(String user, String password) throws Exception {
        AppHarness.key(LEFT_SOFT);
        onPage("mainPage");
        AppHarness.key('6');
        Thread.sleep(700);
        AppHarness.key(FIRE);
        AppHarness.type(user, "OK");
        AppHarness.type(password, "OK");
    }

    @Test
    public void j01_startShowsTheMostViewedFeedThenTheMainMenu() throws Exception {
        // The start feed holds every video the server has, and v1004 is selected first.
        listOf(server.videos.size());
        assertEquals("v1004", list().getSelectedEntry().uri);
        AppHarness.key(LEFT_SOFT);
        onPage("mainPage");
        AppHarness.key(LEFT_SOFT);
        onPage("listPage");
    }

    @Test
    public void j02_browseMovesAlongTheFeedAndOpensRelatedVideos() throws Exception {
        // From v1004, two RIGHT presses reach v1002 and one LEFT goes back to v1006, so the feed
        // runs v1004, v1006, v1002.
        AppHarness.key(RIGHT);
        AppHarness.key(RIGHT);
        assertEquals("v1002", list().getSelectedEntry().uri);
        AppHarness.key(LEFT);
        assertEquals("v1006", list().getSelectedEntry().uri);
        // Key '1' loads the videos related to v1006. The wait ends when the list's heading entry
        // carries that video's title. The new list must have items and must not start with v1006
        // itself.
        AppHarness.key('1');
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Guitar lesson: three chords".equals(list().currentEntry.title);
            }
        });
        assertTrue(list().getItemCount() > 0);
        assertFalse("v1006".equals(list().getSelectedEntry().uri));
    }

    @Test
    public void j03_searchListsTheVideosHoldingAllWords() throws Exception {
        // Key '7' opens the search text box. The query becomes the list's heading title, and the
        // server's two matching videos are listed.
        mainMenu('7');
        AppHarness.type("harbour", "OK");
        listOf(2);
        assertEquals("harbour", list().currentEntry.title);
        assertTrue(list().getSelectedEntry().title.toLowerCase().indexOf("harbour") >= 0);
    }

    @Test
    public void j04_detailsShowTheSelectedVideoAsTheServerHasIt() throws Exception {
        // The detail panel must match the server's own record field by field. After RIGHT the
        // panel must hold the newly selected entry itself, not a copy.
        StandInServer.Video v = server.videos.get(list().getSelectedEntry().uri);
        VideoEntry shown = list().detailPanel.item;
        assertEquals(v.title, shown.title);
        assertEquals(v.author, shown.author);
        assertEquals(v.seconds, shown.duration);
        assertEquals(v.views, shown.viewCount);
        AppHarness.key(RIGHT);
        assertSame(list().getSelectedEntry(), list().detailPanel.item);
    }

    /**
     * Returns -1 until both the stream wrapper and its MMAPI player exist, and otherwise returns
     * that player's state constant.
     */
    static int mediaState(Player player) {
        MediaPlayerWrapper stream = player.mediaPlayer.player;
        return stream == null || stream.player == null ? -1 : stream.player.getState();
    }

    @Test
    public void j05_playCountsAViewAndPausesAndResumes() throws Exception {
        final Player player = (Player) page("player");
        VideoEntry video = list().getSelectedEntry();
        // The view count is read before FIRE so that the view the playback request adds shows as
        // exactly +1.
        int views = server.videos.get(video.uri).views;
        AppHarness.key(FIRE);
        onPage("player");
        assertEquals(video.uri, player.getCurrentItem().uri);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Player.getPlayState(player) == 6 && mediaState(player) == javax.microedition.media.Player.STARTED;
            }
        });
        assertEquals(views + 1, server.videos.get(video.uri).views);
        // FIRE toggles pause: the MMAPI player moves from STARTED to PREFETCHED (the state a
        // stopped player returns to), and the next FIRE brings it back to STARTED.
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return mediaState(player) == javax.microedition.media.Player.PREFETCHED;
            }
        });
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return mediaState(player) == javax.microedition.media.Player.STARTED;
            }
        });
        AppHarness.key(LEFT_SOFT);
        onPage("listPage");
    }

    @Test
    public void j05a_key8SwitchesTheStreamToFormat1AndBack() throws Exception {
        final Player player = (Player) page("player");
        // Key '8' flips the stream format each time it is pressed. The first pass therefore
        // expects a URL ending in fmt=1, the second one ending in fmt=6, which also leaves the
        // setting as it was before the test.
        for (final String format : new String[] {"fmt=1", "fmt=6"}) {
            AppHarness.key('8');
            AppHarness.key(FIRE);
            onPage("player");
            until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    MediaPlayerWrapper stream = player.mediaPlayer.player;
                    return stream != null && ((String) AppHarness.field(stream, "url")).endsWith(format)
                            && mediaState(player) == javax.microedition.media.Player.STARTED;
                }
            });
            AppHarness.key(LEFT_SOFT);
            onPage("listPage");
        }
    }

    @Test
    public void j05b_aStreamThatCannotOpenShowsTheError() throws Exception {
        // The search "lost stream" finds one video whose stream cannot be opened. The player must
        // reach state code 3, log the HTTP 404, and show a dialog that RIGHT_SOFT dismisses.
        final Player player = (Player) page("player");
        mainMenu('7');
        AppHarness.type("lost stream", "OK");
        listOf(1);
        AppHarness.key(FIRE);
        onPage("player");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Player.getStateCode(player) == 3;
            }
        });
        assertTrue(ErrorLog.getLogText().indexOf("Cannot open stream: HTTP 404") >= 0);
        dialog(true);
        AppHarness.key(RIGHT_SOFT);
        dialog(false);
    }

    @Test
    public void j06_signInRefusesAWrongPasswordThenSignsIn() throws Exception {
        // A wrong password must bring up a dialog and leave the app without an account. hasAccount
        // turns true only after the sign-in reply arrives, hence the polling.
        signIn("tester", "wrong");
        dialog(true);
        assertFalse(app.hasAccount());
        AppHarness.key(LEFT_SOFT);
        dialog(false);
        home();
        signIn("tester", "secret");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return app.hasAccount();
            }
        });
        home();
    }

    /** Opens the rating dialog for the list's selected video, moves the bar, sends it; the server must take the stars. */
    static void rateSelected(int openKey, int stars, int... keys) throws Exception {
        // The server's rating total is rebuilt as average times count. For example, an average of
        // 3.5 over 2 raters gives a sum of 7. A 4-star vote must then leave count 3 and average
        // 11/3, whose product is 11, which equals 7 + 4 within 0.01.
        final StandInServer.Video v = server.videos.get(list().getSelectedEntry().uri);
        final int count = v.ratingCount;
        double sum = v.rating * count;
        AppHarness.key(openKey);
        dialog(true);
        for (int key : keys) {
            AppHarness.key(key);
        }
        // RIGHT_SOFT sends the rating. The wait ends only once the server has counted one more
        // rater.
        AppHarness.key(RIGHT_SOFT);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return v.ratingCount == count + 1;
            }
        });
        assertEquals(sum + stars, v.rating * v.ratingCount, 0.01);
    }

    @Test
    public void j07_rateSendsTheChosenStars() throws Exception {
        // Key '4' opens rating from the list, and one UP must end on four stars.
        rateSelected('4', 4, UP);
    }

    @Test
    public void j07a_rateFromThePlayerTakesTheArrowKeysInTheDialog() throws Exception {
        // Rating is opened from the player here, with RIGHT_SOFT once play state 6 is reached. Two
        // RIGHT presses must then give five stars, so the arrow keys reach the rating dialog and
        // not the player.
        final Player player = (Player) page("player");
        mainMenu('7');
        AppHarness.type("harbour", "OK");
        listOf(2);
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Player.getPlayState(player) == 6;
            }
        });
        rateSelected(RIGHT_SOFT, 5, RIGHT, RIGHT);
    }

    @Test
    public void j08_flagSendsTheCategoryAndReason() throws Exception {
        // Key '5' opens the flag menu. DOWN and FIRE choose the category, and the second FIRE
        // takes the first reason. The server stores each complaint as user|category|reason.
        final StandInServer.Video v = server.videos.get(list().getSelectedEntry().uri);
        AppHarness.key('5');
        onPage("mainPage");
        Thread.sleep(700);
        AppHarness.key(DOWN);
        AppHarness.key(FIRE);
        Thread.sleep(700);
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return v.complaints.size() == 1;
            }
        });
        // "tester" is the account that j06 signed in.
        assertEquals("tester|VIOLENCE|" + Strings.violenceReasons[0], v.complaints.get(0));
        onPage("listPage");
    }

    /** Makes the folder the phone's file system (JSR-75) the library scans. */
    static void phoneFiles(File root) {
        HashMap config = new HashMap();
        config.put("fsRoot", root.getPath() + "/");
        new FileSystem().registerImplementation(config);
    }

    /**
     * Writes size zero bytes at path, creating any missing parent folders. Only the name, the
     * place and the length of these files are checked.
     */
    static void file(File root, String path, int size) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
    }

    @Test
    public void j08b_uploadSendsAVideoFoundInThePhonesVideoFolders() throws Exception {
        // Two roots on one disk (same sizes) count as one storage; only folders named like
        // video folders are searched, with their subfolders, for video files.
        File root = Files.createTempDirectory("phone").toFile();
        // Each root gets a video file, a text file, a nested video, a camera-folder video and a
        // music-folder video. The expected listing keeps only the videos of root c, sorted by URL,
        // with DCIM before Videos and sub/deep.mp4 after clip.3gp.
        for (String drive : new String[] {"c", "e"}) {
            file(root, drive + "/Videos/clip.3gp", 40000);
            file(root, drive + "/Videos/notes.txt", 10);
            file(root, drive + "/Videos/sub/deep.mp4", 3000);
            file(root, drive + "/DCIM/cam&dog.3gp", 2000);
            file(root, drive + "/Music/song.3gp", 1000);
        }
        phoneFiles(root);
        final int count = server.videos.size();
        VideoLibraryScreen library = openLibrary();
        Form rows = (Form) AppHarness.field(library, "menuList");
        StringBuffer files = new StringBuffer();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChild(i) instanceof MenuItemRow) {
                files.append(((MenuItemRow) rows.getChild(i)).model.getUrl()).append(' ');
            }
        }
        assertEquals("file:///c/DCIM/cam&dog.3gp file:///c/Videos/clip.3gp file:///c/Videos/sub/deep.mp4 ", files.toString());
        // RIGHT_SOFT uploads the current item. openLibrary returns with the first listed file
        // current, cam&dog.3gp, so the server must receive its 2000 bytes.
        AppHarness.key(RIGHT_SOFT);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return server.videos.size() == count + 1;
            }
        });
        // The entry at position count of the server's videos is taken as the one this upload
        // added.
        StandInServer.Video uploaded = (StandInServer.Video) server.videos.values().toArray()[count];
        assertEquals("tester", uploaded.author);
        // The title is the file's name, its '&' escaped in the Atom entry.
        assertEquals("cam&dog", uploaded.title);
        assertEquals(2000, uploaded.bytes);
        // The finished upload is announced (Close) and leaves the list of uploads to resume.
        uploadDone();
        // The "uploads" preference is the number of uploads kept for resuming.
        assertEquals(0, AppPrefs.getInstance().getInt("uploads"));
    }

    static void uploadDone() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The finished upload is recognised by its dialog, whose secondary label is
                // PANE_9_CAPTION. RIGHT_SOFT then closes the dialog.
                return form() instanceof PaneScreen && Strings.PANE_9_CAPTION.equals(((PaneScreen) form()).label.secondaryLabel);
            }
        });
        AppHarness.key(RIGHT_SOFT);
        dialog(false);
    }

    @Test
    public void j08c_anInterruptedUploadIsKeptAndResumedWithTheMissingBytesOnly() throws Exception {
        // A restart can't be made in-process (one MIDlet per JVM): the upload is stopped with Cancel,
        // and what a restart reads is read again from the record stores.
        File root = Files.createTempDirectory("phone").toFile();
        // A one-megabyte file keeps the upload running long enough for it to be cancelled
        // part-way.
        file(root, "c/Videos/long.3gp", 1000000);
        // The roots c and e (one disk) stay registered from the first scan.
        new File(root, "e").mkdirs();
        phoneFiles(root);
        final int count = server.videos.size();
        VideoLibraryScreen library = openLibrary();
        AppHarness.key(RIGHT_SOFT);
        // The upload dialog shows the percentage, which is also kept as the resume position.
        final RmsStore prefs = new RmsStore();
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                prefs.open("user");
                String position = prefs.get("upload.0.position");
                return position != null && Integer.parseInt(position) > 0;
            }
        });
        // LEFT_SOFT cancels the upload dialog. The controller then clears its upload field, and
        // the short sleep gives the kept records time to settle before they are read.
        AppHarness.key(LEFT_SOFT);
        dialog(false);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return page("upload") == null;
            }
        });
        Thread.sleep(500);
        prefs.open("user");
        assertEquals("file:///c/Videos/long.3gp", prefs.get("upload.0.key"));
        int position = Integer.parseInt(prefs.get("upload.0.position"));
        String task = prefs.get("upload.0.task");
        // The stored task id maps through the transport to the server's key for the partial
        // upload. The server must have received some, but not all, of the bytes.
        String key = HttpConnector.getInstance().transport.lookup(task);
        assertNotNull("the server's key for the upload is kept", key);
        Object upload = ((java.util.Map) AppHarness.field(server, "uploads")).get(key);
        int total = ((byte[]) AppHarness.field(upload, "data")).length;
        int before = (Integer) AppHarness.field(upload, "received");
        assertTrue(before > 0 && before < total);
        // The file is listed under Recent uploads with its badge, and Options offers resume (105) and remove (106).
        MenuItemRow row = (MenuItemRow) ((Form) AppHarness.field(library, "menuList")).getChild(1);
        assertEquals("file:///c/Videos/long.3gp", row.model.getUrl());
        assertNotNull(AppHarness.field(row, "badge"));
        assertEquals(position, library.getResumePosition(row.model));
        // RIGHT_SOFT opens the Options choice dialog, and FIRE takes its first choice, which
        // resumes the upload.
        AppHarness.key(RIGHT_SOFT);
        assertSame(MiniTubeApp.getChoiceDialog(), form());
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return server.videos.size() == count + 1;
            }
        });
        // Resumed: every byte reached the server once, so only the missing ones were sent.
        assertEquals(total, ((Integer) AppHarness.field(upload, "received")).intValue());
        assertEquals(1000000, ((StandInServer.Video) server.videos.values().toArray()[count]).bytes);
        uploadDone();
        assertEquals(0, AppPrefs.getInstance().getInt("uploads"));
        // After completion the transport no longer knows the task id.
        assertNull(HttpConnector.getInstance().transport.lookup(task));
    }

    /** Main menu, Upload, and the library's first file once the scan is done. */
    static VideoLibraryScreen openLibrary() throws Exception {
        AppHarness.key(LEFT_SOFT);
        onPage("mainPage");
        // The main menu keeps its selection (Search 12, Upload 96, then the others).
        ContentFlagMenu menu = (ContentFlagMenu) page("flagMenu");
        // At most six keys, moving DOWN from Search (12) and UP from anywhere else, until Upload
        // (96) is selected.
        for (int i = 0; i < 6 && menu.getSelectedCommandId() != 96; i++) {
            AppHarness.key(menu.getSelectedCommandId() == 12 ? DOWN : UP);
        }
        AppHarness.key(FIRE);
        onPage("library");
        final VideoLibraryScreen library = (VideoLibraryScreen) page("library");
        // The scan runs after the library opens, so the method waits until a current item exists.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return library.getCurrentItem() != null;
            }
        });
        return library;
    }

    @Test
    public void j08d_previewPlaysAPhoneVideoForTheLengthInItsMovieHeader() throws Exception {
        File root = Files.createTempDirectory("phone").toFile();
        new File(root, "e").mkdirs();
        File clip = new File(root, "c/Videos/clip.3gp");
        clip.getParentFile().mkdirs();
        // ftyp, then moov holding mvhd (version 0): time scale 1000, duration 1500.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(clip));
        // The file has three boxes. ftyp is 16 bytes: size, type and an 8-byte body. moov is 116
        // bytes: an 8-byte header plus mvhd. mvhd is 108 bytes: an 8-byte header, 12 zero bytes,
        // time scale 1000, duration 1500, then 80 zero bytes. So the clip lasts 1500/1000 = 1.5 s,
        // which the MMAPI duration gives in microseconds as 1,500,000.
        out.writeInt(16);
        out.writeBytes("ftyp3gp4");
        out.writeInt(0);
        out.writeInt(116);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.write(new byte[12]);
        out.writeInt(1000);
        out.writeInt(1500);
        out.write(new byte[80]);
        out.close();
        phoneFiles(root);
        assertEquals("file:///c/Videos/clip.3gp", openLibrary().getCurrentItem().getUrl());
        AppHarness.key(FIRE);
        onPage("player");
        final Player player = (Player) page("player");
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) AppHarness.field(player, "playState")).intValue() == 7;
            }
        });
        assertEquals(1500000L, player.mediaPlayer.getDuration());
    }

    @Test
    public void j09_upgradeNoticeIsShownAtStartAndInHelp() throws Exception {
        // The server offers an upgrade of type 2 at app/minitube.jad under the base URL.
        assertEquals(2, UpgradeChecker.getUpgradeType());
        assertEquals(AppHarness.base + "app/minitube.jad", UpgradeChecker.getUpgradeUrl());
        // Shown once so far, and the notice must have stayed up for the user to read.
        assertEquals(1, AppPrefs.getInstance().getInt("upgradeNotifications"));
        assertTrue("the start-up notice was taken down before any key", AppHarness.noticeAtStart);
        // Key '#' opens help. The first topic, opened with FIRE, must be the upgrade notice, with
        // the same secondary command 83 as the start-up notice.
        mainMenu('#');
        onPage("helpScreen");
        HelpScreen help = (HelpScreen) page("helpScreen");
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return App.currentScreen == ((HelpScreen) page("helpScreen")).topicPage;
            }
        });
        assertEquals(83, help.topicPage.info.secondaryId);
    }

    @Test
    public void j10_helpShowsTheServersTopicsAboutAndTerms() throws Exception {
        mainMenu('#');
        onPage("helpScreen");
        final HelpScreen help = (HelpScreen) page("helpScreen");
        // The topic titles and the About key come from the server's help reply.
        assertEquals("Browsing", help.getTitle(1));
        assertEquals("Searching", help.getTitle(2));
        assertEquals("Uploading", help.getTitle(3));
        assertEquals("About", help.getKey(4));
        // DOWN then FIRE opens the first server topic, Browsing.
        AppHarness.key(DOWN);
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return App.currentScreen == help.topicPage;
            }
        });
        assertTrue(help.topicPage.bodyText.text.startsWith("Choose a feed from the main menu."));
        AppHarness.key(LEFT_SOFT);
        onPage("helpScreen");
        // The wait accepts only the terms text, reached with four more DOWN presses after
        // returning from Browsing. The null test covers the body before it has loaded.
        for (int i = 0; i < 4; i++) {
            AppHarness.key(DOWN);
        }
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return App.currentScreen == help.topicPage && help.topicPage.bodyText.text != null
                        && help.topicPage.bodyText.text.startsWith("Stand-in terms of service.");
            }
        });
    }

    @Test
    public void j12_debugScreenListsTheErrorLog() throws Exception {
        // RIGHT_SOFT, UP and RIGHT_SOFT open the debug screen. The log must hold a "Server
        // response 403" line, and the screen must show one row per log line.
        AppHarness.key(RIGHT_SOFT);
        AppHarness.key(UP);
        AppHarness.key(RIGHT_SOFT);
        onPage("debugScreen");
        String[] lines = TextUtil.split(ErrorLog.getLogText(), '\n');
        assertTrue(ErrorLog.getLogText().indexOf("Server response 403") >= 0);
        Form rows = (Form) AppHarness.field(page("debugScreen"), "outputList");
        assertEquals(lines.length, rows.getChildCount());
    }

    @Test
    public void j13_eventReportsReachTheServer() throws Exception {
        // Request timings (type 5) of the feed, sign-in (20), rating (21) and flag (22) requests,
        // and the player's reports (types 1 to 3), ride along with the next batch.
        mainMenu('#');
        onPage("helpScreen");
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The server's recorded events are joined into one string, and every marker must
                // be in it before the wait ends.
                String all = server.events.toString();
                return all.indexOf("{1:5 2:20 ") >= 0 && all.indexOf("{1:5 2:21 ") >= 0 && all.indexOf("{1:5 2:22 ") >= 0
                        && all.indexOf("{1:5 2:1 ") >= 0 && all.indexOf("{1:1 ") >= 0;
            }
        });
    }

    @Test
    public void j99_exitEndsTheMidlet() throws Exception {
        // As in signIn, key '6' opens the account items. DOWN and FIRE choose the next item, and
        // the wait ends when the emulator no longer runs the app's MIDlet. The name sorts last, so
        // no test runs after the exit.
        AppHarness.key(LEFT_SOFT);
        onPage("mainPage");
        AppHarness.key('6');
        Thread.sleep(700);
        AppHarness.key(DOWN);
        AppHarness.key(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != AppMain.midlet;
            }
        });
    }
}
