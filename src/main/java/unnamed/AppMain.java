package unnamed;

/**
 * Holds the running MIDlet for the classes that read its descriptor properties.
 */
public final class AppMain
{
    /**
     * Stays null until setMidlet is called.
     */
    public static GameMIDlet midlet;

    public static void setMidlet(GameMIDlet midlet)
    {
        AppMain.midlet = midlet;
    }
}
