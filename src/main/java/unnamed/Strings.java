/*
 * Holds the interface texts as public constants grouped by screen, with no behaviour of its own.
 * Several keys hold identical text, but each is a separate constant, so editing one leaves the
 * others unchanged. Patterns mark values with numbered placeholders, and their order in a text
 * need not follow their numbers. The flag reason arrays run parallel to the category labels.
 */
package unnamed;

/**
 * The texts shown by the user interface: labels, titles and messages. Patterns use {0}, {1} for
 * the values filled in by TextUtil.
 */
public final class Strings
{
    // Generic keys and dialogs
    public static final String okLabel = "OK";
    /**
     * cancelLabel and primarySoftKeyLabel both read Cancel, and okLabel and DEFAULT_CAPTION both
     * read OK. Renaming a key's text therefore changes only that one key.
     */
    public static final String cancelLabel = "Cancel";
    public static final String searchLabel = "Search";
    public static final String userNameTitle = "User name";
    public static final String passwordTitle = "Password";
    public static final String rateLabel = "Rate";
    public static final String primarySoftKeyLabel = "Cancel";
    public static final String secondarySoftKeyLabel = "Select";
    public static final String DEFAULT_CAPTION = "OK";

    // Command box of the video list
    public static final String ITEM_1 = "Related videos";
    public static final String ITEM_3 = "More from this user";
    /**
     * ITEM_4 repeats rateLabel's text as a constant of its own.
     */
    public static final String ITEM_4 = "Rate";
    public static final String ITEM_5 = "Flag";
    public static final String ITEM_8 = "Low quality on/off";
    public static final String ITEM_9 = "Menu";
    public static final String ITEM_10 = "Debug output";
    public static final String RIGHT_LABEL = "More results";
    public static final String LEFT_LABEL = "Sign out";

    // Main menu, side menu and flagging
    public static final String mainMenuTitle = "Menu";
    /**
     * labelCommand12 carries the same text as searchLabel.
     */
    public static final String labelCommand12 = "Search";
    public static final String labelCommand96 = "Upload";
    public static final String labelCommand89 = "Playlists";
    public static final String labelCommand93 = "Subscriptions";
    public static final String sideMenuTitle = "Account";
    public static final String labelCommand95 = "Help";
    public static final String labelCommand102 = "Sign in";
    public static final String labelCommand98 = "Exit";
    public static final String flagCategoriesTitle = "Flag video";
    public static final String flagReasonsTitle = "Select a reason";

    /** Same order as ContentFlagMenu's category names: porn, violence, hate, dangerous, rights, spam. */
    public static final String[] flagCategoryLabels = {
        "Sexual content", "Violent or repulsive content", "Hateful or abusive content",
        "Harmful dangerous acts", "Infringes my rights", "Spam"
    };
    /**
     * Five reason lists follow, in the order of flagCategoryLabels. The sixth category, Spam, has
     * no list in this class. Adding or moving a category means keeping both orders in step.
     */
    public static final String[] pornReasons = {
        "Graphic sexual activity", "Nudity", "Suggestive, but without nudity", "Other sexual content"
    };
    public static final String[] violenceReasons = {
        "Adults fighting", "Physical attack", "Youth violence", "Animal abuse"
    };
    public static final String[] hateReasons = {
        "Promotes hatred or violence", "Bullying", "Abusive language"
    };
    public static final String[] dangerousReasons = {
        "Pharmaceutical or drug abuse", "Abuse of fire or explosives", "Suicide or self injury",
        "Other dangerous acts"
    };
    public static final String[] rightsReasons = {
        "Copyright infringement", "Privacy violation", "Trademark infringement", "Other legal claim"
    };

    // Help and about
    public static final String helpTitle = "Help";
    /**
     * There are two levels of upgrade prompt: type 1 offers the download and type 2 urges it. The
     * command that starts it is labelled by upgradeCommandLabel.
     */
    public static final String upgradeType1Title = "Upgrade available";
    public static final String upgradeType1Text = "A new version is available. Select Upgrade to download it.";
    public static final String upgradeType2Title = "Important upgrade";
    public static final String upgradeType2Text = "An important new version is available. Please upgrade now.";
    /**
     * {0} takes the version string, and the \n puts it on a second line under Video.
     */
    public static final String aboutFormat = "Video\nVersion {0}";
    public static final String aboutNotice = "This application uses the following third-party software:";
    public static final String aboutTitle = "About";
    public static final String termsTitle = "Terms of Service";
    public static final String extraItemLabel = "Debug output";
    public static final String backLabel = "Back";
    public static final String upgradeCommandLabel = "Upgrade";
    public static final String mitLicenseTitle = "MIT License";
    public static final String tinyLineLicenseTitle = "TinyLine";
    public static final String bouncyCastleLicenseTitle = "Bouncy Castle";
    public static final String UPGRADE_TEXT = "A new version is available. Would you like to upgrade now?";

