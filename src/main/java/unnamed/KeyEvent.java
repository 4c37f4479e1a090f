package unnamed;

/**
 * Immutable key event; the timestamp is taken at construction and left out of equals and hashCode.
 */
public final class KeyEvent
{
    public final int sourceId;
    public final int targetId;
    public final int targetIndex;
    public final int sourceIndex;

    public final boolean repeated;
    public final long timestamp;

    public final String toString()
    {
        return "(" + this.sourceId + " -> " + this.targetId + ": " + this.sourceIndex + " -> " + this.targetIndex + ": " + (this.repeated ? "repeated" : "single") + ")";
    }

    public final boolean equals(Object other)
    {
        if (this == other)
            return true;
        if ((other == null) || (getClass() != other.getClass()))
            return false;

        KeyEvent event = (KeyEvent)other;

        // Equality ignores the timestamp, so the same key pressed at different times compares
        // equal.
        return (this.targetIndex == event.targetIndex) && (this.sourceIndex == event.sourceIndex) && (this.repeated == event.repeated) && (this.sourceId == event.sourceId) && (this.targetId == event.targetId);
    }

    public final boolean isDigit()
    {
        // True only for targetId 48 to 57, the character codes of '0' to '9'.
        return (this.targetId >= 48) && (this.targetId <= 57);
    }

    public final int hashCode()
    {
        int i = this.sourceId;
        i = 31 * i + this.targetId;
        i = 31 * i + this.targetIndex;
        i = 31 * i + this.sourceIndex;
        i = 31 * i + (this.repeated ? 1 : 0);
        return i;
    }

    public KeyEvent(int sourceId, int targetId, int sourceIndex, int targetIndex, boolean repeated)
    {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.targetIndex = targetIndex;
        this.sourceIndex = sourceIndex;
        this.repeated = repeated;
        this.timestamp = System.currentTimeMillis();
    }
}
