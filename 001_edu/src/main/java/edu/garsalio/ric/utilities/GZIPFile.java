package edu.garsalio.ric.utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

/**
 * The GZIPFile class contains a collection of static tests for determining whether or not a
 * file is a GZIP file.  These are based only on file extension and magic numbers, so programs
 * should be careful about assuming a file is of the desired format even if it passes these tests.
 */
public class GZIPFile {
    /** commonly-used file extensions for GZIPFile files **/
    public static final String[] COMMON_EXTENSIONS = new String[] {".gz",".gzip",".z","-gz","-z","_z"};

    /** preferred file extension for GZIPFile files **/
    public static final String PREFERRED_EXTENSION=".gz";

    /**
       Returns true if the file extension suggests that the file is a GZIPFile file.
    **/
    public static boolean usesGZIPFileExtension(File f) {
        if (f != null) {
            return usesGZIPFileExtension(f.getName());
        }
        else {
            return false;
        }
    }

    /**
     Returns true if the file extension suggests that the file is a GZIPFile file.
     */
    public static boolean usesGZIPFileExtension(String fileName) {
        for (int i=0; i<COMMON_EXTENSIONS.length; i++) {
            // Matching is case-insensitive on the name only. For example, ".z" also matches
            // "data.Z" and "-gz" matches "scan-GZ".
            if (fileName.toLowerCase().endsWith(COMMON_EXTENSIONS[i])) {
                return true;
            }
        }
        return false;
    }


    /**
       Returns true if the input File object points to a readable file
       whose first bytes match the GZIP magic number.
    */
    public static boolean isPossibleGZIPFile(File input) {
        if (input == null || !input.exists() || !input.canRead()) {
            return false;
        }

        BufferedInputStream inputStream=null;
        // A short read leaves the remaining bytes zero, so files under 4 bytes are still tested.
        byte[] inputBytes = new byte[4];
        boolean errorOccured=false;
        ByteBuffer inputBytesBuffer = null;
        try {
            // create the input stream objects
            inputStream   = new BufferedInputStream(new FileInputStream(input));
    
            // read the bytes into the byte array
            inputStream.read(inputBytes);
    
            // copy the bytes into the bytebuffer
            inputBytesBuffer = ByteBuffer.wrap(inputBytes);
        }
        catch (Exception e) {
            // Any exception, including a missing or unreadable file at open time, makes the method
            // return false.
            errorOccured=true;
            System.out.println("isPossibleGZIPFile(): "+e.getMessage());
        }
        finally {
            try {
                // inputStream is still null if opening failed. The resulting exception is
                // swallowed here.
                inputStream.close();
            }
            catch (Exception e) {
            }
        }

        boolean possible=false;
        if (!errorOccured) {
            // ByteBuffer is big-endian by default, so the int is b0 b1 b2 b3. This test matches
            // b0=0x1F, b1=0x8B.
            int magicBytes = inputBytesBuffer.getInt(0);
            // if the upper two bytes equal 0x1F8B, then it's a GZIP file
            if (((magicBytes >>> 16) & 0xffff) == 0x1F8B) {
                possible=true;
            }

            // if the byte-swapped lower two bytes equal 35615=0x8B1F, then it's a GZIP file
            else if ((ByteSwapper.swap(magicBytes) & 0xffff) == 35615) {
                possible=true;
            }
        }
        return possible;
    }
}
