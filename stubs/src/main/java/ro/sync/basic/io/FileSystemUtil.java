/* Stand-in for the host's internal utility class FileSystemUtil, members called by the plugin only. */
package ro.sync.basic.io;

import java.io.File;

public class FileSystemUtil {

  private FileSystemUtil() {
  }

  /**
   * @return <code>true</code> if the first file is a folder that contains the second, at any depth.
   */
  public static boolean isAncestor(File ancestor, File file) {
    File parent = file.getParentFile();
    while (parent != null) {
      if (parent.equals(ancestor)) {
        return true;
      }
      parent = parent.getParentFile();
    }
    return false;
  }

  /**
   * Extracts the ZIP archive into the folder. Entries that would land outside the folder are refused.
   *
   * @param filter Accepts the extracted files; null for all.
   */
  public static void unzip(java.io.File zip, java.io.File targetDir, java.io.FileFilter filter) throws java.io.IOException {
    String root = targetDir.getCanonicalPath() + java.io.File.separator;
    try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zip))) {
      for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        java.io.File target = new java.io.File(targetDir, entry.getName()).getCanonicalFile();
        if (!target.getPath().startsWith(root)) {
          throw new java.io.IOException("ZIP entry outside the target folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
          target.mkdirs();
        } else if (filter == null || filter.accept(target)) {
          target.getParentFile().mkdirs();
          java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Deletes the file, or the folder with all it holds.
   */
  public static void deleteRecursivelly(java.io.File file) {
    java.io.File[] children = file.listFiles();
    if (children != null) {
      for (java.io.File child : children) {
        deleteRecursivelly(child);
      }
    }
    file.delete();
  }

  /** The temporary folder of the application. */
  public static java.io.File getOxygenTempDirectory() {
    return new java.io.File(System.getProperty("java.io.tmpdir"));
  }

  /** The extension of a file name, without the dot; empty when there is none. */
  public static String getExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1);
  }

  /** The last name of a path or URL. */
  public static String getName(String path) {
    String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    return trimmed.substring(trimmed.lastIndexOf('/') + 1);
  }

  /** Collects the files under the given folders. */
  public static void listRecursively(java.io.File[] files, boolean includeDirs, java.io.FileFilter filter, java.util.List<java.io.File> collected) {
    for (java.io.File file : files) {
      if (file.isDirectory()) {
        if (includeDirs) {
          collected.add(file);
        }
        java.io.File[] children = file.listFiles();
        if (children != null) {
          listRecursively(children, includeDirs, filter, collected);
        }
      } else if (filter == null || filter.accept(file)) {
        collected.add(file);
      }
    }
  }
}
