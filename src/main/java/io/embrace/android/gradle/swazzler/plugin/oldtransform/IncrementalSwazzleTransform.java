/*
 * Runs an incremental swazzle pass that reacts to each input's change status instead of rebuilding
 * all outputs. initialize runs the base setup, then handles directory inputs file by file and then
 * JAR inputs one by one. Unlike the full pass, it never clears the output provider, so unchanged
 * outputs from the previous run stay in place. Changed class files and JARs are swazzled, other
 * added or changed content is copied, and removed inputs have their outputs deleted.
 * SwazzleTransform chooses this class only when the invocation is incremental and swazzling is
 * enabled for the variant.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;

@Deprecated
class IncrementalSwazzleTransform extends AbstractSwazzleTransform {

    private static final Logger LOGGER = Logger.newLogger(IncrementalSwazzleTransform.class);

    /**
     * Deletes a path, and if it is a real directory, deletes its contents first, since
     * Files.delete fails on a non-empty directory. Symbolic links are not followed, so a link is
     * removed itself rather than its target's contents. A missing path makes Files.delete throw,
     * and the caller wraps that IOException in SwazzleTransformException.
     */
    private void deleteRecursively(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                for (Path entry : entries) {
                    deleteRecursively(entry);
                }
            }
        }

        Files.delete(path);
    }

    /**
     * Has the FilenameFilter shape so it can be passed to File.listFiles. Only the name's suffix
     * is tested, case-sensitively, so "lib.JAR" does not match.
     */
    private static boolean isJarFile(File dir, String name) {
        return name.endsWith(".jar");
    }

    /**
     * Debug-only listing of the JAR output folder, taken to be the parent of the first input's
     * output location; the other inputs are not consulted. With outputs a.jar and b.jar in that
     * folder, it logs "{2} JARs in dest directory: a.jar, b.jar", sorted by path.
     */
    private void logJarListing(List<JarInput> jarInputs,
                               TransformOutputProvider outputProvider) {
        if (jarInputs.isEmpty()) {
            LOGGER.debug("Empty JAR input list.");
        } else {
            JarInput jarInput = jarInputs.get(0);
            File destJarFile = getJarOutputLocation(outputProvider, jarInput);
            Path destJarPath = Paths.get(destJarFile.getPath());
            Path destPath = destJarPath.getParent();
            File destDir = new File(destPath.toUri());

            File[] destJars = destDir.listFiles(IncrementalSwazzleTransform::isJarFile);

            // listFiles returns null when the folder does not exist or cannot be read, so that
            // case is logged instead of dereferenced.
            if (destJars == null) {
                LOGGER.debug("Couldn't retrieve destination folder JAR list.");
            } else {
                LOGGER.debug(
                        String.format("{%d} JARs in dest directory: %s", destJars.length,
                                Arrays.stream(destJars).sorted().map(File::getName).collect(Collectors.joining(", "))));
            }
        }
    }

    private void swazzleDirectoryInputs(TransformInvocation transformInvocation) {
        LOGGER.info("Swazzling all directory inputs.");
        long start = System.currentTimeMillis();

        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();

        // Every directory input is visited, but swazzleDirectoryInput below acts only on the files
        // that the input reports as changed.
        List<DirectoryInput> directoryInputs = transformInvocation
                .getInputs()
                .stream()
                .flatMap(input -> input.getDirectoryInputs().stream())
                .collect(Collectors.toList());
        for (DirectoryInput directoryInput : directoryInputs) {
            swazzleDirectoryInput(outputProvider, directoryInput);
        }

        LOGGER.info(String.format("Completed swazzling of all directory inputs in %dms.", System.currentTimeMillis() - start));
    }

    private void swazzleJarInputs(TransformInvocation transformInvocation) {
        LOGGER.info("Swazzling JAR inputs.");
        long start = System.currentTimeMillis();

        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();
        Stream<JarInput> jarInputs = transformInvocation
                .getInputs()
                .stream()
                .flatMap(input -> input.getJarInputs().stream());

        // Unless forceIncrementalOverwrite is set, NOTCHANGED JARs are dropped here. As a result,
        // the NOTCHANGED copy branch in swazzleJarInput is reached only when that option is on.
        if (!extension.getForceIncrementalOverwrite().get()) {
            jarInputs = jarInputs.filter(IncrementalSwazzleTransform::isChangedJar);
        }

        // Deduplication runs after the status filter, on the already reduced list, and consumes
        // the stream exactly once.
        List<JarInput> deduplicatedJars = deduplicateJars(jarInputs.collect(Collectors.toList()));
        LOGGER.info(String.format("About to swazzle {%s} JARs.", deduplicatedJars.size()));
        for (JarInput jarInput : deduplicatedJars) {
            swazzleJarInput(outputProvider, jarInput);
        }

        LOGGER.info(String.format("Completed Swazzling {%s} JARs in %dms.", deduplicatedJars.size(), System.currentTimeMillis() - start));

        logJarListing(deduplicatedJars, outputProvider);
    }

    @Override
    void initialize(TransformInvocation transformInvocation) throws Exception {
        super.initialize(transformInvocation);

        LOGGER.info("Swazzling all project input sources.");
        // Directories are processed before JARs. An exception from either step propagates to
        // SwazzleTransform.transform, which reports it and rethrows it.
        swazzleDirectoryInputs(transformInvocation);
        swazzleJarInputs(transformInvocation);

        LOGGER.info("All project sources have been processed by the swazzler.");
    }

    @Override
    void swazzleDirectoryInput(TransformOutputProvider outputProvider,
                               DirectoryInput directoryInput) throws SwazzleTransformException {

        File destFolder = getDirectoryOutputLocation(outputProvider, directoryInput);
        File destPackageFolder = Paths.get(destFolder.getPath()).toFile();

        Map<File, Status> changedFiles = directoryInput.getChangedFiles();
        for (Map.Entry<File, Status> changedFileEntry : changedFiles.entrySet()) {
            File sourceFile = changedFileEntry.getKey();

            // Maps the changed file to the same relative location under the output folder. For
            // example, input dir /in and file /in/com/a/B.class give com/a/B.class, which is
            // written to <destFolder>/com/a/B.class.
            Path pathToFile = Paths.get(directoryInput.getFile().getPath()).relativize(Paths.get(sourceFile.getPath()));
            Path pathToDestFile = Paths.get(destPackageFolder.getPath(), pathToFile.toString());

            File destFile = pathToDestFile.toFile();
            Status status = changedFileEntry.getValue();

            try {
                boolean copyFile = false;

                switch (status) {
                    case ADDED:
                    case CHANGED:
                        // Directories and non-class files are copied as they are; only regular
                        // class files are offered to the swazzler.
                        if (!sourceFile.isFile() || !FileUtils.isClassFile(sourceFile.getName())) {
                            copyFile = true;
                        } else {
                            try {
                                LOGGER.debug(String.format("Swazzling file from directory input {reason=%s, src=%s, dest=%s}.",
                                        status,
                                        sourceFile,
                                        destFile));
                                // Will copy the file if the swazzler skips it.
                                copyFile = !executor.swazzleFile(sourceFile, destPackageFolder);
                            } catch (SwazzlerException e) {
                                // A swazzler failure on one file does not stop the pass; the file
                                // falls back to an unmodified copy. Only IOExceptions abort,
                                // through the outer catch.
                                LOGGER.debug(String.format("An exception was thrown while swazzling file and will be ignored {src=%s, dest=%s}", sourceFile, destFile), e);
                                copyFile = true;
                            }
                        }

                        if (copyFile) {
                            final Path sourcePath = Paths.get(sourceFile.getPath());
                            // A walk that starts at a file visits no directory, so its folder is made here.
                            destFile.getParentFile().mkdirs();

                            // Walking from the changed path copies a whole tree when the path is a
                            // directory and just the one file otherwise. Each directory is created
                            // before its files are copied, starting with the root, whose empty
                            // relative path maps to destFile itself. Existing files are
                            // overwritten.
                            Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {

                                @Override
                                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                                    Paths.get(destFile.getPath(), sourcePath.relativize(dir).toString()).toFile().mkdirs();
                                    return FileVisitResult.CONTINUE;
                                }

                                @Override
                                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                                    Path dest = Paths.get(destFile.getPath(), sourcePath.relativize(file).toString());
                                    Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        }
                        break;
                    // The output at the mirrored path is removed, along with its whole subtree
                    // when it is a directory. If nothing exists there, the resulting IOException
                    // aborts this input.
                    case REMOVED:
                        LOGGER.debug(String.format("Removing file from directory input {reason=%s, file=%s}.", status, destFile.getPath()));
                        deleteRecursively(Paths.get(destFile.getPath()));
                        break;
                    // Unchanged files need no work, because this pass never clears the output
                    // folder and the last run's output stays.
                    case NOTCHANGED:
                    default:
                        break;
                }
            } catch (IOException e) {
                // An I/O failure on one changed file stops processing of the rest of this
                // directory input and propagates as SwazzleTransformException.
                throw new SwazzleTransformException(String.format("An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.", sourceFile, destPackageFolder), e);
            }
        }
    }

    @Override
    public void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jarInput) throws SwazzleTransformException {
        File sourceFile = jarInput.getFile();
        Status status = jarInput.getStatus();

        File destFile = getJarOutputLocation(outputProvider, jarInput);
        Path destPath = Paths.get(destFile.getPath());
        try {
            switch (status) {
                case ADDED:
                case CHANGED:
                    LOGGER.debug(String.format("Swazzling JAR input {reason=%s, src=%s}.",
                            status,
                            sourceFile));
                    super.swazzleJarInput(outputProvider, jarInput);
                    break;
                case REMOVED:
                    LOGGER.debug(String.format("Removing JAR input {reason=%s, file=%s}.", status, sourceFile));
                    // Files.delete throws if the output JAR is absent, so a missing output
                    // surfaces as SwazzleTransformException.
                    Files.delete(destPath);
                    break;
                case NOTCHANGED:
                    LOGGER.debug(String.format("Copying/Replacing same JAR input {reason=%s, src=%s, dest=%s}.",
                            status,
                            sourceFile,
                            destPath));
                    // Reached only with forceIncrementalOverwrite on. The source JAR replaces the
                    // output without swazzling, so an earlier swazzled output is overwritten with
                    // the original bytes.
                    Files.copy(Paths.get(sourceFile.getPath()), destPath, StandardCopyOption.REPLACE_EXISTING);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            throw new SwazzleTransformException("An exception was thrown while swazzling the JAR dependency: " + sourceFile, e);
        }
    }

    IncrementalSwazzleTransform(SwazzleTransform swazzleTransform,
                                ClassPool classPool,
                                Swazzler swazzler,
                                SwazzlerExtension extension,
                                SmartSwazzlingManager smartSwazzlingManager,
                                Boolean encodeFileNames) {
        super(swazzleTransform, classPool, swazzler, extension, smartSwazzlingManager, encodeFileNames);
    }

    /**
     * True for ADDED, CHANGED and REMOVED, so removed JARs still reach swazzleJarInput to have
     * their outputs deleted.
     */
    private static boolean isChangedJar(JarInput jarInput) {
        return jarInput.getStatus() != Status.NOTCHANGED;
    }
}
