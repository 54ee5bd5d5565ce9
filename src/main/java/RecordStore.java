import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Whole records of a MIDP record store, read and written by record id.
 */
public final class RecordStore {
	/** The record's bytes, or null when the store or the record is absent or unreadable. */
	public static final byte[] readRecord(String store, int id) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
			if (id >= rs.getNextRecordID()) return null;
			byte[] data = rs.getRecord(id);
			return data == null ? new byte[0] : data;
		} catch (RecordStoreException e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/** Writes the record, adding empty records before it when the store has fewer ids. */
	public static final void writeRecord(String store, byte[] data, int id) throws IOException {
		javax.microedition.rms.RecordStore rs = null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
			while (rs.getNextRecordID() <= id)
				rs.addRecord(null, 0, 0);
			rs.setRecord(id, data, 0, data.length);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		} finally {
			close(rs);
		}
	}

	static final void close(javax.microedition.rms.RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
}
