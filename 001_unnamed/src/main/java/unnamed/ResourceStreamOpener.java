/*
 * Opens a jar resource by its path with getResourceAsStream. Closing ignores errors, and release
 * has nothing to free.
 */
package unnamed;

import java.io.InputStream;

final class ResourceStreamOpener implements StreamOpener {
	private String resourcePath;
	ResourceStreamOpener(String resourcePath) { this.resourcePath = resourcePath; }
	
	public final InputStream openStream() {
		return getClass().getResourceAsStream(resourcePath);
	}
	
	public final void closeStream(InputStream is) {
		try {
			is.close();
		} catch (Exception e) {
			;
		}
	}
	
	public final void release() {}
}
