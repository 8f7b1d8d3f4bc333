// Stand-in for the phone's "resource:" connection scheme, which MicroEmulator lacks. MicroEmulator's
// Connector looks a scheme's handler up as org.microemu.cldc.<scheme>.Connection with
// Class.forName from its own class loader, so this class has to be on the emulator's classpath.
// "resource:res/x" reads the resource /res/x of the running MIDlet's jar (through the MIDlet's
// class loader); without a running MIDlet, through the thread's context class loader.
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements InputConnection, ConnectionImplementation {
	private String path;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		path = name.substring(name.indexOf(':') + 1);
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return this;
	}

	public InputStream openInputStream() throws IOException {
		InputStream in = null;
		MIDlet midlet = null;
		try {
			midlet = MIDletBridge.getCurrentMIDlet();
		} catch (RuntimeException e) {
		}
		if (midlet != null) {
			in = midlet.getClass().getResourceAsStream("/" + path);
		} else if (Thread.currentThread().getContextClassLoader() != null) {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
		}
		if (in == null) {
			throw new ConnectionNotFoundException("resource:" + path);
		}
		return in;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public void close() throws IOException {
	}
}
