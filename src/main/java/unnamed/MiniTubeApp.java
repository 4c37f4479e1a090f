package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * One class in three roles, each set up by its own constructor: the controller that owns the
 * screens and turns command ids into actions; a request descriptor that HttpRequest, HelpLoader
 * and UploadTask run; and a listener woken when the preferences store has been read.
 */
public final class MiniTubeApp implements TitleListener {
    /**
     * Set by the controller constructor only; request descriptors leave it alone.
     */
    private static MiniTubeApp instance;
    private static int streamingFlag;
    private static String streamingHost = "";
    private static String serverUrl = "";
    private static ListDialog choiceDialog;
    private static ListDialog uploadDialog;

    // Request kinds (requestType); the feed kinds are the ones LineBreaker parses.
    static final int VIDEO_FEED = 1;
    /** A video's thumbnail image; HttpRequest logs no timing for it. */
    static final int THUMBNAIL = 7;
    static final int PLAYLISTS_FEED = 13;
    static final int SUBSCRIPTIONS_FEED = 15;
    static final int HELP = 19;
    static final int SIGN_IN = 20;
    static final int RATING = 21;
    static final int COMPLAINT = 22;
    static final int TERMS = 24;
    static final int COUNTRIES = 28;

    // Controller
    private GameMIDlet midlet;
    public Object canvas;
    public int canvasHeight;
    public RootScreen menu;
    /** The root shown: the splash MainScreen until start-up is done, then the RootScreen. */
    public Object currentScreen;
    public Diagnostics requestQueue;
    private MainScreen splash;
    private VideoListPage listPage;
    private Player player;
    private FramedPanel mainPage;
    private ContentFlagMenu flagMenu;
    private HelpScreen helpScreen;
    private DebugScreen debugScreen;
    private VideoLibraryScreen library;
    private RatingDialog arrowMenu;
    private ScreenPainter textPainter;
    private int textMode;
    private boolean askPassword;
    private boolean helpLoaded;
    private MiniTubeApp failedRequest;
    private UserSession session;
    private Timer timer;
    private boolean ready;
    private HttpRequest pending;
    /** The upload the default dialog shows, until it ends. */
    private UploadTask upload;
    /** Feed entries whose thumbnails are still to be fetched, one at a time. */
    private Vector thumbnailQueue = new Vector();
    private HttpRequest thumbnailFetch;
    private UpgradeChecker upgradeChecker;
    private Vector feedLinks;
    /** The controller itself; the player's minimise and maximise tasks set its flag. */
    public MiniTubeApp core;
    public boolean minimised;

    // Request descriptor
    public int requestType;
    /** The feed name or query, shown as the source of the video list. */
    public String title;
    private String url;
    private String feedUrl;
    public ResultHandler resultHandler;
    public ResultHandler errorHandler;
    public RequestBody body;
    public String clientName;
    public String requestToken;
    public Object helpRequest;
    private int retries;
    /** Canvas width for the controller; 1-based start index of the page for a feed request. */
    public int canvasWidth;

    public MiniTubeApp(GameMIDlet midlet, Object canvas, int width, int height) {
        instance = this;
        App.controller = this;
        this.midlet = midlet;
        this.canvas = canvas;
        canvasWidth = width;
        canvasHeight = height;
        // The descriptor names the server and may override the streaming host.
        serverUrl = DeviceConfig.getProperties().getString("Server-URL", "");
        streamingHost = DeviceConfig.getProperties().getString("Streaming-Host", "");
        // Relative paths and "batch" are joined to Server-URL with no separator, so it is expected
        // to end in '/'.
        HttpConnector.init("connector", serverUrl + "batch", midlet.getAppProperty("MIDlet-Name"),
                System.getProperty("microedition.platform"), Config.getVersion());
        splash = new MainScreen(0, 0, width, height);
        splash.refreshInfo();
        currentScreen = splash;
        core = this;
        requestQueue = new Diagnostics(this);
        timer = new Timer();
        // The screens are built in onPrefsRead once the preferences are read; the splash stays
        // up at least two seconds, then command 17 shows the menu.
        Vector listeners = AppPrefs.getListeners(AppPrefs.getInstance());
        synchronized (listeners) {
            listeners.addElement(this);
        }
        timer.schedule(new TimeoutTask(this, null), 2000);
    }

