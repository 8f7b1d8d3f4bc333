/*
 * Static helpers: open a URL as a StreamBuffer without progress, and test for the "resource:"
 * prefix.
 */
package unnamed;

public final class DataSources {
    public static final StreamBuffer openUrl(String url) {
        return new StreamBuffer(url, new UrlStreamOpener(url), false);
    }

    public static final boolean isResourcePath(String name) {
        return name.startsWith("resource:");
    }
}
