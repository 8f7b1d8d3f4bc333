/*
 * Opens a URL as an input stream through Connector, a fresh stream on each call, so StreamBuffer
 * can reopen it to go back. closeStream ignores close errors, and release does nothing because no
 * other resource is held.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

final class UrlStreamOpener implements StreamOpener {
    private String url;

    UrlStreamOpener(String url) {
        this.url = url;
    }

    public final InputStream openStream() throws IOException {
        return Connector.openInputStream(url);
    }

    public final void closeStream(InputStream s) {
        try {
            s.close();
        } catch (Exception e) {
        }
    }

    public final void release() {
    }
}