    public MiniTubeApp(int requestType, String url, String title, ResultHandler handler) {
        this.requestType = requestType;
        this.url = url;
        this.title = title;
        this.resultHandler = handler;
        this.clientName = title;
        // For a request, canvasWidth is the 1-based start index; 1 means the first page.
        this.canvasWidth = 1;
    }

    public static MiniTubeApp getInstance() {
        return instance;
    }

    public static void setStreamingFlag() {
        streamingFlag = 1;
    }

    public static int getStreamingFlag() {
        return streamingFlag;
    }

    public static String getStreamingHost() {
        return streamingHost;
    }

    /** The shared choice dialog. */
    public static ListDialog getChoiceDialog() {
        if (choiceDialog == null) {
            // Built once at 192 by 180 and reused for every list of choices.
            choiceDialog = new ListDialog(0, 0, 192, 180);
        }
        return choiceDialog;
    }

    /** The shared dialog that shows an upload or sign-in request. */
    public static ListDialog getUploadDialog() {
        if (uploadDialog == null) {
            uploadDialog = new PaneScreen();
        }
        return uploadDialog;
    }

    /** The upload dialog (pane type 27: Cancel 29, Retry 104) for an upload request. */
    public static ListDialog createForm(MiniTubeApp request) {
        PaneScreen dialog = (PaneScreen) getUploadDialog();
        // The dialog shows the percentage its details last recorded, 0 for a fresh upload.
        dialog.configure(27, null, TextUtil.format(Strings.uploadProgress, String.valueOf(dialog.details.resumePosition), request.title));
        dialog.setRequest(request);
        return dialog;
    }

    public static ListDialog createFormById(int type, String title, String message) {
        PaneScreen pane = new PaneScreen();
        pane.configure(type, title, message);
        return pane;
    }

    // Request descriptor role

    public final void incrementRetry() {
        retries++;
    }

    /** A url without a scheme is a path on the server named by the descriptor. */
    public final String buildRequestUrl() {
        // Any url starting with "http", https included, is used as it stands.
        return url.startsWith("http") ? url : serverUrl + url;
    }

    // Preferences listener role

    /** The preferences store has been read (or failed to): build the screens. */
    public final void onPrefsRead() {
        synchronized (this) {
            // Called both by the store and by command 17; only the first call builds the screens.
            if (ready) {
                return;
            }
            ready = true;
            session = new UserSession();
            menu = new RootScreen(this);
            menu.setBounds(0, 0, canvasWidth, canvasHeight);
            SoftKeyCommands back = new SoftKeyCommands(Strings.videosTitle, 3, null, -1, null, -1);
            listPage = new VideoListPage(menu, new SoftKeyCommands(Strings.mainMenuTitle, 15, null, -1, Strings.secondarySoftKeyLabel, -1));
            // The last argument is true when the canvas is wider than tall.
            player = new Player(menu, new SoftKeyCommands(Strings.videosTitle, 3, null, -1, Strings.rateLabel, 40), canvasWidth > canvasHeight);
            mainPage = new FramedPanel(menu, back, Strings.mainMenuTitle);
            flagMenu = new ContentFlagMenu();
            flagMenu.listener = this;
            // The flag and side menu fills the main page below its title bar.
            flagMenu.setBounds(0, mainPage.titleBar.getBottom(), mainPage.width, mainPage.height - mainPage.titleBar.getBottom());
            mainPage.addChild(flagMenu);
            helpScreen = new HelpScreen(menu, back);
            helpScreen.topicPage = new HelpTopicPage(menu, new SoftKeyCommands(Strings.backLabel, 72, null, -1, null, -1), Strings.helpTitle);
            debugScreen = new DebugScreen(menu, back);
            library = new VideoLibraryScreen(menu);
            library.session = session;
            arrowMenu = new RatingDialog();
            textPainter = new ScreenPainter(this);
        }
    }

    // Controller role

    public final CommandMenu getMenu() {
        return menu;
    }

    public final boolean hasAccount() {
        return session != null && session.isAuthTokenValid();
    }

    public final void handleRender(ScreenPainter painter) {
        synchronized (this) {
            ((Widget) currentScreen).renderIfVisible(painter, 0, 0);
        }
    }

