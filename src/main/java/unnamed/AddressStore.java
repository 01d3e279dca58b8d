/*
 * Keeps contacts in a named MIDP record store, each record being a Contact encoded by Serializer.
 * The store is opened on first use by whichever synchronized operation runs first, and the handle
 * is then reused. Each operation walks a RecordEnumeration and destroys it in finally, whether the
 * call succeeds or fails. RecordStoreException is rethrown as StoreException carrying the original
 * message.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AddressStore {
  private String storeName;
  /**
   * Null until the first operation calls open.
   */
  private RecordStore store;

  public AddressStore(String storeName) {
    this.storeName = storeName;
  }

  /**
   * Works as an upsert by id: the first record matching address.id is overwritten, otherwise a new
   * record is added. Encoding runs before either write, so a CodecException leaves the store
   * unchanged.
   */
  public final synchronized void saveRecord(Contact address) throws AppException {
    if (this.store == null) {
      this.open();
    }

    ContactSearchFilter filter = new ContactSearchFilter(address.id, null, null);
    RecordEnumeration enumeration = null;

    try {
      enumeration = this.store.enumerateRecords(filter, null, false);
      byte[] serializedAddress = Serializer.encodeAddress(address);
      if (enumeration.hasNextElement()) {
        this.store.setRecord(enumeration.nextRecordId(), serializedAddress, 0, serializedAddress.length);
      } else {
        this.store.addRecord(serializedAddress, 0, serializedAddress.length);
      }
    } catch (RecordStoreException e) {
      throw new StoreException(e.toString());
    } finally {
      if (enumeration != null) {
        enumeration.destroy();
      }
    }
  }

  /**
   * Only the first record with a matching id is deleted. An unknown id raises StoreException
   * instead of being ignored.
   */
  public final synchronized void deleteRecord(long id) throws AppException {
    if (this.store == null) {
      this.open();
    }

    ContactSearchFilter filter = new ContactSearchFilter(id, null, null);
    RecordEnumeration enumeration = null;

    try {
      enumeration = this.store.enumerateRecords(filter, null, false);
      if (enumeration.hasNextElement()) {
        this.store.deleteRecord(enumeration.nextRecordId());
      } else {
        throw new StoreException("There is no address with the Id [" + id + "] to remove. ");
      }
    } catch (RecordStoreException e) {
      throw new StoreException(e.toString());
    } finally {
      if (enumeration != null) {
        enumeration.destroy();
      }
    }
  }

  /**
   * Decodes the first record matching the id. A missing id raises StoreException, and an
   * undecodable record raises CodecException.
   */
  public final synchronized Contact getRecord(long id) throws AppException {
    if (this.store == null) {
      this.open();
    }

    ContactSearchFilter filter = new ContactSearchFilter(id, null, null);
    RecordEnumeration enumeration = null;

    try {
      enumeration = this.store.enumerateRecords(filter, null, false);
      if (enumeration.hasNextElement()) {
        return Serializer.decodeAddress(enumeration.nextRecord());
      } else {
        throw new StoreException("There is no address with the Id [" + id + "]. ");
      }
    } catch (RecordStoreException e) {
      throw new StoreException(e.toString());
    } finally {
      if (enumeration != null) {
        enumeration.destroy();
      }
    }
  }

  /**
   * The array is sized from getNumRecords. Because no filter is given, every record is enumerated
   * and every slot is filled.
   */
  public final synchronized long[] listIds() throws AppException {
    if (this.store == null) {
      this.open();
    }

    ContactSearchFilter filter = new ContactSearchFilter(0L, null, null);
    RecordEnumeration enumeration = null;

    try {
      long[] contactIds = new long[this.store.getNumRecords()];
      int index = 0;
      // The ContactSearchFilter is passed in the comparator position here, so it only orders the
      // records and drops none.
      enumeration = this.store.enumerateRecords(null, filter, false);

      while (enumeration.hasNextElement()) {
        contactIds[index++] = Serializer.decodeAddress(enumeration.nextRecord()).id;
      }

      return contactIds;
    } catch (RecordStoreException e) {
      throw new StoreException(e.toString());
    } finally {
      if (enumeration != null) {
        enumeration.destroy();
      }
    }
  }

  /**
   * Only checks whether the enumeration has a first element, so no record is decoded.
   */
  public final synchronized boolean containsNumber(String number) throws AppException {
    if (this.store == null) {
      this.open();
    }

    ContactSearchFilter filter = new ContactSearchFilter(0L, null, number);
    RecordEnumeration enumeration = null;

    boolean matchFound;
    try {
      enumeration = this.store.enumerateRecords(filter, null, false);
      matchFound = enumeration.hasNextElement();
    } catch (RecordStoreException e) {
      throw new StoreException(e.toString());
    } finally {
      if (enumeration != null) {
        enumeration.destroy();
      }
    }

    return matchFound;
  }

  /**
   * Any error is swallowed, including the NullPointerException raised when no operation has opened
   * the store yet.
   */
  public final void close() {
    try {
      this.store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  private void open() throws StoreException {
    try {
      // The second argument creates the store when it does not exist yet.
      this.store = RecordStore.openRecordStore(this.storeName, true);
    } catch (RecordStoreException e) {
      throw new StoreException(e.toString());
    }
  }
}
