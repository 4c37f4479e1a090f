package unnamed;

/**
 * Keeps the backlight on while the player is the current page, and lets it go when it is left.
 */
public abstract interface BacklightControl
{
    /**
     * Stops the refresh started by keepLightsOn.
     */
    public abstract void releaseLights();

    public abstract void keepLightsOn();
}
