/*
 * Saves and loads one RMS record, id 1, in the store "inode_mingzhu", through static stream fields
 * shared by all callers. A save is open(false), write calls, then close(), which writes the buffer
 * into record 1 or adds the record if it is absent. A load is open(true), read calls in the same
 * order and types as they were written, then close(). Read and write failures are printed, and
 * reads then return null, 0 or false.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
   private static RecordStore store;
   private static DataInputStream reader;
   private static ByteArrayOutputStream buffer;
   private static DataOutputStream writer;
   private static byte[] data;
   private static boolean reading;

   /**
    * Every open must be matched by close(), which resets the static fields for the next session;
    * when no record exists, reader stays unset.
    */
   public static void open(boolean forReading) {
      openStore();
      reading = forReading;
      if (forReading) {
         if ((data = readRecord()) != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            reader = new DataInputStream(stream);
         }
      } else {
         buffer = new ByteArrayOutputStream(50);
         writer = new DataOutputStream(buffer);
      }

   }

   /**
    * Reports the length of the record loaded by open(true), or 0 when none was found.
    */
   public static int getDataLength() {
      if (data == null) {
         return 0;
      } else {
         return data.length;
      }
   }

   /**
    * Reads must follow the write order; on an IOException, such as running past the record's end,
    * this returns null.
    */
   public static String readString() {
      try {
         return reader.readUTF();
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public static void writeString(String value) {
      try {
         writer.writeUTF(value);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns 0 on failure, which looks the same as a stored 0.
    */
   public static int readInt() {
      try {
         return reader.readInt();
      } catch (IOException e) {
         e.printStackTrace();
         return 0;
      }
   }

   public static void writeInt(int value) {
      try {
         writer.writeInt(value);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static boolean readBoolean() {
      try {
         return reader.readBoolean();
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
   }

   public static void writeBoolean(boolean value) {
      try {
         writer.writeBoolean(value);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * In write mode the whole buffer replaces record 1, so each save must write every field, not
    * only the changed ones.
    */
   public static void close() {
      try {
         if (!reading) {
            try {
               data = buffer.toByteArray();
               store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException invalidRecordIDException) {
               // First save: the record does not exist yet.
               store.addRecord(data, 0, data.length);
            }

            writer.close();
            buffer.close();
         } else if (reader != null) {
            reader.close();
         }

         store.closeRecordStore();
         data = null;
         writer = null;
         buffer = null;
         reader = null;
         store = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Calling openStore again does nothing if the store is already open.
    */
   private static byte[] readRecord() {
      openStore();
      byte[] result;
      // A store that could not be opened reads as no saved record.
      if (store == null) {
         return null;
      }

      try {
         result = store.getRecord(1);
      } catch (RecordStoreException recordStoreException) {
         result = null;
      }

      return result;
   }

   /**
    * The second argument creates the store if it is missing; if opening fails, store stays null
    * and readRecord returns null.
    */
   private static void openStore() {
      if (store == null) {
         try {
            store = RecordStore.openRecordStore("inode_mingzhu", true);
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

   }
}
