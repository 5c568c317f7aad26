/*
 * Copies a file's bytes through NIO channels and deletes a file or directory tree depth-first,
 * reporting failure as IOException.
 */
package com.cyrelor.base.core.util;

import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class FileUtils {
  public static void copyFile(File src, File dst) throws IOException {
    // Both streams are closed on exit, and an existing destination is truncated first.
    try (FileInputStream fsrc = new FileInputStream(src);
         FileOutputStream fdst = new FileOutputStream(dst)) {
      FileChannel schannel = fsrc.getChannel();
      FileChannel dchannel = fdst.getChannel();
      schannel.transferTo(0, schannel.size(), dchannel);
    }
  }

  public static void deleteRecursively(File dir) throws IOException {
    // A path that does not exist is a no-op. Children are deleted before their directory, and the
    // first failure stops the walk, leaving the remaining files in place.
    if (dir.exists()) {
      if (dir.isDirectory()) {
        try {
          // listFiles returns null when the directory cannot be read. The resulting
          // NullPointerException is turned into an IOException.
          for (File file : dir.listFiles()) {
            if (file != null) {
              deleteRecursively(file);
            }
          }
        } catch (NullPointerException e) {
          Timber.w("failed to delete file=%s", dir);
          throw new IOException("failed to delete file");
        }
      }

      if (!dir.delete()) {
        Timber.w("failed to delete file=%s", dir);
        throw new IOException("failed to delete file");
      }
    }
  }
}
