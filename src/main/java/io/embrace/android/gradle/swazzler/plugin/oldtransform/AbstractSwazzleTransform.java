/*
 * Rewrites the classes of an Android build transform's inputs, handling both directory inputs and
 * jar inputs. A jar that passes the skip checks is extracted to a temporary directory. The
 * extracted tree is then walked: class files go to the executor, and every other file is copied.
 * The result is repacked into the output jar, or the original jar is copied unchanged if nothing
 * was rewritten. Directory inputs are walked straight into their output location. initialize must
 * run before any swazzling call, because the skip checks and the temporary paths read the shared
 * context field it sets.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.JarUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.ClassPool;

import org.apache.commons.lang3.Validate;

/**
 * Opens packaged jars and directories and hands their classes to Swazzler.
 */
@Deprecated
abstract class AbstractSwazzleTransform {

    private static final Logger logger = Logger.newLogger(AbstractSwazzleTransform.class);

    protected final Swazzler swazzler;
    protected final ClassPool classPool;
    protected final SwazzleTransform transform;
    protected final SwazzleExecutor executor;
    protected final SwazzlerExtension extension;
    protected final Boolean encodeFileNames;
    protected final SmartSwazzlingManager smartSwazzlingManager;
    /**
     * Null until initialize assigns it from the transform invocation. isClassSwazzleSkipped,
     * isJarSwazzleSkipped and swazzleJarInput all dereference it.
     */
    protected Context context;
    private SwazzleFilter jarFilter;
    private SwazzleFilter classFilter;

    AbstractSwazzleTransform(SwazzleTransform swazzleTransform,
                             ClassPool classPool,
                             Swazzler swazzler,
                             SwazzlerExtension extension,
                             SmartSwazzlingManager smartSwazzlingManager,
                             Boolean encodeFileNames) {
        Validate.notNull(smartSwazzlingManager, "Smart swazzling manager is null.");
        Validate.notNull(swazzleTransform, "Transform instance is null.");
        Validate.notNull(classPool, "Class pool instance is null.");
        Validate.notNull(swazzler, "Swazzler instance is null.");
        Validate.notNull(extension, "Swazzler extension is null.");
        Validate.notNull(encodeFileNames, "Encode extracted file names property is null.");

        this.smartSwazzlingManager = smartSwazzlingManager;
        this.transform = swazzleTransform;
        this.classPool = classPool;
        this.swazzler = swazzler;
        this.extension = extension;
        this.encodeFileNames = encodeFileNames;
        // The skip lists are read once here through get(), so both filters stay fixed for the life
        // of this object.
        this.jarFilter = new SwazzleFilter(extension.getJarSkipList().get(), SwazzleFilter.Kind.JAR);
        this.classFilter = new SwazzleFilter(extension.getClassSkipList().get(), SwazzleFilter.Kind.CLASS);
        // The executor is built from the same class pool, swazzler, encoding flag and smart
        // swazzling manager held by this object.
        this.executor = new SwazzleExecutor(classPool, swazzler, encodeFileNames, smartSwazzlingManager);
    }

    /**
     * Removes duplicate jars from a collection. Duplicate jars are identified by path.
     *
     * @param jarInputs collection of jars to filter out duplicates from
     * @return collection of jars without any duplicates in it
     */
    static List<JarInput> deduplicateJars(List<JarInput> jarInputs) {
        // Keeps the first input seen for each absolute path and preserves input order. For
        // example, [a.jar, b.jar, a.jar] becomes [a.jar, b.jar], and an empty list yields an empty
        // list.
        Set<String> paths = new HashSet<>();
        List<JarInput> deduplicatedJarInputs = new ArrayList<>();

        for (JarInput jarInput : jarInputs) {
            String path = jarInput.getFile().getAbsolutePath();
            if (paths.contains(path)) {
                continue;
            }
            paths.add(path);
            deduplicatedJarInputs.add(jarInput);
        }
        return deduplicatedJarInputs;
    }

