/*
 * Provides static helpers that open a record store by name for each call, perform one operation
 * and close it again, along with big-endian int and byte conversion and opening of resource
 * streams. Exceptions are swallowed and turned into fallback results: createStore, storeExists and
 * setRecord return false, addRecord returns -1, readRecord returns the one-byte array {-1}, and
 * openResource returns null. Callers must therefore check these values rather than expect an
 * exception.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class StorageUtil {

   public static final boolean createStore(final String storeName)  {
      try {
         final RecordStore rs = RecordStore.openRecordStore(storeName, true);
         rs.closeRecordStore();
         return true;
      } catch (Exception e) {
      }
      return false;
   }

   public static final boolean storeExists(final String storeName) {
      try {
         // Opening without the create flag makes a missing store throw, which yields false.
         final RecordStore rs = RecordStore.openRecordStore(storeName, false);
         rs.closeRecordStore();
         return true;
      } catch (Exception e) {
      }
      return false;
   }

   public static final int addRecord(final String storeName, final byte[] data) {
      int i = -1;
      try {
         final RecordStore rs = RecordStore.openRecordStore(storeName, false);
         i = rs.addRecord(data, 0, data.length);
         rs.closeRecordStore();
         return i;
      } catch (Exception e) {
      }
      return i;
   }

   public static final boolean setRecord(final String storeName, final int record,
         final byte[] data) {
      try {
         final RecordStore rs = RecordStore.openRecordStore(storeName, false);
         rs.setRecord(record, data, 0, data.length);
         rs.closeRecordStore();
         return true;
      } catch (Exception e) {
      }
      return false;
   }

   public static final byte[] readRecord(final String storeName, final int record) {
      try {
         final RecordStore rs = RecordStore.openRecordStore(storeName, false);
         // The buffer is sized to the record, so the whole record is returned.
         final byte[] data = new byte[rs.getRecordSize(record)];
         rs.getRecord(record, data, 0);
         rs.closeRecordStore();
         return data;
      } catch (Exception e) {
      }
      return new byte[] { -1 };
   }

   public static final int bytesToInt(final byte b0, final byte b1,
         final byte b2, final byte b3) {
      // Big-endian: bytes 0x01,0x02,0x03,0x04 give 0x01020304; masking with 0xFF stops negative
      // bytes from sign-extending.
      return (((b0) & 0xFF) << 24) + (((b1) & 0xFF) << 16)
         + (((b2) & 0xFF) << 8) + (b3 & 0xFF);
   }

   public static final byte[] intToBytes(final int value) {
      final byte[] integerByteArray = new byte[4];
      integerByteArray[0] = (byte) ((value >> 24) & 0xFF);
      integerByteArray[1] = (byte) ((value >> 16) & 0xFF);
      integerByteArray[2] = (byte) ((value >> 8) & 0xFF);
      integerByteArray[3] = (byte) ((value >> 0) & 0xFF);
      return integerByteArray;
   }

   public static final DataInputStream openResource(final String fileName) {
      try {
         // The leading slash in names like "/image.dat" makes the lookup start from the root of
         // the application's resources.
         return new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
      } catch (Exception e) {
      }
      return null;
   }
}
