package com.valtevik.positron.enterprise.additionalactions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import ro.sync.basic.io.FileSystemUtil;

/**
 * Files utility.
 */
public class FilesUtil {
  /**
   * Construct the utility.
   */
  private FilesUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Extracts the content of the zip bytes into a target directory
   * 
   * @param zipBytes            The zip bytes
   * @param extractionTargetDir The target directory
   * 
   * @throws IOException in case of io issues
   */
  public static void extractFilesFromZip(byte[] zipBytes, File extractionTargetDir) throws IOException {        
    if (!extractionTargetDir.exists()) {
      extractionTargetDir.mkdirs();
    }
    
    // The archive is written to a temporary file inside the target directory because unzip works
    // on a File.
    File zipFile = new File(extractionTargetDir, "file.zip");
    zipFile.createNewFile();
    try (FileOutputStream outputStream = new FileOutputStream(zipFile)) {
      // FileOutputStream is unbuffered, so the bytes are on disk before unzip runs, even though
      // the stream is still open.
      outputStream.write(zipBytes);
      FileSystemUtil.unzip(zipFile, extractionTargetDir, null);
    } finally {
      // The temporary archive is removed even when unzip fails.
      zipFile.delete();
    }
  }
  
  /**
   * Cleans the contents of the target directory
   * 
   * @param directoryPath The directory path
   * 
   * @throws IOException in case of io issues
   */
  public static void deleteDirectoryContent(String directoryPath) throws IOException {
    FileSystemUtil.deleteRecursivelly(new File(directoryPath));
  }
  
  /**
   * Checks if the provided bytes are in ZIP format or not
   * 
   * @param fileBytes The provided file bytes
   * 
   * @return true if they are ZIP format, false otherwise
   */
  public static boolean isZipFile(byte[] fileBytes) {
    // Arrays shorter than four bytes, including empty ones, are never treated as ZIP.
    if (fileBytes.length < 4) {
      return false;
    }
        
    byte[] signature = new byte[4];
    // Only the first four bytes are checked; the rest of the content is not validated here.
    System.arraycopy(fileBytes, 0, signature, 0, 4);
    
    return isZipSignature(signature);
  }
  
  /**
   * Check if the provided file signature (or ZIP magic number) is a Zip type
   * 
   * @param signature The file signature
   * 
   * @return true if the signature is a ZIP type
   */
  private static boolean isZipSignature(byte[] signature) {
    // ByteBuffer reads big-endian by default, so the bytes are compared in file order.
    int signatureIntCode = ByteBuffer.wrap(signature).getInt();
    return signatureIntCode == 0x504B0304 || signatureIntCode == 0x504B0506 || signatureIntCode == 0x504B0708;
  }
}
