/*
 * Stores best move counts and the highest unlocked level in a record store, where each record
 * holds two ints: a key, then a value. Level numbers key the best scores, and key -1 holds the
 * unlocked level. The class is its own filter and comparator, so findRecordId and listScores set
 * key or listAll before enumerating, and matches reads them. findRecordId finds a record ID,
 * loadScore reads that record's value into score, and saveScore updates or adds a record by key.
 */
package game.puzzle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ResourceCache implements RecordFilter, RecordComparator {
   private RecordStore store = null;
   private RecordEnumeration enumeration = null;
   /**
    * Value read by the last loadScore, or -1 when that record ended before its value.
    */
   public int score;
   /**
    * When true, matches accepts every record with a positive key instead of only the one equal to
    * key, so the -1 record is left out of listings.
    */
   private boolean listAll = false;
   private int key;

   /**
    * Reads the record's first int and compares it with key, or checks that it is positive when
    * listing. A record shorter than four bytes leaves val1 at 0, which fails the positive test and
    * matches only a key of 0.
    */
   public final boolean matches(byte[] data) throws IllegalArgumentException {
      int val1 = 0;
      ByteArrayInputStream baIS = new ByteArrayInputStream(data);
      DataInputStream dIS = new DataInputStream(baIS);
      try {
         val1 = dIS.readInt();
      } catch (EOFException ex1) {
         System.out.println(ex1);
         ex1.printStackTrace();
      } catch (IOException ex2) {
         System.out.println(ex2);
         ex2.printStackTrace();
      }
      if (this.listAll == true) {
         if (val1 > 0) {
            return true;
         }
      } else if (val1 == this.key) {
         return true;
      }
      
      return false;
   }

   /**
    * Orders records by their first int in ascending order, so a listing comes out by level: keys 3
    * and 1 give 1 before 3. An unreadable key counts as 0.
    */
   public final int compare(byte[] rec1, byte[] rec2) {
      int val1 = 0;
      int val2 = 0;
      ByteArrayInputStream baIS1 = new ByteArrayInputStream(rec1);
      DataInputStream dIS1 = new DataInputStream(baIS1);
      ByteArrayInputStream baIS2 = new ByteArrayInputStream(rec2);
      DataInputStream dIS2 = new DataInputStream(baIS2);

      try {
         val1 = dIS1.readInt();
         val2 = dIS2.readInt();
      } catch (EOFException ex1) {
         System.out.println(ex1);
         ex1.printStackTrace();
      } catch (IOException ex2) {
         System.out.println(ex2);
         ex2.printStackTrace();
      }

      if (val1 < val2) {
         return RecordComparator.PRECEDES;
      } else if (val1 > val2) {
         return RecordComparator.FOLLOWS;
      }
      return RecordComparator.EQUIVALENT;

   }

   public ResourceCache() {
      try {
         // The store is created if absent, so on a first run findRecordId returns -1.
         this.store = RecordStore.openRecordStore("keys2u_Quadro_Scores", true);
      } catch (RecordStoreException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      }
   }

   /**
    * Returns the ID of the first record whose key equals id, or -1 when none matches. key is set
    * before enumerating because matches reads it. With holdEnum true, the enumeration stays open
    * until loadScore destroys it.
    */
   public final int findRecordId(int id, boolean holdEnum) {
      int idx = -1;
      this.enumeration = null;
      try {
         this.key = id;
         this.enumeration = this.store.enumerateRecords(this, null, true);
         if (this.enumeration.numRecords() > 0) {
            idx = enumeration.nextRecordId();
         }
      } catch (RecordStoreException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      }
      if (holdEnum == false) {
         // Without holdEnum, the enumeration is released as soon as the ID is read.
         this.enumeration.destroy();
         this.enumeration = null;
      }
      return idx;
   }

   public final void loadScore(int idx) {
      try {
         byte[] rawData = this.store.getRecord(idx);
         ByteArrayInputStream baIS = new ByteArrayInputStream(rawData);
         DataInputStream dIS = new DataInputStream(baIS);

         // Preset so that a record holding only the key leaves score at -1, which callers test
         // for.
         this.score = -1;
         try {
            dIS.readInt();
            this.score = dIS.readInt();
         } catch (EOFException ex1) {
            System.out.println(ex1);
            ex1.printStackTrace();
         }
      } catch (RecordStoreException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      } catch (IOException ex2) {
         System.out.println(ex2);
         ex2.printStackTrace();
      }
      // Releases an enumeration kept by findRecordId with holdEnum true.
      if (this.enumeration != null) {
         this.enumeration.destroy();
         this.enumeration = null;
      }
   }

   /**
    * Writes id then score as an eight-byte record. It replaces the existing record for id if
    * findRecordId finds one and adds a new record otherwise, so each key has at most one record.
    * For example, saveScore(-1, 4) overwrites the unlocked-level record.
    */
   public final void saveScore(int id, int score) {
      ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
      DataOutputStream dOS = new DataOutputStream(bAOS);
      try {
         dOS.writeInt(id);
         dOS.writeInt(score);
      } catch (IOException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      }
      byte[] rawData = bAOS.toByteArray();
      try {
         int idx = this.findRecordId(id, false);
         if (idx > -1) {
            this.store.setRecord(idx, rawData, 0, rawData.length);
         } else {
            this.store.addRecord(rawData, 0, rawData.length);
         }
      } catch (RecordStoreNotOpenException ex) {
         System.out.println(ex);
         ex.printStackTrace();
         return;
      } catch (InvalidRecordIDException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      } catch (RecordStoreException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      }
   }
   
   public final void closeStore() {
      try {
         this.store.closeRecordStore();
      } catch (RecordStoreNotOpenException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      } catch (RecordStoreException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      }
   }

   /**
    * Builds one line per record as key, space, value, newline, so a record holding 2 and 17
    * becomes "2 17". A record too short for both ints is skipped.
    */
   private String formatRecords(RecordEnumeration recEnum) { 
      String recordText = new String();
      try {
         int i = 0;       
         while (recEnum.hasNextElement()) {
            int nextID = recEnum.nextRecordId();
            byte[] rawData = store.getRecord(nextID);
            ByteArrayInputStream baIS = new ByteArrayInputStream(rawData);
            DataInputStream dIS = new DataInputStream(baIS);        
            try {
               int val1 = dIS.readInt();
               int val2 = dIS.readInt();
               recordText += Integer.toString(val1);
               recordText += ' ';
               recordText += Integer.toString(val2);
               recordText += '\n';
            } catch (EOFException ex1) {
               System.out.println(ex1);
               ex1.printStackTrace();
            }
         }

      } catch (RecordStoreException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      } catch (IOException ex1) {
         System.out.println(ex1);
         ex1.printStackTrace();
      }
      return recordText;
   }

   public final String listScores() {
      // listAll is true only while the enumeration is built, so later findRecordId calls match by
      // key again. Passing this as the comparator sorts the lines by level.
      this.listAll = true;
      try {
         this.enumeration = this.store.enumerateRecords(this, this, true);
      } catch (RecordStoreException ex) {
         System.out.println(ex);
         ex.printStackTrace();
      }
      this.listAll = false;
      String listScores = formatRecords(this.enumeration);
      this.enumeration.destroy();
      this.enumeration = null;
      return listScores;
   }
}
