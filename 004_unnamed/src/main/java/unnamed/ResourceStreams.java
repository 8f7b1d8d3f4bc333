/*
 * Opens resource: paths as StreamBuffer sources read through a ConnectorStreamHandler, without
 * progress reporting.
 */
package unnamed;

public final class ResourceStreams {
  public static final StreamBuffer openResource(String res) {
    return new StreamBuffer(res, new ConnectorStreamHandler(res), false);
  }

  public static final boolean isResourcePath(String res) {
    return res.startsWith("resource:");
  }
}
