/*
 * Abstracts opening and closing an input stream, plus a reset hook.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface StreamHandler
{
	InputStream open() throws IOException;

	void close(InputStream stream);

	void reset();
}