    public final void update(int elapsed) {
        synchronized (this) {
            // Until command 17 switches to the menu, only the splash is ticked.
            if (currentScreen != menu) {
                splash.onTimer(elapsed);
                return;
            }
            menu.onTimer(elapsed);
            // The password box waits until the canvas is shown again after the user name box.
            if (askPassword && ((javax.microedition.lcdui.Canvas) canvas).isShown()) {
                askPassword = false;
                showTextBox();
            }
            // State 8 is done; a finished or failed request is handed to requestDone once and
            // cleared first.
            if (pending != null && (pending.state == 8 || pending.failed)) {
                HttpRequest done = pending;
                pending = null;
                requestDone(done);
            }
            if (thumbnailFetch != null && (thumbnailFetch.state == 8 || thumbnailFetch.failed)) {
                // The strip shows the new thumbnail; the card takes it if it is the selected entry's.
                thumbnailFetch = null;
                listPage.detailPanel.saveItem();
                listPage.invalidate();
            }
            // The dialog is redrawn when the upload ends, fails, or passes the percentage last
            // shown.
            if (upload != null && (upload.state == 8 || upload.failed || upload.progressPercent > getUploadDialog().details.resumePosition)) {
                showUpload();
            }
            // One thumbnail at a time: the next fetch starts only after the previous one is
            // cleared.
            if (thumbnailFetch == null && thumbnailQueue.size() > 0) {
                VideoEntry video = (VideoEntry) thumbnailQueue.elementAt(0);
                thumbnailQueue.removeElementAt(0);
                // The entry itself is the result handler, so the fetched image lands on it.
                thumbnailFetch = new HttpRequest(new MiniTubeApp(THUMBNAIL, video.thumbnailUrl, video.title, video), session.getHeaders(), false);
                new Thread(thumbnailFetch).start();
            }
        }
    }

    public final void handleSizeChanged(int w, int h) {
        synchronized (this) {
            canvasWidth = w;
            canvasHeight = h;
            splash.setBounds(0, 0, w, h);
            // The current page is resized with the menu, the others when they are shown next.
            if (menu != null) {
                menu.setBounds(0, 0, w, h);
            }
        }
    }

    public final void handleHide() {
        synchronized (this) {
            if (App.currentScreen == player) {
                player.setCurrent(false);
            }
            if (pending != null) {
                pending.cancel();
                pending = null;
            }
            // A cancelled Timer cannot schedule again.
            timer.cancel();
        }
    }

    public final void handleKeyPress(KeyEvent e) {
        synchronized (this) {
            if (currentScreen != menu) {
                return;
            }
            // The player gets the key first unless a dialog is open, then the menu, then the
            // shortcuts; a result of 0 or more is a command, -1 passes on, any other negative
            // stops.
            int r = -1;
            if (App.currentScreen == player && !menu.hasForm()) {
                r = player.handleInput(e);
            }
            if (r == -1) {
                r = menu.onKeyDown(e);
            }
            if (r == -1) {
                r = shortcut((char) e.keyChar);
            }
            if (r >= 0) {
                handleCommand(r);
            }
        }
    }

    public final void handleKeyRelease(KeyEvent e) {
        synchronized (this) {
            if (currentScreen == menu) {
                int r = menu.onKeyUp(e);
                if (r >= 0) {
                    handleCommand(r);
                }
            }
        }
    }

    /** No widget takes pointer input, so a tap only asks for a full repaint. */
    public final void handlePointer(PointerEvent e) {
        synchronized (this) {
            if (menu != null) {
                menu.requestRepaint();
            }
        }
    }

    /** Digit and '#' shortcuts of the video list's command box and of the main menu. */
    private int shortcut(char key) {
        if (menu.hasForm()) {
            // Shortcuts are off while a dialog is shown.
            return -1;
        }
        if (App.currentScreen == listPage) {
            switch (key) {
                case '1': return 81;
                case '3': return 41;
                case '4': return 40;
                case '5': return 8;
                case '8': return Config.supportsHd() ? 28 : -1;
            }
        } else if (App.currentScreen == mainPage) {
            switch (key) {
                case '7': return 12;
                case '6': return Config.isSideMenuEnabled() ? 94 : -1;
                case '#': return 95;
            }
        }
        return -1;
    }

    /** Pauses the video while the player is minimised (the canvas is hidden). */
    public final void hideUi() {
        player.mediaPlayer.pausePlayback();
        menu.requestRepaint();
    }

    /** Resumes the video the minimise paused. */
    public final void showUi() {
        player.mediaPlayer.startPlayback();
        menu.requestRepaint();
    }

