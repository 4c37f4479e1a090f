package unnamed;

/**
 * Reads settings from the application descriptor (JAD or manifest) of the running MIDlet.
 */
public final class DeviceConfig
{
    /**
     * One shared reader; it holds no state of its own.
     */
    private static final DeviceConfig properties = new DeviceConfig();

    public static DeviceConfig getProperties()
    {
        return properties;
    }

    /**
     * Returns def when the property is absent or the MIDlet is not set up.
     */
    public String getString(String key, String def)
    {
        String value = AppMain.midlet != null ? AppMain.midlet.getAppProperty(key) : null;
        // Surrounding spaces are trimmed, so " 5 " reads as 5 in getInt.
        return value != null ? value.trim() : def;
    }

    /**
     * Returns def when the property is absent or not a number.
     */
    public int getInt(String key, int def)
    {
        String value = getString(key, null);
        try {
            // A value such as "12px" makes parseInt throw, and def is returned instead.
            return value != null ? Integer.parseInt(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
