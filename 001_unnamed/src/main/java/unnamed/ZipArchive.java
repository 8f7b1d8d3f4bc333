package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import zip.ZipInflater;

/**
 * Zip archives kept in the record store; "zipfile:<archive>,<member>" names a member. A stored
 * member is read as a slice of the archive, a deflated one through ZipInflater.
 */
public class ZipArchive implements StreamOpener {
	private String archive;
	private boolean deflated;
	private int offset;			// where the member's data starts in the archive
	private int length;			// compressed size
	private int size;			// uncompressed size

	private ZipArchive(String archive) {
		this.archive = archive;
	}

	public static final boolean isZipPath(String path) {
		return path.startsWith("zipfile:");
	}

	public static final boolean isContainer(String name) {
		// Case-insensitive: "book.zip" and "BOOK.ZIP" both count as archives.
		return name.toUpperCase().endsWith(".ZIP");
	}

	public static final String archivePath(String path) {
		// Skips the 8 characters of "zipfile:"; the member follows the first comma, so an archive
		// name holding a comma is cut short.
		return path.substring(8, path.indexOf(','));
	}

	public static final boolean exists(String archive) {
		return listEntries(archive) != null;
	}

	// bare member names, or null when archive is no readable archive
	public static final String[] listEntries(String archive) {
		Vector names = new Vector();
		// A name not ending in .ZIP gives null without reading the store.
		if (!isContainer(archive) || !new ZipArchive(archive).scan(null, names)) {
			return null;
		}
		String[] list = new String[names.size()];
		names.copyInto(list);
		return list;
	}

	public static final String[] list(String archive) {
		String[] list = listEntries(archive);
		for (int i = 0; list != null && i < list.length; i++) {
			list[i] = "zipfile:" + archive + "," + list[i];
		}
		return list;
	}

	public static final DataSource openMember(String path) throws Exception {
		ZipArchive member = new ZipArchive(archivePath(path));
		if (!member.scan(path.substring(path.indexOf(',') + 1), null)) {
			throw new Exception();
		}
		if (!member.deflated) {
			// A stored member's bytes are its text, so it is read in place as a slice of the
			// archive.
			return PartialDataSource.slice(RecordStoreFile.openFile(member.archive), member.offset, member.length);
		}
		// A deflated member is read through openStream, which inflates it.
		return new StreamDataSource(path, member, true);
	}

	/**
	 * Walks the archive's central directory, adding the names of file members to names, or finding
	 * member (stored or deflated) and where its data lies. False when the archive is missing or
	 * unreadable, or member is not in it.
	 */
	private boolean scan(String member, Vector names) {
		if (!RecordStoreFile.exists(archive)) {
			return false;
		}
		DataSource f = RecordStoreFile.openFile(archive);
		boolean found = (member == null);
		try {
			// the end record is the last 22 bytes, unless the archive has a comment
			int pos = f.size - 22;
			for (; pos >= 0; pos--) {
				f.seek(pos);
				if (f.readIntLE() == 0x06054b50) break;
			}
			if (pos < 0) throw new Exception();
			// End record: offset 10 is the total entry count, 12 the directory size (skipped), 16
			// the directory's start.
			f.seek(pos + 10);
			int count = f.readShortLE();
			f.readIntLE();
			f.seek(f.readIntLE());
			for (int i = 0; i < count; i++) {
				if (f.readIntLE() != 0x02014b50) throw new Exception();
				// Skips version made by, version needed and flags (6 bytes) to reach the method.
				f.seek(f.position() + 6);
				int method = f.readShortLE();
				// Skips time, date and CRC (8 bytes).
				f.seek(f.position() + 8);
				int compressed = f.readIntLE();
				int expanded = f.readIntLE();
				int nameLength = f.readShortLE();
				// Extra field and comment lengths, both skipped after the name.
				int skip = f.readShortLE() + f.readShortLE();
				// Skips disk number, internal and external attributes (8 bytes) to reach the local
				// header offset.
				f.seek(f.position() + 8);
				int local = f.readIntLE();
				byte[] b = new byte[nameLength];
				f.readBytes(b, 0, nameLength);
				String name = new String(b, 0, nameLength);
				f.seek(f.position() + skip);
				// Directory entries end in "/" and are not listed.
				if (names != null && !name.endsWith("/")) names.addElement(name);
				// Only stored (0) and deflated (8) members can be opened; other methods stay not
				// found.
				if (name.equals(member) && (method == 0 || method == 8)) {
					deflated = (method == 8);
					length = compressed;
					size = expanded;
					// the local header is 30 bytes plus its own name and extra field
					f.seek(local + 26);
					offset = local + 30 + f.readShortLE() + f.readShortLE();
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			// Any read error, a truncated archive included, counts as not found.
			found = false;
		}
		f.close();
		return found;
	}

	// the deflated member as a stream, inflated while it is read
	public final InputStream openStream() {
		try {
			final DataSource data = PartialDataSource.slice(RecordStoreFile.openFile(archive), offset, length);
			final ZipInflater inflater = new ZipInflater(true);
			return new InputStream() {
				private byte[] input = new byte[512];
				// Counts uncompressed bytes still to come, reported by available().
				private int left = size;

				public int available() {
					return left;
				}

				public int read() throws IOException {
					byte[] b = new byte[1];
					return (read(b, 0, 1) == 1) ? (b[0] & 0xFF) : -1;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					int n = 0;
					// inflate can return 0 while it waits for input, so this loops until bytes
					// come out or the inflater is finished.
					while (n == 0 && !inflater.finished()) {
						if (inflater.needsInput()) inflater.setInput(input, 0, data.readBytes(input, 0, input.length));
						n = inflater.inflate(b, off, len);
					}
					left -= n;
					// A read that yields nothing after the inflater finishes means end of stream.
					return (n == 0) ? -1 : n;
				}

				public void close() {
					inflater.end();
					data.close();
				}
			};
		} catch (Exception e) {
			return null;
		}
	}

	public final void closeStream(InputStream is) {
		try {
			is.close();
		} catch (Exception e) {
		}
	}

	public final void release() {
	}
}