    public final void onTitleChanged(String title) {
        mainPage.titleBar.setCaption(title);
    }

    private void showPage(FramedPanel page) {
        App.currentScreen = page;
        menu.setPage(page);
    }

    /** Shows the text box titled for what it asks: search words, user name or password (textMode 0/1/2). */
    private void showTextBox() {
        textPainter.showTextBox();
        textPainter.textBox.setTitle(textMode == 0 ? Strings.searchLabel : textMode == 1 ? Strings.userNameTitle : Strings.passwordTitle);
    }

    /** The video the commands act on: the one playing, else the one selected in the list. */
    private VideoEntry currentVideo() {
        return App.currentScreen == player ? player.getCurrentItem() : listPage.getSelectedEntry();
    }

    /**
     * Commands sent by the soft keys, lists and dialogs of the screens:
     * <pre>
     * 3   back (left soft key "videos"): previous menu level, else the video list; exits from the list
     * 5   text box OK: search query, user name or password (textMode 0/1/2)
     * 6   play the selected video            65  preview the selected local file
     * 59  list regained focus: show the selected video's details
     * 17  splash timer: show the video list and start loading
     * 15  main menu (list left soft key, box "s ITEM_9")
     * box 81 related videos ('1'), 41 more from this author ('3'), 40 rate ('4'), 8 flag ('5'),
     *     28 lower-quality stream (format 1) on/off ('8'), 1 debug output (extras), 92 more results, 14 sign out
     * main menu 12 search ('7'), 96 upload (library), 89 playlists (feed kind 13),
     *     93 subscriptions (feed kind 15), 94 side menu ('6'), 95 help ('#')
     * side menu 102 sign in, 98 exit
     * 76  flag category with reasons         97  submit the flag
     * 91  submit the rating                  83  open the upgrade download
     * 72  help text back to the help list    74  open a help entry     103 debug output
     * 13, 105, 106 library options, upload, remove resume entry; 84 sign in before an upload
     * 24  sign in (pane type 1)   88  retry a failed request (type 21)   104 retry the upload (type 27)
     * 29  dismiss the dialog; 25 50 52 54 56 60 101 109 are the action keys of pane types the app
     *     does not open, so they only dismiss as well
     * 1000+i open playlist or subscription i
     * </pre>
     * Playlists and subscriptions are read as kinds 13 and 15 because the parser files their
     * feedLink for each entry, which is what opening one needs.
     */
    public final void handleCommand(int id) {
        synchronized (this) {
            VideoEntry video;
            switch (id) {
                case 3:
                    // On the main page, back first steps back inside the flag or side menu; only
                    // when that does not move does back leave the page.
                    if (App.currentScreen == mainPage && flagMenu.movePrevious()) {
                        break;
                    }
                    if (App.currentScreen == listPage) {
                        // From the list, back goes to the MIDlet's command 3, which exits.
                        midlet.handleCommand(3);
                    } else {
                        showPage(listPage);
                    }
                    break;
                case 98:
                    midlet.handleCommand(3);
                    break;
                case 5:
                    String text = textPainter.getText();
                    if (textMode == 0) {
                        loadFeed(VIDEO_FEED, "feeds/api/videos?vq=" + encode(text), text, 1);
                    } else if (textMode == 1) {
                        session.username = text;
                        // The box that sent this returns to the canvas after it, so update opens the
                        // password box on the next tick.
                        textMode = 2;
                        askPassword = true;
                    } else {
                        // The fresh HttpRequest is the result handler; requestDone reads the
                        // "auth" header from it.
                        run(new MiniTubeApp(SIGN_IN, "accounts/login", null, new HttpRequest()),
                                "user=" + encode(session.username) + "&password=" + encode(text));
                    }
                    break;
                case 12:
                    textMode = 0;
                    showTextBox();
                    break;
                case 84:
                    library.processKey(84);
                    // Pane type 1 asks to sign in: Cancel 29, Sign in 24.
                    menu.setContentById(1, null, "");
                    break;
                case 24:
                    menu.closeForm();
                    // falls through to ask for the account
                case 102:
                    textMode = 1;
                    showTextBox();
                    break;
                case 14:
                    session.setAuthToken(null);
                    App.refreshMenu();
                    break;
                case 6:
                    video = listPage.getSelectedEntry();
                    if (video != null) {
                        // The list's title becomes the video's source.
                        video.source = listPage.currentEntry.title;
                        play(video);
                    }
                    break;
                case 65:
                    play(new VideoEntry(library.getCurrentItem()));
                    break;
                case 59:
                    listPage.setEntry(listPage.getSelectedEntry());
                    break;
                case 17:
                    // The store may have been read before this listener was added.
                    onPrefsRead();
                    currentScreen = menu;
                    flagMenu.resetToFirst(true);
                    showPage(listPage);
                    upgradeChecker = new UpgradeChecker(this);
                    loadFeed(VIDEO_FEED, "feeds/api/standardfeeds/most_viewed", Strings.videosTitle, 1);
                    break;
                case 15:
                    flagMenu.resetToFirst(true);
                    showPage(mainPage);
                    break;
                case 81:
                    video = currentVideo();
                    if (video != null && video.tags != null) {
                        loadFeed(VIDEO_FEED, video.tags, video.title, 1);
                    }
                    break;
                case 41:
                    video = currentVideo();
                    if (video != null) {
                        loadFeed(VIDEO_FEED, "feeds/api/users/" + encode(video.author) + "/uploads", video.author, 1);
                    }
                    break;
                case 40:
                    video = currentVideo();
                    if (!hasAccount()) {
                        // Rating and flagging are signed-in actions.
                        handleCommand(102);
                    } else if (video != null) {
                        arrowMenu.setVideo(video);
                        menu.setForm(arrowMenu);
                    }
                    break;
                case 8:
                    if (!hasAccount()) {
                        handleCommand(102);
                    } else if (currentVideo() != null) {
                        showPage(mainPage);
                        flagMenu.loadCategoryItems(true);
                    }
                    break;
                case 28:
                    // Toggles between 0 and 1.
                    streamingFlag = streamingFlag == 0 ? 1 : 0;
                    break;
                case 1:
                case 103:
                    showPage(debugScreen);
                    break;
                case 92:
                    MiniTubeApp last = listPage.currentEntry;
                    if (last != null) {
                        // The next page starts after the items shown: with 10 listed, start 11.
                        loadFeed(last.requestType, last.feedUrl, last.title, listPage.getItemCount() + 1);
                    }
                    break;
                case 96:
                    showPage(library);
                    library.startScanIfNeeded();
                    break;
                case 89:
                case 93:
                    if (!hasAccount()) {
                        // Playlists and subscriptions are the signed-in user's own.
                        handleCommand(102);
                    } else if (id == 89) {
                        loadFeed(PLAYLISTS_FEED, "feeds/api/users/default/playlists", null, 1);
                    } else {
                        loadFeed(SUBSCRIPTIONS_FEED, "feeds/api/users/default/subscriptions", null, 1);
                    }
                    break;
                case 94:
                    flagMenu.loadSideItems(false);
                    break;
                case 95:
                    if (!helpLoaded) {
                        run(new MiniTubeApp(HELP, "help?hl=" + ContentPart.getInstance().getLanguage(), null, null), null);
                    } else {
                        showPage(helpScreen);
                    }
                    break;
                case 72:
                    showPage(helpScreen);
                    break;
                case 74:
                    int entry = helpScreen.getSelectedId();
                    // A Terms entry with no text yet fetches "terms" first; requestDone then shows
                    // it.
                    if (!helpScreen.hasContent(entry) && "Terms".equals(helpScreen.getKey(entry))) {
                        run(new MiniTubeApp(TERMS, "terms", null, null), null);
                        break;
                    }
                    helpScreen.showSelected();
                    showPage(helpScreen.topicPage);
                    break;
                case 76:
                    flagMenu.loadFlags();
                    break;
                case 97:
                    video = currentVideo();
                    String reason = flagMenu.getSelectedItem();
                    String body = "<entry xmlns='http://www.w3.org/2005/Atom'><summary>" + reason + "</summary><category term='"
                            + flagMenu.getCategoryName().toUpperCase() + "'/></entry>";
                    run(new MiniTubeApp(COMPLAINT, "feeds/api/videos/" + video.uri + "/complaints", null, null), body);
                    flagMenu.resetToFirst(true);
                    showPage(listPage);
                    break;
                case 91:
                    menu.closeForm();
                    String rating = "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>"
                            + "<gd:rating value='" + arrowMenu.getRating() + "' min='1' max='5'/></entry>";
                    run(new MiniTubeApp(RATING, "feeds/api/videos/" + currentVideo().uri + "/ratings", null, null), rating);
                    break;
                case 83:
                    menu.closeForm();
                    try {
                        midlet.requestUrl(UpgradeChecker.getUpgradeUrl());
                    } catch (ConnectionNotFoundException e) {
                        Diagnostics.logError(e, "There was an error opening the upgrade.");
                    }
                    break;
                case 29:
                    // Cancel on the upload dialog also stops the upload; the library keeps it for a resume.
                    if (upload != null) {
                        upload.cancel();
                    }
                    menu.closeForm();
                    break;
                case 104:
                    // The upload is run again from the request the dialog was last given.
                    startUpload(getUploadDialog().request);
                    break;
                case 88:
                    // Retry (pane type 21) runs the failed request again, with the same body.
                    menu.closeForm();
                    // run sets a body only when given one, so the failed request keeps the body of
                    // its first run.
                    run(failedRequest, null);
                    break;
                case 13:
                case 105:
                case 106:
                    library.processKey(id);
                    break;
                default:
                    // Ids 1000 + i open entry i of the last playlist or subscription list; an id
                    // past its end only closes the dialog.
                    if (id >= 1000 && feedLinks != null && id - 1000 < feedLinks.size()) {
                        menu.closeForm();
                        ContentPart part = (ContentPart) feedLinks.elementAt(id - 1000);
                        loadFeed(VIDEO_FEED, part.feedLink, part.title, 1);
                        break;
                    }
                    // 29 and the action keys of the other pane types close the dialog.
                    menu.closeForm();
                    break;
            }
        }
    }

