package phonestore;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.RecordStoreImpl;

// Stand-in for the phone's record store (RMS), as MicroEmulator's record store manager: stores are kept
// as a MIDP 2.0 phone keeps them, from their creation on, one store per name shared by all who open it, closed only once closed
// as often as opened, with a fixed amount of room (system property phonestore.room, bytes), saved in the
// folder named by the system property phonestore.dir. (MicroEmulator's memory manager closes a store at
// its first close; its file manager gives every opener its own copy, so the copies overwrite each other.)
// MicroEmulator takes it from <recordStoreManager class="phonestore.PhoneStore"/> in its config2.xml.
public final class PhoneStore implements RecordStoreManager {
	public static int room = Integer.getInteger("phonestore.room", 2000000).intValue();

	private final Hashtable stores = new Hashtable();

	private ExtendedRecordListener listener;

	final class Store extends RecordStoreImpl {
		int opens;

		Store(String name) {
			super(PhoneStore.this, name);
		}

		Store(java.io.DataInputStream in) throws java.io.IOException {
			super(PhoneStore.this, in);
		}

		public void closeRecordStore() throws RecordStoreException {
			synchronized (PhoneStore.this) {
				if (opens == 0) throw new RecordStoreNotOpenException();
				if (--opens == 0) super.closeRecordStore();
			}
		}

		int bytes() {
			int n = 0;
			for (Enumeration e = records.elements(); e.hasMoreElements();) n += ((byte[]) e.nextElement()).length + 16;
			return n;
		}
	}

	public String getName() {
		return "phone";
	}

	public synchronized void deleteRecordStore(String name) throws RecordStoreException {
		Store s = (Store) stores.get(name);
		if (s == null) throw new RecordStoreNotFoundException(name);
		if (s.opens > 0) throw new RecordStoreException(name + " is open");
		stores.remove(name);
		new java.io.File(dir, name + ".rs").delete();
	}

	private final java.io.File dir = new java.io.File(System.getProperty("phonestore.dir", "rms"));

	public synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		Store s = (Store) stores.get(name);
		java.io.File f = new java.io.File(dir, name + ".rs");
		if (s == null && f.exists()) {
			try {
				java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(f));
				s = new Store(in);
				in.close();
				stores.put(name, s);
			} catch (java.io.IOException e) {
				throw new RecordStoreException(e.toString());
			}
		}
		if (s == null) {
			if (!create) throw new RecordStoreNotFoundException(name);
			s = new Store(name);
			stores.put(name, s);
			s.setOpen(true);
			saveChanges(s);
		}
		s.opens++;
		s.setOpen(true);
		return s;
	}

	public synchronized String[] listRecordStores() {
		String[] files = dir.list();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].substring(0, files[i].length() - 3);
			if (!stores.containsKey(name)) try { openRecordStore(name, false).closeRecordStore(); } catch (RecordStoreException e) { }
		}
		if (stores.isEmpty()) return null;
		String[] names = new String[stores.size()];
		int i = 0;
		for (Enumeration e = stores.keys(); e.hasMoreElements();) names[i++] = (String) e.nextElement();
		return names;
	}

	public synchronized void saveChanges(RecordStoreImpl store) throws RecordStoreException {
		try {
			dir.mkdirs();
			java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(new java.io.File(dir, store.getName() + ".rs")));
			store.write(out);
			out.close();
		} catch (java.io.IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	public synchronized int getSizeAvailable(RecordStoreImpl store) {
		int used = 0;
		for (Enumeration e = stores.elements(); e.hasMoreElements();) used += ((Store) e.nextElement()).bytes();
		return Math.max(0, room - used);
	}

	public void init(MicroEmulator emulator) {
	}

	public void deleteStores() {
		stores.clear();
	}

	public void setRecordListener(ExtendedRecordListener listener) {
		this.listener = listener;
	}

	public void fireRecordStoreListener(int type, String name) {
		if (listener != null) listener.recordStoreEvent(type, System.currentTimeMillis(), name);
	}
}
