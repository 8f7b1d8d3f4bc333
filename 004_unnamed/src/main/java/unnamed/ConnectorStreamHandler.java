/*
 * Opens a new input stream from the stored URL through Connector on every open call; close
 * swallows any error and reset does nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

final class ConnectorStreamHandler implements StreamHandler
{
	private String url;

	ConnectorStreamHandler(String url)
	{
		this.url = url;
	}

	public final InputStream open() throws IOException
	{
		return Connector.openInputStream(url);
	}

	public final void close(InputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (Exception ignored)
		{
		}
	}

	public final void reset()
	{
	}



}
