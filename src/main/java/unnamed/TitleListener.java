package unnamed;

/**
 * Told the title of the list a ContentFlagMenu has just committed, so its host can show it.
 */
public interface TitleListener {
    /**
     * Gets the committed title as given; how it is shown is up to the host.
     */
    void onTitleChanged(String title);
}
