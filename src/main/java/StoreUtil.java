import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class StoreUtil {

    public static final boolean createStore(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, true).closeRecordStore();
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final boolean storeExists(String storeName) {
        try {
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final int addRecord(String storeName, byte[] record) {
        int recordId = -1;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            
            recordId = rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
            
            
            return recordId;
        } catch (Exception e) {
            return recordId;
        }
    }

    public static final boolean setRecord(String storeName, int recordId, byte[] record) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            
            rs.setRecord(recordId, record, 0, record.length);
            rs.closeRecordStore();
            
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final byte[] readRecord(String storeName, int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            byte[] record = new byte[rs.getRecordSize(recordId)];
            
            rs.getRecord(recordId, record, 0);
            rs.closeRecordStore();
            
            
            return record;
        } catch (Exception e) {
            return new byte[]{-1};
        }
    }

    public static final int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 0xFF) << 24) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 8) + (b4 & 0xFF);
    }

    public static final byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        
        bytes[0] = (byte) (value >> 24 & 0xFF);
        bytes[1] = (byte) (value >> 16 & 0xFF);
        bytes[2] = (byte) (value >> 8 & 0xFF);
        bytes[3] = (byte) (value & 0xFF);
        
        return bytes;
    }

    public static final DataInputStream openResource(String resourcePath) {
        try {
            return new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
        } catch (Exception e) {
            return null;
        }
    }
}