    /** The player's backdrop grows from the size of the video's thumbnail (thumbWidth is its position). */
    private void play(VideoEntry video) {
        Diagnostics thumbnail = video.thumbnail;
        // Without a thumbnail the backdrop starts from 0 by 0.
        player.setMediaItem(video, thumbnail != null ? thumbnail.getWidth() : 0, thumbnail != null ? thumbnail.getHeight() : 0);
        showPage(player);
    }

    /** Requests one page of ten entries of a feed, starting at the 1-based index start. */
    private void loadFeed(int kind, String feedUrl, String title, int start) {
        LineBreaker parser = new LineBreaker(true);
        parser.lookaheadCount = kind;
        // A url with '?' gets '&': "feeds/api/videos?vq=cats" with start 11 becomes
        // "feeds/api/videos?vq=cats&start-index=11&max-results=10".
        String pageUrl = feedUrl + (feedUrl.indexOf('?') < 0 ? '?' : '&') + "start-index=" + start + "&max-results=10";
        MiniTubeApp request = new MiniTubeApp(kind, pageUrl, title, parser);
        // The feed's own url is kept, so "more results" can ask for the next page.
        request.feedUrl = feedUrl;
        request.canvasWidth = start;
        run(request, null);
    }

    /** Runs a request on its own thread; update picks up the result. A body makes it a POST. */
    private void run(MiniTubeApp request, String body) {
        // Only one request runs at a time; a new one cancels the pending one, whose result is
        // never shown.
        if (pending != null) {
            pending.cancel();
        }
        if (body != null) {
            MimePart part = new MimePart();
            part.setTextBody(body);
            MultipartUpload upload = new MultipartUpload(true);
            upload.addPart(part);
            request.body = upload;
        }
        // Help, terms and countries go through HelpLoader; everything else goes through
        // HttpRequest.
        if (request.requestType == HELP || request.requestType == TERMS || request.requestType == COUNTRIES) {
            request.helpRequest = new MultipartHttpRequest(request.buildRequestUrl());
            pending = new HelpLoader(request);
        } else {
            // The last flag is true only for a sign-in when the server url is https.
            pending = new HttpRequest(request, session.getHeaders(), request.requestType == SIGN_IN && serverUrl.startsWith("https"));
        }
        new Thread(pending).start();
    }

