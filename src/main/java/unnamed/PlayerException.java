/*
 * Checked exception whose message is the given text prefixed with "PlayerException: ".
 */
package unnamed;

public final class PlayerException extends Exception {

    public PlayerException(Player player, String s) {
        super("PlayerException: " + s);
    }

}
