package unnamed;

import java.io.InputStream;

// opens and closes the stream behind a StreamDataSource
public interface StreamOpener {
	public InputStream openStream();
	/**
	 * Also takes the stream back when the data source is closed, so it must accept a stream from
	 * openStream.
	 */
	public void closeStream(InputStream is);
	public void release();
}
