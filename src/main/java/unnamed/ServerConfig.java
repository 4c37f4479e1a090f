package unnamed;

/**
 * Parameters of the connection to the server: its address, the client's platform, version and
 * distributor, and the accepted response encodings ("g" gzip, "n" none).
 */
public final class ServerConfig
{
    public final String serverUrl;
    public final String platform;
    public final String version;
    public final String distributor;
    public final String encodings;

    /**
     * Stores each value as given, with no checks. The fields are final, so a changed setting needs
     * a new ServerConfig.
     */
    public ServerConfig(String serverUrl, String platform, String version, String distributor, String encodings)
    {
        this.serverUrl = serverUrl;
        this.platform = platform;
        this.version = version;
        this.distributor = distributor;
        this.encodings = encodings;
    }
}