    /** Runs the upload a library page prepared, over the resumable upload protocol. */
    final void startUpload(MiniTubeApp request) {
        // Only one upload runs; a new one cancels the old.
        if (upload != null) {
            upload.cancel();
        }
        upload = new UploadTask(request, session.getHeaders());
        new Thread(upload).start();
    }

    /**
     * Shows the upload's percentage on its dialog and keeps it as the library's resume position,
     * so an interrupted upload can be resumed; a finished upload leaves the resume list.
     */
    private void showUpload() {
        PaneScreen dialog = (PaneScreen) getUploadDialog();
        String title = dialog.request.title;
        // State 8 is done: the resume position goes back to 0, and the done pane (type 9) shows
        // only if a dialog is still open.
        if (upload.state == 8) {
            upload = null;
            library.setResumePosition(0);
            if (menu.hasForm()) {
                menu.setContentById(9, null, TextUtil.format(Strings.uploadDoneMessage, title));
            }
            return;
        }
        if (upload.failed) {
            upload = null;
            dialog.configure(27, null, TextUtil.format(Strings.uploadFailedMessage, title));
        } else {
            dialog.details.setResumePosition(upload.progressPercent);
            library.setResumePosition(upload.progressPercent);
            dialog.configure(27, null, TextUtil.format(Strings.uploadProgress, String.valueOf(upload.progressPercent), title));
        }
        menu.invalidate();
    }

