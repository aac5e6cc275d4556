/*
 * Wraps one record store: openRecord must run before the instance methods, which all use the store
 * it opened. Every failure is swallowed and shows only as a default result: 0 from counts and
 * adds, null from reads. loadPak is separate and turns a record's bytes into the shared pack.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveStore {

    private RecordStore store;
    private String name;

    /**
     * Deleting a store that does not exist is not reported.
     */
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
            // this record store is not existed
        }
    }

    /**
     * 从记录的字节加载资源包，存入 GameData.pakFile，供 GameData.getStoredImage 读取。
     */
    public static void loadPak(byte[] record) {
        PakFile pak = new PakFile();
        pak.load(new ByteArrayInputStream(record));
        // GameData.pakFile is replaced even when loading failed, so readers must check loaded.
        GameData.pakFile = pak;
    }

    /**
     * 打开指定的RMS存储。
     */
    public void openRecord(String recordName) {

        name = recordName;
        try {
            // true creates the store when it is absent; if opening fails, store keeps its previous
            // value.
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
            // open record store failed
        }
    }

    /**
     * 关闭当前RMS存储。
     */
    public void closeRecord() {
        try {
            // Closing a store that was never opened throws, and that is caught here.
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public int getRecordCount() {

        int count = 0;
        try {
            count = store.getNumRecords();
        } catch (Exception ex) {
        }

        return count;
    }

    /**
     * 添加字符串记录。
     */
    public int addString(String str) {
        int index = 0;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeUTF puts a 2-byte length before the text, so getString can read back only
            // records in this format.
            dos.writeUTF(str);
            byte[] dataArray = bos.toByteArray();

            // Record IDs start at 1, so the 0 left on failure cannot be confused with a real ID.
            index = store.addRecord(dataArray, 0, dataArray.length);
        } catch (Exception ex) {
        }

        return index;
    }

    public int writeRecord(byte[] dataBuffer) {
        int index = 0;
        try {
            index = store.addRecord(dataBuffer, 0, dataBuffer.length);
        } catch (Exception e) {
        }
        return index;
    }

    /**
     * 根据索引获取字符串记录。
     */
    public String getString(int index) {
        String result = null;
        try {
            byte[] data = store.getRecord(index);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            // A record that was not written with writeUTF makes readUTF throw, and result stays
            // null.
            result = dis.readUTF();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 获取指定索引的记录字节数组。
     */
    public byte[] getRecord(int index) {
        byte[] result = null;
        try {
            result = store.getRecord(index);
        } catch (Exception ex) {
        }
        return result;
    }
}
