package unnamed;

/**
 * The soft-key commands of a page: a primary and a secondary label, each with its command id, and
 * in label mode a label and id of its own.
 */
public final class SoftKeyCommands {

    public String primaryLabel;
    /**
     * -1 means no command. The no-argument constructor leaves all three ids at -1 and all labels
     * null.
     */
    public int primaryId = -1;

    public String secondaryLabel;
    public int secondaryId = -1;

    public String label;
    public int labelId = -1;

    private void setSecondary(String label, int labelIndex) {
        this.secondaryLabel = label;
        this.secondaryId = labelIndex;
    }

    public SoftKeyCommands(String primaryLabel, int primaryId, String secondaryLabel,
            int secondaryId, String altLabel, int altId) {
        this.primaryLabel = primaryLabel;
        this.primaryId = primaryId;
        // In label mode the alt pair becomes the label and the secondary pair stays, even when its
        // label is null; otherwise the secondary pair falls back to the alt pair when it has no
        // label.
        if (Config.isLabelMode()) {
            label = altLabel;
            labelId = altId;
        }
        if (Config.isLabelMode() || secondaryLabel != null) {
            setSecondary(secondaryLabel, secondaryId);
        } else {
            setSecondary(altLabel, altId);
        }
    }

    public SoftKeyCommands() {

    }

    /**
     * A null label appears as "null" in the text, since StringBuffer appends it that way.
     */
    public final String toString() {
        return new StringBuffer().append(primaryLabel).append(" - ").append(label).append(" - ").append(secondaryLabel).toString();
    }

}