    private void requestDone(HttpRequest done) {
        MiniTubeApp request = done.request;
        if (done.failed) {
            // Pane type 21 reports a connection problem and offers Retry 88; a sign-in the server
            // refused (403) asks to sign in again with pane type 1 (Sign in 24).
            failedRequest = request;
            // A 403 on sign-in means refused credentials, not a connection problem.
            boolean refused = request.requestType == SIGN_IN && done.getResponseCode() == 403;
            menu.setContentById(refused ? 1 : 21, null, refused ? Strings.signInRefusedMessage : done.errorMessage);
            return;
        }
        switch (request.requestType) {
            case PLAYLISTS_FEED:
            case SUBSCRIPTIONS_FEED:
                // Kept so that commands 1000 + i can open entry i.
                feedLinks = ((LineBreaker) request.resultHandler).requests;
                ListDialog choice = getChoiceDialog();
                choice.clearItems();
                choice.setMessage(request.requestType == PLAYLISTS_FEED ? Strings.labelCommand89 : Strings.labelCommand93);
                for (int i = 0; i < feedLinks.size(); i++) {
                    choice.addItem(((ContentPart) feedLinks.elementAt(i)).title, 1000 + i);
                }
                menu.setForm(choice);
                break;
            case HELP:
                helpScreen.populate(((HelpLoader) done).getHelpEntries());
                helpLoaded = true;
                showPage(helpScreen);
                break;
            case TERMS:
                helpScreen.setContentByKey("Terms", ((HelpLoader) done).bodyText);
                helpScreen.showSelected();
                showPage(helpScreen.topicPage);
                break;
            case SIGN_IN:
                session.setAuthToken(((HttpRequest) request.resultHandler).getHeader("auth"));
                App.refreshMenu();
                if (App.currentScreen == library && session.isAuthTokenValid()) {
                    library.processKey(105);
                }
                break;
            case RATING:
            case COMPLAINT:
                break;
            default:
                Vector videos = ((LineBreaker) request.resultHandler).videos;
                for (int i = 0; i < videos.size(); i++) {
                    // Only entries with a thumbnail url are queued for fetching.
                    if (!TextUtil.isEmpty(((VideoEntry) videos.elementAt(i)).thumbnailUrl)) {
                        thumbnailQueue.addElement(videos.elementAt(i));
                    }
                }
                // A start above 1 is a later page and is appended to the list.
                if (request.canvasWidth > 1) {
                    listPage.appendItems(videos, request);
                } else if (videos.size() == 0) {
                    // An empty first page shows pane type 5 and leaves the list as it was.
                    menu.setContentById(5, "", "");
                } else {
                    // The first page's count is the whole feed's (openSearch:totalResults).
                    request.canvasWidth = ((LineBreaker) request.resultHandler).position;
                    listPage.setItems(videos, request);
                    showPage(listPage);
                    // setItems closes any dialog, so the upgrade check waits for the first list.
                    if (upgradeChecker != null) {
                        upgradeChecker.checkForUpgrade();
                        upgradeChecker = null;
                    }
                }
                break;
        }
    }

    /** Percent-encodes a query value in UTF-8. */
    private static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            // Only letters, digits, '-', '_' and '.' pass; everything else becomes %XX, so a space
            // gives %20 and 'é' (UTF-8 C3 A9) gives %C3%A9.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                sb.append((char) c);
            } else {
                // The high nibble, then the low one, as uppercase hex.
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
