package unnamed;

/**
 * Feature flags of this build and device, plus the few settings that change at run time (the
 * user's country and whether the app is hidden).
 */
public final class Config
{
    /**
     * Null until setCountry is called; there is no default country.
     */
    private static String country;
    /**
     * Volatile so that a change made on one thread is seen by the others without a lock.
     */
    private static volatile boolean suspended;

    public static boolean isSideMenuEnabled()
    {
        return true;
    }

    /**
     * True when microedition.platform names an emulator.
     */
    public static boolean isEmulator()
    {
        // The match ignores case. When the property is absent the name is empty, so this is false.
        return getPlatformName().toLowerCase().indexOf("emulator") != -1;
    }

    public static String getPlatformName()
    {
        String name = System.getProperty("microedition.platform");
        // Never null, so callers can call string methods on the result directly.
        return name != null ? name : "";
    }

    public static String getVersion()
    {
        // Empty when the descriptor has no MIDlet-Version or the MIDlet is not set up yet.
        return DeviceConfig.getProperties().getString("MIDlet-Version", "");
    }

    public static String getAboutInfo()
    {
        return getVersion();
    }

    public static String getInfoFooter()
    {
        // With no version this gives just "Version ".
        return "Version " + getVersion();
    }

    /**
     * Stores the country code the server reports for the user.
     */
    public static void setCountry(String code)
    {
        country = code;
    }

    /**
     * The user's country code, or null while it is unknown.
     */
    public static String getCountry()
    {
        return country;
    }

    public static boolean isAltInfoEnabled()
    {
        return false;
    }

    public static boolean supportsHd()
    {
        return true;
    }

    public static boolean supportsExtras()
    {
        return true;
    }

    /**
     * True on devices with a labelled centre soft key.
     */
    public static boolean isLabelMode()
    {
        return false;
    }

    public static boolean showsControlBar()
    {
        return false;
    }

    public static boolean rotateFullScreen()
    {
        return false;
    }

    public static boolean isDebug()
    {
        return false;
    }

    public static boolean allowSeek()
    {
        return true;
    }

    public static boolean hasSensor()
    {
        return false;
    }

    public static boolean isSuspended()
    {
        return suspended;
    }

    public static void setSuspended(boolean hidden)
    {
        suspended = hidden;
    }

    public static boolean hasStorageIssue()
    {
        return true;
    }

    public static boolean isStorageLocked()
    {
        return false;
    }

    public static boolean isAutoStartEnabled()
    {
        return true;
    }
}
