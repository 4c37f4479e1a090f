/*
 * Holds one key input: its code, character, action, id and repeat flag, stamped with the time it
 * was created. equals and hashCode cover every field except timestamp, so two otherwise identical
 * events made at different times compare equal.
 */
package unnamed;

public final class KeyEvent
{
    public final int keyCode;
    public final int keyChar;
    public final int action;
    public final int keyId;

    public final boolean repeated;
    public final long timestamp;

    public final String toString()
    {
        return "(" + this.keyCode + " -> " + this.keyChar + ": " + this.keyId + " -> " + this.action + ": " + (this.repeated ? "repeated" : "single") + ")";
    }

    public final boolean equals(Object other)
    {
        if (this == other)
            return true;
        if ((other == null) || (getClass() != other.getClass()))
            return false;

        KeyEvent event = (KeyEvent)other;

        return (this.action == event.action) && (this.keyId == event.keyId) && (this.repeated == event.repeated) && (this.keyCode == event.keyCode) && (this.keyChar == event.keyChar);
    }

    public final boolean isDigit()
    {
        // True only for keyChar 48 to 57, the character codes of '0' to '9'.
        return (this.keyChar >= 48) && (this.keyChar <= 57);
    }

    public final int hashCode()
    {
        // A 31-multiplier hash over the same five fields that equals compares, so equal events
        // always hash alike.
        int i = this.keyCode;
        i = 31 * i + this.keyChar;
        i = 31 * i + this.action;
        i = 31 * i + this.keyId;
        i = 31 * i + (this.repeated ? 1 : 0);
        return i;
    }

    /**
     * The parameters take keyId before action, the reverse of the field order.
     */
    public KeyEvent(int keyCode, int keyChar, int keyId, int action, boolean repeated)
    {
        this.keyCode = keyCode;
        this.keyChar = keyChar;
        this.action = action;
        this.keyId = keyId;
        this.repeated = repeated;
        this.timestamp = System.currentTimeMillis();
    }
}
