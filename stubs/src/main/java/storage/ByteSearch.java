// Stand-in for storage.ByteSearch, the phone's directory search on its storage (device library,
// not available). It searches the same host folders as the com.siemens.mp.io.File stand-in.
// search: the caller puts a zero-terminated pattern such as "4:\\BOOKS\\*.*" at offset 432 of
// buf; the matching names come back from offset 432, each zero-terminated, folders ending in '\';
// the result is the offset after the last name. A pattern without a name part matches all names.
package storage;

import com.siemens.mp.io.File;

public class ByteSearch {
	public static ByteSearch instance = new ByteSearch();
	private static final int START = 432;

	/** True when the storage can be searched; with create set a missing phone folder is made. */
	public boolean init(boolean create) {
		java.io.File root = new java.io.File(System.getProperty("com.siemens.mp.io.File.root", "fs"));
		if (create) {
			root.mkdirs();
		}
		return root.isDirectory();
	}

	public static int search(byte[] pattern, int offset, byte[] buf, int length) {
		int end = START;
		while (end < length && buf[end] != 0) {
			end++;
		}
		String query = new String(buf, START, end - START);
		int cut = query.lastIndexOf('\\') + 1;
		if (cut == 0 && query.length() > 1 && query.charAt(1) == ':') {
			cut = 2;
		}
		String dir = query.substring(0, cut);
		String mask = query.substring(cut);
		String[] names;
		try {
			names = File.list(dir);
		} catch (Exception e) {
			return START;
		}
		int pos = START;
		for (int i = 0; i < names.length; i++) {
			if (mask.length() > 0 && !matches(mask.toUpperCase(), 0, names[i].toUpperCase(), 0)) {
				continue;
			}
			String name = names[i];
			try {
				if (File.isDirectory(dir + name)) {
					name += "\\";
				}
			} catch (Exception e) {
			}
			byte[] bytes = name.getBytes();
			if (pos + bytes.length + 1 > length) {
				break;
			}
			System.arraycopy(bytes, 0, buf, pos, bytes.length);
			pos += bytes.length;
			buf[pos++] = 0;
		}
		return pos;
	}

	/** Wildcard match: '*' any run of characters, '?' one character; "*.*" also matches names without a dot. */
	private static boolean matches(String mask, int m, String name, int n) {
		if (m == mask.length()) {
			return n == name.length();
		}
		char c = mask.charAt(m);
		if (c == '*') {
			if (mask.substring(m).equals("*.*")) {
				return true;
			}
			for (int k = n; k <= name.length(); k++) {
				if (matches(mask, m + 1, name, k)) {
					return true;
				}
			}
			return false;
		}
		return n < name.length() && (c == '?' || c == name.charAt(n)) && matches(mask, m + 1, name, n + 1);
	}
}
