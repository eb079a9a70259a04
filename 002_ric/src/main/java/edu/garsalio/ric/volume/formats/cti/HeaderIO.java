package edu.garsalio.ric.volume.formats.cti;

import edu.garsalio.ric.utilities.AppLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class HeaderIO {
   /**
    * Walks the chain of directory lists, starting at record 2, and reads every
    * existing matrix subheader.
    */
   protected Vector<Subheader> getSubheaders(String fname, int datatype) {
      Vector<Subheader> subs = new Vector<>();
      Subheader sub = new Subheader();
      // Record 2 holds the first directory list. The walk ends only when a list's link points back
      // to record 2, so the chain is expected to be circular.
      long nextDir = 2L;

      do {
         // read List
         DirectoryList list = readDirList(nextDir, fname);
         // Any unreadable list returns null and drops the subheaders already gathered.
         if (list == null) {
            AppLogger.warn("HeaderIO.getSubheaders() - directory list was null");
            return null;
         }
         // Entry 0 describes no matrix. Its first-record field links to the next directory list.
         nextDir = list.getFirstRecord(0);
         // get all subheaders in list
         for (int i = 1; i < 32; i++) {
            long status = list.getMatrixStatus(i);
            long first = list.getFirstRecord(i);
            long last = list.getLastRecord(i);
            // Status 0 ends this list's entries and -1 skips the entry. Only 1 is read; any other
            // value is logged and skipped.
            if (status == 0L) {
               break;
            }
            if (status == -1L) {
               continue;
            }
            if (status != 1L) {
               AppLogger.error("Error reading directory list\nMatrixStatus of matrix "
                  + i + " is " + status);
               continue;
            }
            // read a matrix
            byte[] bytes = getBytes(first, fname);
            // A failed subheader read also discards everything collected so far.
            if (bytes == null) {
               AppLogger.error("Problems reading subheader " + i + " of file "
                  + fname);
               return null;
            }
            sub = sub.init(datatype, first, last);
            sub.read(bytes);
            subs.addElement(sub);
         } // loop to DirList entries
      } while (nextDir != 2L);
      return subs;
   }

   protected MainHeader readMain(String fname) {
      byte mainH[] = getBytes(1L, fname);
      if (mainH == null) {
         AppLogger.error("Can not read main header of file " + fname);
         return null;
      }
      MainHeader main = new MainHeader();
      main.read(mainH);
      // A wrong magic number is only logged, and the parsed header is still returned.
      if (!main.magicNumber.startsWith("MATRIX72")) {
         AppLogger.error("The main header was probably stripped in " + fname);
      }
      return main;
   }

   /**
    * Close randomAccessFile
    * @param f
    */
   private void close(RandomAccessFile f) {
      try {
         f.close();
      } catch (IOException io) {
         AppLogger.error("Error closing file");
      }
   }

   /**
    * get the 512-byte block at record record from randomAccessFile;
    * numbering starts with 1, calls seek() to record, tries to read
    * 512 bytes from file
    * @param record
    * @param file
    * @return byte[] bytes, or null on failure
    */
   private byte[] getBytes(final long record, final RandomAccessFile file) {
      final byte[] bytes = new byte[512];
      // Records number from 1, so record 1 starts at byte 0 and record 2 at byte 512.
      long offset = (record - 1) * 512L;
      int bytesRead = 0;
      try {
         file.seek(offset);
         bytesRead = file.read(bytes);
         // A short read counts as failure. A block is returned only when all 512 bytes arrive.
         if (bytesRead != 512) {
            throw new IOException("End of file reached before expected");
         }
         return bytes;
      } catch (IOException io) {
         // A read starting at end of file returns -1 and is not logged. Short reads and seek
         // failures are logged.
         if (bytesRead != -1) {
            AppLogger.error("Problems reading file - unexpected end of file");
         }
         return null;
      }
   }

   /**
    * get the 512-byte block at record record from file filePath, numbering starts with 1;
    * open file, get bytes, close file
    * @param record
    * @param filePath
    * @return byte[] bytes, or null on failure
    */
   private byte[] getBytes(final long record, final String filePath) {
      // The file is opened and closed again for every record read.
      RandomAccessFile file = open(filePath, "r");
      if (file == null) {
         return null;
      }
      byte[] bytes = getBytes(record, file);
      close(file);
      return bytes;
   }

   /**
    * open File f in mode param
    * @param f
    * @param param
    * @return the opened file, or null on failure
    */
   private RandomAccessFile open(String f, String param) {
      try {
         return new RandomAccessFile(f, param);
      } catch (IOException io) {
         AppLogger.error("Problems accessing file " + f);
         return null;
      }
   }

   private DirectoryList readDirList(long record, String fname) {
      byte dirList[] = getBytes(record, fname);
      if (dirList == null) {
         AppLogger.error("Can not read directory list of file " + fname);
         return null;
      }
      DirectoryList dir = new DirectoryList();
      dir.read(dirList);
      return dir;
   }
}
