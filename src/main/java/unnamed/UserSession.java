package unnamed;

/**
 * The signed-in account: user name and the auth token the sign-in request returned, kept in the
 * preferences so a restart stays signed in.
 */
public final class UserSession {
    public String username;
    public String authToken;

    public UserSession() {
        username = AppPrefs.getInstance().getString("username");
        authToken = AppPrefs.getInstance().getString("authToken");
    }

    /**
     * A token is valid locally once sign-in stored one; the server rejects it when it has expired.
     */
    public final boolean isAuthTokenValid() {
        return authToken != null && authToken.length() > 0;
    }

    /** Stores the token (null signs out) and saves both values. */
    public final void setAuthToken(String token) {
        authToken = token;
        if (token != null) {
            // The user name is saved only together with a token. Signing out removes the token but
            // keeps the stored name.
            AppPrefs.getInstance().putString("username", username);
            AppPrefs.getInstance().putString("authToken", token);
        } else {
            AppPrefs.getInstance().remove("authToken");
        }
        // Runs on both sign-in and sign-out.
        AppPrefs.getInstance().scheduleSyncTask();
    }

    /** Header pairs that authorise a request, none while signed out. */
    public final String[][] getHeaders() {
        if (!isAuthTokenValid()) {
            // Returns an empty array, never null, so callers can loop over it directly.
            return new String[0][];
        }
        // A single pair, Authorization: Bearer followed by the token.
        return new String[][] {{"Authorization", "Bearer " + authToken}};
    }
}
