package unnamed;

public abstract class BlockReader extends DataSource {
	protected int windowStart;
	protected int windowLength;
	protected byte[] window;	
	
	protected int position;		// read position within virtual source
	
	protected final void resetWindow() {
		windowLength = 0;
	}
	
	protected BlockReader(String name, boolean doCache) {
		super(name);
		if (doCache) {
			UiHelper.gcIfLowMemory();
			// The window is 4096 bytes on devices with more than 300000 bytes total memory, else
			// 512.
			window = new byte[Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512];
		}
		resetWindow();
		position = 0;
	}	
	
	// seek clamps the requested position to 0..size; the window is refilled on the next read
	
	public final int position() {
		return position;
	}
	
	public final void seek(int p) {
		// Clamped to size, so seek(size) leaves position at the end and the next read returns
		// nothing.
		if (p > size) {
			p = size;
		}		
		
		if (p < 0) {
			position = 0;
		} else {
			position = p;
		}
	}
	
	// reanchor window around position; returns false if filling was stopped or failed
	protected abstract boolean refill();
	
	// random access: if range fits window, serve directly; else refill and recurse.
	public final int readBytes(byte[] bb, int aoff, int alen) {
		
		// Requests past the end are shortened, so the return value can be less than alen.
		if (position+alen > size) {
			alen = size-position;					// clamp to the end of the source
		}		
		
		if (alen == 0) {
			return 0;
		}
		
		if (position < windowStart || position >= (windowStart+windowLength)) {
			// Relies on refill placing position inside the window; if it cannot, this recursion
			// never ends.
			refill();
			return readBytes(bb, aoff, alen);		// recursive
		}

		int length_window = (windowStart+windowLength)-position;
		if (length_window >= alen) {
			// all data on window
			System.arraycopy(window, position-windowStart, bb, aoff, alen);
			position += alen;
			return alen;
		} else {
			// some window data, some’s on file
			
			System.arraycopy(window, position-windowStart, bb, aoff, length_window);
			
			position += length_window;
			refill();
			
			return length_window+readBytes(bb, aoff+length_window, alen-length_window);
		}
	}
	
	// single-byte cursors: return false at the ends or when a refill fails
	public final boolean readForward(byte[] bb, int aoff) {
		if (position >= size) {
			return false;
		}
		boolean refillSuccess = true;
		if (position < windowStart || position >= (windowStart+windowLength)) {
			refillSuccess = refill();
		}
		// The byte is read even when refill failed, so callers must check the result before
		// trusting it.
		bb[aoff] = window[position - windowStart];
		position++;
		return refillSuccess;
	}

	public final boolean readBackward(byte[] bb, int aoff) {
		if (position == 0) {
			return false;
		}
		position--;
		boolean refillSuccess = true;
		if (position < windowStart || position >= (windowStart+windowLength)) {
			refillSuccess = refill();
		}
		bb[aoff] = window[position - windowStart];
		return refillSuccess;
	}
	
	public final byte readByte() {
		if (position >= size) {				// out of range
			// A read past the end returns 0, which cannot be told apart from a real zero byte.
			return 0;
		}
		if (position < windowStart || position >= (windowStart+windowLength)) {
			refill();
		}
		byte b = window[position-windowStart];
		position++;
		return b;
	}	
	
}
