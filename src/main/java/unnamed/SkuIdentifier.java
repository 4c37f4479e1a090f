/*
 * Plain holder of the six strings that identify a build. toString lists each one in brackets,
 * followed by an extra field that always prints as null.
 */
package unnamed;

public final class SkuIdentifier {

    public String application;
    public String architecture;
    public String platform;
    public String distributor;
    public String language;
    public String version;

    public final String toString() {
        return new StringBuffer().append("[SkuIdentifier application=[").append(application).append("] architecture=[").append(architecture).append("] platform=[").append(platform).append("] distributor=[").append(distributor).append("] language=[").append(language).append("] version=[").append(version).append("] extra=[").append((String) null).append("]]").toString();
    }
}
