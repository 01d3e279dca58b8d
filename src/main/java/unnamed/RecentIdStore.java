/*
 * Keeps the five most recently used ids, newest first, with 0 marking an empty slot, and persists
 * the whole array as a single record in a named RMS record store. The constructor tries to load
 * it; add and remove edit the array in place and then save, with the store opened lazily on first
 * use.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecentIdStore {
	private String storeName;
	private RecordStore store;
	public long[] recentIds;

	public RecentIdStore(String name) {
		this.storeName = name;
		this.recentIds = new long[5];
		for (int i = 0; i < 5; i++) {
			this.recentIds[i] = 0;
		}
		try {
			// A missing record or failed load is ignored, leaving all five slots at 0.
			load();
		} catch (AppException e) {
		}
	}

	/**
	 * Scans every slot and keeps the last match, or returns -1 when the id is absent.
	 */
	private int indexOfId(long id) {
		int found = -1;
		for (int i = 0; i < 5; i++) {
			if (this.recentIds[i] == id) {
				found = i;
			}
		}
		return found;
	}

	private synchronized void load() throws AppException {
		if (this.store == null) {
			open();
		}
		try {
			// All ids live in record 1, the id RMS gives the first record added to a new store.
			byte[] data = this.store.getRecord(1);
			this.recentIds = Serializer.decodeIds(data, 5);
		} catch (RecordStoreException e) {
			throw new StoreException(e.toString());
		}
	}

	private synchronized void save() throws AppException {
		if (this.store == null) {
			open();
		}
		try {
			byte[] data = Serializer.encodeIds(this.recentIds);
			// The first save adds that record; later saves overwrite record 1.
			if (this.store.getNumRecords() == 0) {
				this.store.addRecord(data, 0, data.length);
			} else {
				this.store.setRecord(1, data, 0, data.length);
			}
		} catch (RecordStoreException e) {
			throw new StoreException(e.toString());
		}
	}

	/**
	 * Moves id to the front: entries before its old slot shift down one, while a new id starts the
	 * shift at slot 4, dropping the oldest. From [7,3,9,0,0], add(9) gives [9,7,3,0,0] and add(5)
	 * gives [5,7,3,9,0].
	 */
	public final void add(long id) throws AppException {
		int start = indexOfId(id);
		if (start == -1) {
			start = 4;
		}
		for (int j = start; j > 0; j--) {
			this.recentIds[j] = this.recentIds[j - 1];
		}
		this.recentIds[0] = id;
		save();
	}

	/**
	 * Closes the gap by shifting later entries up and zeroing slot 4; an absent id changes nothing
	 * and skips the save.
	 */
	public final void remove(long id) throws AppException {
		int index = indexOfId(id);
		if (index != -1) {
			for (int j = index; j < 4; j++) {
				this.recentIds[j] = this.recentIds[j + 1];
			}
			this.recentIds[4] = 0;
			save();
		}
	}

	public final void close() {
		try {
			// Any exception, including one from a store that was never opened, is ignored.
			this.store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void open() throws StoreException {
		try {
			this.store = RecordStore.openRecordStore(this.storeName, true);
		} catch (RecordStoreException e) {
			throw new StoreException(e.toString());
		}
	}
}
