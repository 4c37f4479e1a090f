package unnamed;

/**
 * A small holder with three uses: a menu entry (label, command id and shortcut key), the lifecycle
 * state of a GameMIDlet, and the factory of a painter's default text font.
 */
public final class ButtonSpec
{
    // Menu entry
    public String label;
    public int commandId;
    public Character shortcut;

    // Lifecycle state: 0 created, 1 running, 2 paused, 3 shut down
    public GameMIDlet owner;
    /**
     * Volatile so getState on another thread sees the latest value.
     */
    private volatile int state;
    private final LongList changes = new LongList();

    public ButtonSpec(String label, int commandId, char shortcut)
    {
        this.label = label;
        this.commandId = commandId;
        // Only this constructor sets a shortcut; the others leave it null.
        this.shortcut = new Character(shortcut);
    }

    public ButtonSpec(String label, int commandId)
    {
        this.label = label;
        this.commandId = commandId;
    }

    public ButtonSpec()
    {
    }

    public int getState()
    {
        return state;
    }

    /**
     * Records the new state; it is reported to the owner on the next notifyChange.
     */
    public void setState(int state)
    {
        this.state = state;
        // Locked because setState and notifyChange may run on different threads.
        synchronized (changes) {
            changes.add(state);
        }
    }

    /**
     * Reports every state set since the last call to owner.handleCommand, oldest first: 0 starts
     * the app, 2 releases the held key, 3 exits.
     */
    public void notifyChange()
    {
        while (true) {
            int next;
            synchronized (changes) {
                if (changes.size == 0) {
                    return;
                }
                next = (int) changes.getAt(0);
                changes.removeAt(0);
            }
            // Called outside the lock, so states recorded meanwhile are reported in the same loop.
            owner.handleCommand(next);
        }
    }

    /**
     * The default text target of a painter: the given font, with the key symbols drawn for
     * character 1 escapes.
     */
    public static WidgetFont wrap(ScreenPainter font)
    {
        return new DirQueue(font, FontFactory.getSymbolFont());
    }
}
