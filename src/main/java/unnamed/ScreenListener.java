package unnamed;

/**
 * Callbacks for entering and leaving a screen.
 */
public abstract interface ScreenListener
{
    public abstract void onEnter();

    public abstract void onExit();
}