    /**
     * Checks run in a fixed order: swazzling disabled for the variant, then the smart swazzling
     * rules, then the manual class skip list. The first match wins, and only its reason is logged.
     * The visitor passes just the file name, such as "Foo.class", not its path in the tree.
     */
    private boolean isClassSwazzleSkipped(String jarName, String name) {
        if (extension.isSwazzlingDisabled(context.getVariantName())) {
            logger.debug(String.format("Skipping class {%s} Swazzle: %s", name, "Swazzling disabled."));
            return true;
        }
        if (smartSwazzlingManager.shouldSkipClass(jarName, name)) {
            logger.debug(String.format("Skipping class {%s} Swazzle: %s", name, "SmartSwazzling defines jar as unnecessary to swazzle."));
            return true;
        }
        if (classFilter.shouldSkip(name)) {
            logger.info(String.format("Skipping class {%s} Swazzle: %s", name, "Manually specified class to be skipped during swazzling."));
            return true;
        }
        return false;
    }

    /**
     * Uses the same three-step order as the class check, but tests the jar name against the jar
     * skip list.
     */
    private boolean isJarSwazzleSkipped(JarInfo jarInfo) {
        String jarName = jarInfo.getJarName();

        if (extension.isSwazzlingDisabled(context.getVariantName())) {
            logger.debug(String.format("Skipping jar {name:%s} Swazzle: %s", jarName, "Swazzling disabled."));
            return true;
        }
        if (smartSwazzlingManager.shouldSkipJar(jarName)) {
            logger.debug(String.format("Skipping jar {name:%s} Swazzle: %s", jarName, "SmartSwazzling defines jar as unnecessary to swazzle."));
            return true;
        }
        if (jarFilter.shouldSkip(jarName)) {
            logger.info(String.format("Skipping jar {name:%s} Swazzle: %s",
                    jarName, "Manually specified jar " + jarName + " to be skipped during swazzling."));
            return true;
        }
        return false;
    }

