/*
 * The two copy methods are inverses. Extraction writes class files under encoded names when asked,
 * and packing decodes names that look encoded, so a jar extracted and repacked with the same flag
 * keeps its entry names. getJarInfo names a jar input for the transform.
 */
package io.embrace.android.gradle.swazzler.util;

import com.android.build.api.transform.JarInput;
import io.embrace.android.gradle.swazzler.plugin.oldtransform.JarInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Extracts jars to folders and packs folders back into jars. With encoded file names, class files are extracted
 * under their encoded names ({@link FileUtils#encodeFileName(String)}) and packed back under their plain names.
 */
public final class JarUtils {

    private JarUtils() {
    }

    /**
     * A null flag counts as false. The directory must not already hold the entries, since
     * Files.copy without options throws FileAlreadyExistsException.
     */
    public static void extractJarFileToDirectory(File jar, File dir, Boolean encodeFileNames) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (Boolean.TRUE.equals(encodeFileNames) && FileUtils.isPlainClassFile(name)) {
                    name = FileUtils.encodeFileName(name);
                }
                File out = new File(dir, name);
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Jars may omit directory entries, so each file's parent folders are created here.
                out.getParentFile().mkdirs();
                try (InputStream in = jarFile.getInputStream(entry)) {
                    Files.copy(in, out.toPath());
                }
            }
        }
    }

    public static void createJarFileFromDirectory(File destJar, File srcDir, Boolean encodeFileNames) throws IOException {
        Path root = srcDir.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorted so that entries are written in a stable path order. Only regular files get
            // entries, so empty folders are dropped.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(destJar.toPath()); JarOutputStream jar = new JarOutputStream(out)) {
            for (Path file : files) {
                // Jar entry names use forward slashes, whatever the local separator is.
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                if (Boolean.TRUE.equals(encodeFileNames) && FileUtils.isEncodedClassFile(name)) {
                    name = FileUtils.decodeFileName(name);
                }
                jar.putNextEntry(new JarEntry(name));
                Files.copy(file, jar);
                jar.closeEntry();
            }
        }
    }

    /**
     * Before AGP 4.2 a jar input is named by its artifact coordinates (group:name:version); from 4.2 on the name is
     * an opaque id, so the jar's file name names it.
     */
    public static JarInfo getJarInfo(JarInput jarInput) {
        String name = jarInput.getName();
        // A colon marks coordinates: a name such as group:name:version is kept as PRE_4_2, and
        // anything else is named by its file, as POST_4_2.
        return name.contains(":")
                ? new JarInfo(name, JarInfo.JarType.PRE_4_2)
                : new JarInfo(jarInput.getFile().getName(), JarInfo.JarType.POST_4_2);
    }
}