    // Dialog panes
    public static final String PANE_1_SUBTITLE = "Cancel";
    /**
     * PANE_ constants pair up by number: each has a TITLE, and some also have a CAPTION or
     * SUBTITLE with the same number. For example, PANE_19 has Upgrade available as its title and
     * Upgrade as its caption.
     */
    public static final String PANE_9_CAPTION = "Close";
    public static final String PANE_1_TITLE = "Sign in";
    public static final String PANE_21_CAPTION = "Retry";
    public static final String PANE_32_CAPTION = "Continue";
    public static final String PANE_26_TITLE = "Confirm";
    public static final String PANE_19_CAPTION = "Upgrade";
    public static final String PANE_27_CAPTION = "Retry";
    public static final String PANE_19_TITLE = "Upgrade available";
    public static final String PANE_5_TITLE = "No videos";
    public static final String PANE_20_TITLE = "File access";
    public static final String PANE_14_TITLE = "Error";
    public static final String PANE_11_TITLE = "Notice";
    public static final String PANE_21_TITLE = "Connection problem";
    public static final String PANE_27_TITLE = "Upload";
    public static final String PANE_32_TITLE = "Notice";
    public static final String PANE_3_TITLE = "Error";
    public static final String PANE_4_TITLE = "Error";
    /**
     * Most panes share the title Notice. To give one pane its own text, change only that pane's
     * constant.
     */
    public static final String PANE_7_TITLE = "Notice";
    public static final String PANE_8_TITLE = "Notice";
    public static final String PANE_9_TITLE = "Notice";
    public static final String PANE_15_TITLE = "Notice";
    public static final String PANE_17_TITLE = "Notice";
    public static final String PANE_18_TITLE = "Notice";
    public static final String PANE_22_TITLE = "Notice";
    public static final String PANE_23_TITLE = "Notice";
    public static final String PANE_24_TITLE = "Notice";
    public static final String PANE_25_TITLE = "Notice";
    public static final String PANE_28_TITLE = "Notice";
    public static final String PANE_29_TITLE = "Notice";
    public static final String PANE_30_TITLE = "Notice";
    public static final String PANE_31_TITLE = "Notice";
    public static final String PANE_34_TITLE = "Notice";
    public static final String PANE_36_TITLE = "Notice";
    public static final String PANE_37_TITLE = "Notice";

    // Screens, lists and player
    public static final String titleText = "Loading...";
    /**
     * infoLine1 and infoLine2 form one two-line message, and so do altInfoLine1 and altInfoLine2.
     */
    public static final String infoLine1 = "This application uses a lot of data.";
    public static final String infoLine2 = "An unlimited data plan is recommended.";
    public static final String altInfoLine1 = "Press 9 to watch a video";
    public static final String altInfoLine2 = "in full screen.";
    /**
     * LOADING and titleText hold the same text.
     */
    public static final String LOADING = "Loading...";
    /**
     * With {0} = 3 and {1} = 10 this reads 3 of 10.
     */
    public static final String counterTemplate = "{0} of {1}";
    public static final String authorLabel = "From:";
    public static final String viewsLabel = "Views:";
    /**
     * The singular pattern suits a count of 1 and the plural any other count: {0} = 1 gives 1
     * rating, {0} = 5 gives 5 ratings.
     */
    public static final String ratingCountOne = "{0} rating";
    public static final String ratingCountMany = "{0} ratings";
    public static final String noVideosText = "No videos found.";
    /**
     * {0} takes the title, so My clip becomes My clip (flagged).
     */
    public static final String flaggedTitle = "{0} (flagged)";
    public static final String connectionError = "Unable to connect. Please check your network connection.";

    // Video library and upload
    public static final String uploadLabel = "Upload";
    public static final String videosTitle = "Videos";
    public static final String selectLabel = "Select";
    public static final String interruptedUploadMessage = "This upload was interrupted. Resume it or remove it from the list?";
    public static final String resumeUploadLabel = "Resume upload";
    public static final String removeUploadLabel = "Remove";
    public static final String signInRefusedMessage = "The user name or password is not correct.";
    public static final String scanFailedMessage = "No video files were found on your phone.";
    /**
     * noStorageMessage and storageLockedMessage describe two different file-access failures. The
     * first says reading was refused; the second says access is blocked and must be allowed in
     * settings.
     */
    public static final String noStorageMessage = "The application was not allowed to read files on your phone.";
    public static final String storageLockedMessage = "File access is blocked. Allow reading user data for this application in its settings.";
    public static final String recentHeader = "Recent uploads";
    /**
     * The placeholders appear out of order: {0} is the percentage and {1} the file name. With {0}
     * = 42 and {1} = clip.3gp the text reads Uploading clip.3gp... 42%.
     */
    public static final String uploadProgress = "Uploading {1}... {0}%";
    public static final String uploadDoneMessage = "{0} was uploaded.";
    /**
     * {0} takes the file name, as in uploadDoneMessage. The text sends the user to the list headed
     * by recentHeader.
     */
    public static final String uploadFailedMessage = "The upload of {0} stopped. Choose Retry, or resume it later from Recent uploads.";
}
