package unnamed;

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

// Record stores kept in memory as a MIDP 2.0 phone keeps them: one store per name shared by all
// who open it, closed only once closed as often as opened, and a fixed amount of room. (MicroEmulator's
// memory manager closes a store at its first close; its file manager gives every opener a copy.)
final class PhoneStore implements RecordStoreManager {
	static int room = 2000000;

	private final Hashtable stores = new Hashtable();

	private ExtendedRecordListener listener;

	private final class Store extends RecordStoreImpl {
		int opens;

		Store(String name) {
			super(PhoneStore.this, name);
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
	}

	public synchronized RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		Store s = (Store) stores.get(name);
		if (s == null) {
			if (!create) throw new RecordStoreNotFoundException(name);
			s = new Store(name);
			stores.put(name, s);
		}
		s.opens++;
		s.setOpen(true);
		return s;
	}

	public synchronized String[] listRecordStores() {
		if (stores.isEmpty()) return null;
		String[] names = new String[stores.size()];
		int i = 0;
		for (Enumeration e = stores.keys(); e.hasMoreElements();) names[i++] = (String) e.nextElement();
		return names;
	}

	public void saveChanges(RecordStoreImpl store) {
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
