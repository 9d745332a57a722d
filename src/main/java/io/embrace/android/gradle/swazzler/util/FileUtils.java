package io.embrace.android.gradle.swazzler.util;

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for file and file path related operations.
 */
public final class FileUtils {

  /**
   * Keeps every directory up to the last '/', swaps the extension and transforms only the bare
   * name. E.g. "a/b/test.class" with ".class" gives "a/b/" + transform("test") + ".swzenc". A name
   * without the suffix is transformed whole.
   */
  private static String transformFileName(
      String fileName,
      Function<String, String> nameTransformer,
      String suffixToRemove,
      String suffixToAdd
  ) {
    final StringBuilder newNameBuilder = new StringBuilder();
    // save the subdirectories
    int classNameIndex = 0;
    if (fileName.contains("/")) {
      classNameIndex = fileName.lastIndexOf('/') + 1;
      newNameBuilder.append(fileName, 0, classNameIndex);
    }
    // strip suffix, encode the class name and append the new suffix
    final int suffixIndex = fileName.lastIndexOf(suffixToRemove);
    String actualClassName = fileName.substring(
        classNameIndex,
        suffixIndex == -1 ? fileName.length() : suffixIndex
    );
    newNameBuilder.append(nameTransformer.apply(actualClassName));
    newNameBuilder.append(suffixToAdd);
    return newNameBuilder.toString();
  }

  /**
   * Checks if a given file path is pointing to an existing file.
   *
   * @param filePath The file path to check.
   * @return Returns true if the file path exists and points to a file, otherwise returns false.
   */
  public static boolean fileExistsAtPath(String filePath) {
    if (StringUtils.isBlank(filePath)) {
      throw new IllegalArgumentException("Filepath is null or blank.");
    }
    File file = new File(filePath);
    return file.exists() && file.isFile();
  }

  /**
   * Returns null, rather than throwing, when the path does not name an existing regular file.
   */
  public static File getFileAtPath(String filePath) {
    if (StringUtils.isBlank(filePath)) {
      throw new IllegalArgumentException("Filepath is null or blank.");
    }

    File file = null;
    if (fileExistsAtPath(filePath)) {
      file = new File(filePath);
    }
    return file;
  }

  /**
   * Return list of all the resource files inside the JAR this class is loaded from whose paths
   * begin with the provided prefix. Directories are not included.
   *
   * @param prefix The prefix at which to filter the resource file paths with.
   * @return List of resources file paths that match the given prefix.
   */
  public static List<String> getResourceFiles(String prefix) throws SwazzlerException {
    if (prefix == null) {
      throw new IllegalArgumentException("Prefix filepath cannot be null.");
    }
    final List<String> foundFiles = new ArrayList<>();
    // Opens the jar or zip that this class was loaded from. Running from a directory of classes
    // fails here and is wrapped as SwazzlerException.
    try (ZipFile zipFile = new ZipFile(
        new File(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .getAbsoluteFile()
    )) {
      final Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        ZipEntry e = entries.nextElement();
        String entryName = e.getName();
        // A prefix of "" matches every file entry.
        if (!e.isDirectory() && entryName.startsWith(prefix)) {
          foundFiles.add(entryName);
        }
      }
    } catch (IOException | URISyntaxException ex) {
      throw new SwazzlerException(
          "Failed to obtain resources file list registered with the JAR file.",
          ex
      );
    }
    return foundFiles;
  }

  /**
   * Is a given file path points to an encoded application class. Assuming an encoded class has
   * extension *.swzenc.
   *
   * @param filePath Given file path to check.
   * @return True if the file path points to an encoded application class, false otherwise.
   * @see #isPlainClassFile(String) Use when checking for a non-encoded application class.
   * @see #isClassFile(String) Use when checking for either encoded or non-encoded application
   * classes.
   */
  public static boolean isEncodedClassFile(String filePath) {
    // A null path throws NullPointerException here, and likewise in the other suffix checks.
    return filePath.endsWith(".swzenc");
  }

