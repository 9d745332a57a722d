package io.embrace.android.gradle.swazzler.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for hashing functions.
 */
public final class HashUtils {

  /**
   * Generate a CRC32 hash from a given string.
   *
   * @param source The source string to hash.
   * @return A long representing the resulting hash.
   */
  public static long generateCrc32Hash(String source) {
    // Blank input such as "  " is rejected, even though it could be hashed.
    if (StringUtils.isBlank(source)) {
      throw new IllegalArgumentException("Source string is null or empty.");
    }
    // Uses the platform default charset, so the hash of non-ASCII text can differ between
    // machines.
    final byte[] sourceBytes = source.getBytes();
    final CRC32 crc32 = new CRC32();
    crc32.update(sourceBytes, 0, sourceBytes.length);
    // Returns an unsigned 32-bit value held in a long, ranging from 0 to 4294967295.
    return crc32.getValue();
  }

  /**
   * Generate a SHA1 hash from a given file.
   *
   * @param source The file to hash.
   * @return A string representing the resulting hash.
   */
  public static String generateSha1FromFile(File source) throws IOException {
    try (FileInputStream in = new FileInputStream(source)) {
      return DigestUtils.sha1Hex(in);
    }
  }

  /**
   * HashUtils class constructor.
   */
  private HashUtils() {
  }
}
