package unnamed;

import java.io.IOException;
import java.io.InputStream;

// block reader over a stream from a StreamOpener. if the stream reports
// less than 2 bytes available, the size is found by reading the stream through.
// seeking backwards reopens the stream.
public class StreamDataSource extends BlockReader {
	private StreamOpener opener;
	
	// streaming
	private int available;
	private InputStream stream;
	
	// progress (-1 when idle) & stop filling loop
	private int progress = -1;
	private boolean cancelled;
	private boolean reportProgress;
	
	public StreamDataSource(String name, StreamOpener opener, boolean reportProgress) throws Exception {
		super(name, true);
		
		this.opener = opener;
		this.reportProgress = reportProgress;
		
		UiHelper.gcIfLowMemory();
		
		try {
			this.stream = opener.openStream();
		} catch (Exception e) {
			opener.release();
			throw new Exception("");
		}
		available = 0;
		
		// available() is only a hint; a value of 0 or 1 means the size must be found by reading
		// the stream through.
		size = stream.available();
		
		// fill mass size by reading data from the stream
		if (size < 2) {
			try {
				size = 0;
				int fillLen;
				do {
					fillLen = stream.read(window, 0, window.length);
					if (fillLen == -1) {
						fillLen = 0; // -1 on end reached
					}				
					// Sizing reads the whole stream, so available then equals size and the first
					// refill reopens the stream.
					size += fillLen;
				} while (fillLen > 0);
				available = size;
			} catch (Exception e) {
				opener.closeStream(stream);
				opener.release();
				throw new Exception("");
			}
		}
		
	}
	
	public final void close() {
		opener.closeStream(stream);
		opener.release();
		window = null;
	}
	
	public final int getProgress() {
		return progress;
	}
	
	public final void cancel() {
		cancelled = true;
	}
	
	private final boolean fillTo(int want) throws IOException {
		
		cancelled = false;
		
		// Streams cannot rewind, so going back means reopening and reading forward from byte 0.
		if (available > want) {
			opener.closeStream(stream);
			stream = opener.openStream();
			available = 0;
		}		
		
		while (available < want) {
			if (reportProgress && cancelled) {
				cancelled = false;
				progress = -1;
				return false;
			}
			if (reportProgress) {
				// Progress runs 0..69 of the way to want; -1 means idle.
				progress = (int)(((long)available*UiHelper.PROGRESS_RANGE)/want);
			}
			int requestLen = (want-available);
			if (requestLen >= window.length) {
				requestLen = window.length;
			}
			
			// A stream that ends before want fails the fill.
			int loadLen = stream.read(window, 0, requestLen);
			if (loadLen < 0) {
				throw new IOException();
			}
			available += loadLen;
		}
		cancelled = false;
		progress = -1;
		return true;
	}

	// stream fill
	protected final boolean refill() {
		// The window is centred on position, e.g. position 3000 with a 4096 window starts at 952,
		// so reading in either direction stays inside it.
		int start = (position-(window.length/2));
		
		if (start < 0) {
			start = 0;
		}		
		
		int want =  (size-start);
		if (want > window.length) {
			want = window.length;
		}
		
		int fillStart = 0;
		int fillEnd = want;
		
		// Bytes already in the window that overlap the new range are moved down instead of read
		// again.
		if (start >= windowStart) {
			// joinable data (shift window to discard not needed)
			int shift = (start-windowStart);
			int shiftwant = (windowLength-shift);
			if (shiftwant > 0) {
				System.arraycopy(window, shift, window, 0, shiftwant);
				fillStart += shiftwant;
				fillEnd -= shiftwant;
			}
		}
		
		windowLength = want;
		windowStart = start;
		
		if (fillEnd > 0) {
			
			try {
				
				if (fillTo(windowStart+fillStart) == false) {
					// stopped due cancel
					resetWindow();
					return false;
				}					
				
				int loadLen;
				while (fillEnd > 0) {
					loadLen = stream.read(window, fillStart, fillEnd);
					if (loadLen < 0) {
						throw new IOException();
					}
					available += loadLen;	// bytes read into the window
					fillStart += loadLen;
					fillEnd -= loadLen;
				}
			} catch (Exception e) {
				// a read error or a stream ending early fails the refill
				progress = -1;
				return false;
			}
		}
		
		return true;
	}	
	
}