  /**
   * Is a given file path points to a plain Java application class. Assuming the class has extension
   * *.class.
   *
   * @param filePath Given file path to check.
   * @return True if the file path points to a plain application class, otherwise false. Note: This
   * will return false for encoded application class.
   * @see #isEncodedClassFile(String) Use when checking for an encoded application class.
   * @see #isClassFile(String) Use when checking for either encoded or non-encoded application
   * classes.
   */
  public static boolean isPlainClassFile(String filePath) {
    return filePath.endsWith(".class");
  }

  /**
   * Normalize a file name by replacing all the invalid windows characters with _.
   *
   * @param fileName The filename to use.
   * @return The normalized filename.
   */
  public static String normalizeFileName(String fileName) {
    if (fileName == null) {
      return null;
    }
    // Replaces each of < > : " / \ | ? * with an underscore. E.g. "a:b/c" gives "a_b_c".
    return fileName.replaceAll("[<>:\"/\\\\\\|\\?\\*]", "_");
  }

  /**
   * Return the file content of a text file. This requires that the file is located inside the .jar
   * containing the swazzler plugin.
   *
   * @param filepath The path at which the file appears inside the .jar (i.e: /file.txt)
   * @return The string content of the file.
   * @throws IOException if something goes wrong.
   */
  public static String readFileFromResources(String filepath) throws IOException {
    if (StringUtils.isBlank(filepath)) {
      throw new IllegalArgumentException("Path is null or blank.");
    }
    // The path is resolved against this class, so a path without a leading '/' is taken relative
    // to this package. Reading uses the platform default charset, and lines are joined with "\n"
    // with no newline at the end.
    try (InputStream is = FileUtils.class.getResourceAsStream(filepath);
        InputStreamReader inputStreamReader = new InputStreamReader(is);
        BufferedReader bis = new BufferedReader(inputStreamReader)) {
      return bis.lines().collect(Collectors.joining("\n"));
    }
  }

  /**
   * File utility helper class constructor.
   */
  private FileUtils() {
  }

  private static String base64Decode(String name) {
    // Decoded bytes are turned into a String with the platform default charset, while encoding
    // uses UTF-8, so non-ASCII names round-trip only on UTF-8 platforms.
    return new String(Base64.getDecoder().decode(name.getBytes(StandardCharsets.UTF_8)));
  }

  private static String base64Encode(String name) {
    // The standard Base64 alphabet can produce '/', which would add a path level to the encoded
    // name.
    return Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decodes an encoded application java class name into the original name.
   *
   * @param name String representing the full encoded class name with extension. (i.e
   *             ".../dGVzdA==.swzenc")
   * @return String representing the decoded class name. (i.e ".../test.class")
   */
  public static String decodeFileName(String name) {
    return transformFileName(
        name,
        FileUtils::base64Decode,
        ".swzenc",
        ".class"
    );
  }

  /**
   * Encodes a java application class file name by Base64-encoding the class name and replacing
   * the extension. Use {@link #decodeFileName(String)} to get the original file name back.
   *
   * @param name String representing the full file name with extension. (i.e .../test.class)
   * @return String representing the encoded file name. (i.e .../dGVzdA==.swzenc)
   * @see #decodeFileName(String)
   */
  public static String encodeFileName(String name) {
    return transformFileName(
        name,
        FileUtils::base64Encode,
        ".class",
        ".swzenc"
    );
  }

  /**
   * Is a given file path points to a java application class. Assuming the class correspond to
   * either an encoded swazzled class and a plain java class.
   *
   * @param filePath Given file path to check.
   * @return True if the file path points to a plain or encoded application class, otherwise false.
   * @see #isPlainClassFile(String) Use when checking for a non-encoded application class.
   * @see #isEncodedClassFile(String) Use when checking for an encoded application class.
   */
  public static boolean isClassFile(String filePath) {
    return isPlainClassFile(filePath) || isEncodedClassFile(filePath);
  }

  /**
   * Helper method used to recursively remove a directory. Folders put in non-empty state can throw
   * java.nio.file.DirectoryNotEmptyException when using normal delete methods.
   * @param rootFile Root folder to remove.
   * @throws IOException Uncaught exceptions.
   */
  public static void removeDirectory( final File rootFile) throws IOException {

    Files.walkFileTree(Paths.get(rootFile.getPath()), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
          throws IOException
      {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