    /**
     * Fast copies the Jar without extracting and reconstructing all the components.
     *
     * @param jarInput the jar
     */
    void copyJarUnmodified(JarInput jarInput, File outputLocation) throws IOException {
        // REPLACE_EXISTING lets this overwrite an output file left by an earlier run.
        Files.copy(Paths.get(jarInput.getFile().getPath()), Paths.get(outputLocation.getPath()), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Extracts a target JAR to a specified directory.
     *
     * @param targetDir the directory to extract JAR contents to
     * @param jarInput  the target jar input
     */
    boolean extractJar(File targetDir, JarInput jarInput) throws SwazzleTransformException {
        File file = jarInput.getFile();
        try {
            logger.debug(String.format("Extracting JAR file {src=%s, dest=%s}.", file, targetDir));
            // The return value of mkdirs is ignored. Any real failure to write surfaces as an
            // IOException from the extraction.
            targetDir.mkdirs();
            JarUtils.extractJarFileToDirectory(file, targetDir, encodeFileNames);
            return true;
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format("An exception was thrown while extracting the JAR file {file=%s, dest=%s}.", file, targetDir), e);
        } catch (SecurityException e){
            logger.warn(String.format("Could not extract Jar file to directory due to a Security exception {file=%s, dest=%s}.", file, targetDir), e);
            return false;
        }
    }

    /**
     * Must be called before any other swazzling method, since it stores the context they depend
     * on.
     */
    void initialize(TransformInvocation transformInvocation) throws Exception {
        context = transformInvocation.getContext();
        logger.info(String.format("Running Swazzle transformation for variant {%s}", context.getVariantName()));
    }

    /**
     * Returns true only if the walk passed at least one class to the executor and the executor
     * reported a change. Skipped, copied and failed classes leave the result false.
     */
    boolean walkAndSwazzle(String packageName, Path root, Path destination) throws IOException {
        logger.debug(String.format("About to swazzle directory {src=%s, dest=%s}.", root, destination));
        SwazzleFileVisitor visitor = new SwazzleFileVisitor(packageName, root, destination);
        Files.walkFileTree(root, visitor);
        return visitor.swazzled;
    }

    /**
     * Performs the main bulk of the transformation work against the target directory input.
     *
     * @param outputProvider the output provider for the transform, based on inputs we'll find what is the expected output
     * @param directoryInput the target directory input
     */
    void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput directoryInput) throws SwazzleTransformException {
        File src = directoryInput.getFile();
        File dest = getDirectoryOutputLocation(outputProvider, directoryInput);

        logger.debug(String.format("Swazzling directory input {src=%s, dest=%s}.", src, dest));
        // The output root is created before the walk so files can be written into it. The boolean
        // from swazzleDirectory is ignored here: a directory's output is always the walked tree,
        // whether anything was rewritten or not.
        dest.mkdirs();

        try {
            swazzleDirectory(src.getName(), src, dest);
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format("An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.", src, dest), e);
        }
    }

    /**
     * Performs the main bulk of the transformation work over the targeted jar file.
     * <p>
     * It will read files of the jar file and will apply Instruction for each class file found inside it when possible.
     */
    void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jarInput) throws SwazzleTransformException {
        // Computed outside the try block, so the jar name is available to every later step.
        JarInfo jarInfo = JarUtils.getJarInfo(jarInput);
        try {
            File dest = getJarOutputLocation(outputProvider, jarInput);
            if (isJarSwazzleSkipped(jarInfo)) {
                logger.debug(String.format("Clean copying JAR {dest=%s}.", dest));
                copyJarUnmodified(jarInput, dest);
                return;
            }
            logger.debug(String.format("About to Swazzle JAR input {src=%s, dest=%s}.", jarInput.getFile(), dest));

            // Both temporary directories are named after the normalized jar input name. The
            // "swazzled-" prefix keeps them apart: an input named foo extracts to <tmp>/foo and is
            // rewritten into <tmp>/swazzled-foo.
            Path extractionDir = Paths.get(context.getTemporaryDir().getPath(), FileUtils.normalizeFileName(jarInput.getName()));
            Path swazzleDir = Paths.get(context.getTemporaryDir().getPath(), "swazzled-" + FileUtils.normalizeFileName(jarInput.getName()));

            File extractionDirFile = extractionDir.toFile();
            File swazzleDirFile = swazzleDir.toFile();

            // Leftovers from a previous run are removed first, so stale files cannot end up in the
            // repacked jar.
            if (extractionDirFile.exists()) {
                logger.debug("Deleted extraction directory that already existed: " + extractionDirFile.getPath());
                FileUtils.removeDirectory(extractionDirFile);
            }
            if (swazzleDirFile.exists()) {
                logger.debug("Deleted swazzled directory that already existed: " + swazzleDirFile.getPath());
                FileUtils.removeDirectory(swazzleDirFile);
            }
            if (dest.exists()) {
                logger.debug("Deleted output JAR file that already existed: " + dest);
                Files.delete(Paths.get(dest.getPath()));
            }

            // Only the parent directory is created, because the jar file itself is written by one
            // of the two branches below.
            dest.getParentFile().mkdirs();

            logger.debug(String.format("Swazzling directory {src=%s}.", swazzleDirFile));
            // The check short-circuits: if extraction returns false, the walk never runs. If the
            // walk rewrote no class, the fully copied tree in swazzleDirFile is not used, and the
            // original jar is copied byte for byte instead.
            if (extractJar(extractionDirFile, jarInput) && swazzleDirectory(jarInfo.getJarName(), extractionDirFile, swazzleDirFile)) {
                logger.debug(String.format("Creating JAR file {src=%s, dest=%s}.", swazzleDirFile, dest));
                JarUtils.createJarFileFromDirectory(dest, swazzleDirFile, encodeFileNames);
            } else {
                logger.debug(String.format("Clean copying JAR since it did not require modification {src=%s, dest=%s}.", extractionDirFile, dest));
                copyJarUnmodified(jarInput, dest);
            }
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format("An error occurred swazzling the JAR dependency {name:%s , file:%s}", jarInput.getName(), jarInput.getFile()), e);
        }
    }

    /**
     * Determines the output location of the specified DirectoryInput instance.
     *
     * @param outputProvider the output provider
     * @param directoryInput the DirectoryInput instance to find the output location for
     * @return the output location
     */
    File getDirectoryOutputLocation(TransformOutputProvider outputProvider, DirectoryInput directoryInput) {
        // The output provider is asked for a DIRECTORY-format location keyed on the input name,
        // the transform's output types and the input's scopes.
        return outputProvider.getContentLocation(directoryInput.getName(), transform.getOutputTypes(), directoryInput.getScopes(), Format.DIRECTORY);
    }

    /**
     * Determines the output location of the specified JarInput instance.
     *
     * @param outputProvider the output provider
     * @param jarInput       the JarInput instance to find the output location for
     * @return the output location
     */
    File getJarOutputLocation(TransformOutputProvider outputProvider, JarInput jarInput) {
        // Same lookup as for directories, but in JAR format, so the result is the path of the jar
        // file to write.
        return outputProvider.getContentLocation(jarInput.getName(), transform.getOutputTypes(), jarInput.getScopes(), Format.JAR);
    }

    /**
     * Copies the contents of the source directory to the output, while swazzling all appropriate class files.
     *
     * @param packageName name of the jar or directory being swazzled, used to decide which classes to skip
     * @param root        The source directory.
     * @param destination The output directory.
     */
    boolean swazzleDirectory(String packageName, File root, File destination) throws IOException {
        return walkAndSwazzle(packageName, Paths.get(root.getPath()), Paths.get(destination.getPath()));
    }

    /**
     * Mirrors the tree under sourceRoot into destRoot. Each class is either handed to the executor
     * or copied, and every other file is copied.
     */
    private class SwazzleFileVisitor extends SimpleFileVisitor<Path> {

        private final String name;
        private final Path sourceRoot, destRoot;
        /**
         * Set only by visitFile after a successful rewrite, and read by walkAndSwazzle once the
         * walk ends.
         */
        public boolean swazzled = false;

        SwazzleFileVisitor(String name, Path sourceRoot, Path destRoot) {
            this.name = name;
            this.sourceRoot = sourceRoot;
            this.destRoot = destRoot;
        }

        @Override
        public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
            // Each output directory is created before its files are visited, so the copies below
            // have a parent to write into. For the root itself, relativize yields an empty path,
            // which maps to destRoot.
            Path outputDir = resolveOutputPath(dir);
            outputDir.toFile().mkdirs();
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            String fileName = file.toFile().getName();

            // Non-class files, and classes rejected by isClassSwazzleSkipped, fall through to the
            // plain copy at the end.
            if (FileUtils.isClassFile(fileName)) {
                if (!AbstractSwazzleTransform.this.isClassSwazzleSkipped(name, fileName)) {
                    Path outputFile = resolveOutputPath(file);
                    try {
                        logger.debug(String.format("About to swazzle class {src=%s, dest=%s}.", file, outputFile));
                        // The executor receives the destination root rather than outputFile. Here
                        // outputFile is used only for the log messages and the copy fallbacks.
                        if (executor.swazzleFile(file.toFile(), destRoot.toFile(), name)) {
                            swazzled = true;
                            logger.debug(String.format("Swazzled class {src=%s, dest=%s}.", file, outputFile));
                        } else {
                            logger.debug(String.format("Nothing to swazzle in the class. Copying original. {src=%s, dest=%s}.", file, outputFile));
                            copyFile(file);
                        }
                    } catch (SwazzlerException e) {
                        logger.info(String.format("An error occurred while swazzling file and will be ignored {src=%s, dest=%s}.", file, outputFile), e);
                        copyFile(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            }
            logger.debug(String.format("Clean copying file {src=%s}.", file));
            copyFile(file);
            return FileVisitResult.CONTINUE;
        }

        void copyFile(Path file) throws IOException {
            // REPLACE_EXISTING matters when destRoot already holds files, as a directory input's
            // output location may.
            Files.copy(file, resolveOutputPath(file), StandardCopyOption.REPLACE_EXISTING);
        }

        Path resolveOutputPath(Path file) {
            // Rebases the file from the source tree onto the destination tree. For example, with
            // sourceRoot /tmp/foo, the file /tmp/foo/com/a/B.class maps to destRoot/com/a/B.class.
            return Paths.get(destRoot.toString(), sourceRoot.relativize(file).toString());
        }
    }
}
