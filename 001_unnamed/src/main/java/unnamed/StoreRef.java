package unnamed;

import javax.microedition.rms.RecordStore;

// one record of the record store: the open store, the record id and the store's numeric name
public class StoreRef {
	public RecordStore store;
	/**
	 * RecordStore record ids start at 1.
	 */
	public int recordId;
	public short storeId;
}
