/*
 * Keeps a 21-int progress array in record 1 of the record store named "fa". loadProgress reads the
 * array back, leaving zero any value it cannot read. saveProgress overwrites record 1 when the
 * store exists, and otherwise creates the store and adds the record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveData {
	public SaveData() {
	}

	/**
	 * Every failure is swallowed, including a missing store or a record shorter than 84 bytes;
	 * values read before the failure are kept and the rest stay zero.
	 */
	public static int[] loadProgress() {
		int[] stages = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0 };
		try {
			RecordStore recordStore = RecordStore.openRecordStore("fa", false);
			ByteArrayInputStream byteArrIn = new ByteArrayInputStream(recordStore
					.getRecord(1));
			DataInputStream dataIn = new DataInputStream(byteArrIn);
			for (int i = 0; i < stages.length; i++) {
				stages[i] = dataIn.readInt();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return stages;
	}

	/**
	 * Writes 4 bytes per element, so 21 elements give 84 bytes. On a new store the first added
	 * record gets ID 1, which is the ID loadProgress reads.
	 */
	public static void saveProgress(int[] stages) {
		try {
			ByteArrayOutputStream byteArrOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteArrOut);
			for (int i = 0; i < stages.length; i++) {
				dataOut.writeInt(stages[i]);
			}
			byte[] saveData = byteArrOut.toByteArray();
			if (recordStoreExists()) {
				RecordStore recordStore = RecordStore.openRecordStore("fa", false);
				recordStore.setRecord(1, saveData, 0, saveData.length);
				recordStore.closeRecordStore();
			} else {
				RecordStore recordStore = RecordStore.openRecordStore("fa", true);
				recordStore.addRecord(saveData, 0, saveData.length);
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Checks by opening the store without the create flag, treating any failure as absent.
	 */
	public static boolean recordStoreExists() {
		boolean exists;
		try {

			RecordStore recordStore = RecordStore.openRecordStore("fa", false);
			exists = true;
			recordStore.closeRecordStore();
		} catch (RecordStoreNotFoundException r) {
			exists = false;
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}
}
