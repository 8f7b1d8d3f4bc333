// Stand-in for the Siemens phone file API com.siemens.mp.io.File (vendor API, not available).
// The phone's drives are folders under a host folder named by the system property
// com.siemens.mp.io.File.root (default "fs"): "a:\\x" is <root>/a/x, "4:\\x" is <root>/4/x, and a
// name without a drive is in the MIDlet's own folder, which is <root>/a as well; such a name is
// already the file's full name, so buildPath leaves it as it is. An empty name names nothing.
// Names are matched without regard to case, as on the phone. open creates a missing file.
// spaceAvailable is the host's free space, or, when com.siemens.mp.io.File.space is set, that
// many bytes less what the files under the root take.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
	private static final Vector handles = new Vector();

	public File() {
	}

	public static String buildPath(String fileName) {
		return fileName;
	}

	public static String[] list(String pathName) throws IOException {
		String[] names = host(pathName).list();
		if (names == null) {
			throw new IOException(pathName);
		}
		java.util.Arrays.sort(names);
		return names;
	}

	public static boolean isDirectory(String pathName) throws IOException {
		return host(pathName).isDirectory();
	}

	public static int exists(String fileName) throws IOException {
		java.io.File f = host(fileName);
		return f.exists() ? (int) f.length() : -1;
	}

	public static int delete(String fileName) throws IOException {
		java.io.File f = host(fileName);
		if (!f.exists() || !f.delete()) {
			throw new IOException(fileName);
		}
		return 1;
	}

	public static int spaceAvailable() throws IOException {
		java.io.File root = new java.io.File(System.getProperty("com.siemens.mp.io.File.root", "fs"));
		String quota = System.getProperty("com.siemens.mp.io.File.space");
		if (quota != null) {
			return (int) Math.max(0, Long.parseLong(quota) - used(root));
		}
		return (int) Math.min(Integer.MAX_VALUE, root.getUsableSpace());
	}

	public int open(String fileName) throws IOException {
		RandomAccessFile file = new RandomAccessFile(host(fileName), "rw");
		synchronized (handles) {
			int fd = handles.indexOf(null);
			if (fd < 0) {
				fd = handles.size();
				handles.addElement(file);
			} else {
				handles.setElementAt(file, fd);
			}
			return fd;
		}
	}

	public int close(int fileDescriptor) throws IOException {
		RandomAccessFile file = handle(fileDescriptor);
		handles.setElementAt(null, fileDescriptor);
		file.close();
		return 0;
	}

	public int length(int fileDescriptor) throws IOException {
		return (int) handle(fileDescriptor).length();
	}

	public int seek(int fileDescriptor, int seekpos) throws IOException {
		handle(fileDescriptor).seek(seekpos);
		return seekpos;
	}

	public int read(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException {
		RandomAccessFile file = handle(fileDescriptor);
		int total = 0;
		while (total < numBytes) {
			int n = file.read(buf, offset + total, numBytes - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	public int write(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException {
		handle(fileDescriptor).write(buf, offset, numBytes);
		return numBytes;
	}

	private static RandomAccessFile handle(int fd) throws IOException {
		RandomAccessFile file = fd >= 0 && fd < handles.size() ? (RandomAccessFile) handles.elementAt(fd) : null;
		if (file == null) {
			throw new IOException("bad descriptor " + fd);
		}
		return file;
	}

	private static long used(java.io.File f) {
		java.io.File[] children = f.listFiles();
		if (children == null) {
			return f.length();
		}
		long sum = 0;
		for (int i = 0; i < children.length; i++) {
			sum += used(children[i]);
		}
		return sum;
	}

	/** The host file for a phone path; each part is matched to an existing name ignoring case. */
	private static java.io.File host(String name) throws IOException {
		if (name.length() == 0) {
			throw new IOException("empty name");
		}
		java.io.File f = new java.io.File(System.getProperty("com.siemens.mp.io.File.root", "fs"));
		String rest = name.replace('/', '\\');
		if (rest.length() >= 2 && rest.charAt(1) == ':') {
			f = child(f, rest.substring(0, 1).toLowerCase());
			rest = rest.substring(2);
		} else {
			f = child(f, "a");
		}
		String[] parts = rest.split("\\\\");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0 && !parts[i].equals(".")) {
				f = child(f, parts[i]);
			}
		}
		return f;
	}

	private static java.io.File child(java.io.File dir, String part) {
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equalsIgnoreCase(part)) {
				return new java.io.File(dir, names[i]);
			}
		}
		return new java.io.File(dir, part);
	}
}
