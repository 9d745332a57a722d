package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.apache.commons.lang3.Validate;

/**
 * The transform for the swazzler plugin.
 */
@Deprecated
public class SwazzleTransform extends Transform {

    /**
     * Only compiled classes are read, so resources in the inputs are never handed to this
     * transform.
     */
    static final Set<QualifiedContent.ContentType> INPUT_CONTENT_TYPES =
            Collections.unmodifiableSet(new HashSet<>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)));

    static final Set<QualifiedContent.ContentType> OUTPUT_CONTENT_TYPES =
            Collections.unmodifiableSet(new HashSet<>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)));

    /**
     * Covers the app module, its subprojects and external libraries, so every dependency's classes
     * pass through the swazzler.
     */
    static final Set<QualifiedContent.Scope> SCOPES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS, QualifiedContent.Scope.EXTERNAL_LIBRARIES)));
    private static final Logger LOGGER = Logger.newLogger(SwazzleTransform.class);

    /**
     * The transform's unique, singular name.
     */
    public static final String NAME = "swazzle";

    /**
     * Instance of the Android extension
     */

    final BaseExtension androidExtension;

    /**
     * Instance of the ClassPool that is used to dynamically modify bytecode.
     */
    final ClassPool classPool;

    /**
     * Instance of the primary component of the Swazzler utility.
     */
    final Swazzler swazzler;

    /**
     * Configurations for the swazzler plugin.
     */
    final SwazzlerExtension swazzlerExtension;

    /**
     * Instance of the smart swazzling manager.
     */
    final SmartSwazzlingManager smartSwazzlingManager;

    /**
     * Instance of the SentryLogger.
     */
    final SentryLogger sentryLogger;

    /**
     * Instance of the BuildReporter.
     */
    final BuildReporter buildReporter;

    /**
     * Whether or not the swazzler should encode extracted file names.
     */
    final Boolean encodeFileNames;

    /**
     * Constructor.
     *
     * @param androidExtension the android extension.
     * @param swazzlerExtension the configuration object for the swazzler plugin.
     * @param manifest the swazzle manifest passed to the swazzler
     * @param smartSwazzlingManager the instance of the smart swazzling manager
     * @param sentryLogger the instance of the SentryLogger
     * @param buildReporter the instance of the BuildReporter
     * @param encodeFileNames whether or not to encode extracted file names
     */
    public SwazzleTransform(BaseExtension androidExtension,
                            SwazzlerExtension swazzlerExtension,
                            SwazzleManifest manifest,
                            SmartSwazzlingManager smartSwazzlingManager,
                            SentryLogger sentryLogger,
                            BuildReporter buildReporter,
                            Boolean encodeFileNames) throws SwazzleTransformException {
        // The manifest is the only argument allowed to be null, and sentryLogger and buildReporter
        // are not checked here even though transform() calls both on failure.
        Validate.notNull(androidExtension, "Android Extension instance is null.");
        Validate.notNull(swazzlerExtension, "SwazzlerExtension instance is null.");
        // manifest may be null.
        Validate.notNull(smartSwazzlingManager, "Smart swazzling manager instance is null.");
        Validate.notNull(encodeFileNames, "Encode extracted file names setting is null.");

        try {
            this.androidExtension = androidExtension;
            // A ClassPool built with true starts with the system class path; the boot classpath
            // and the inputs are appended to it later, in transform().
            classPool = new ClassPool(true);
            swazzler = new Swazzler(classPool, manifest);
            this.swazzlerExtension = swazzlerExtension;
            this.smartSwazzlingManager = smartSwazzlingManager;
            this.sentryLogger = sentryLogger;
            this.buildReporter = buildReporter;
            this.encodeFileNames = encodeFileNames;
        } catch (Exception e) {
            throw new SwazzleTransformException("An exception was thrown while initializing the SwazzleTransform instance.", e);
        }
    }

    /**
     * Jar inputs come first, then directory inputs, so the class path keeps that order within each
     * TransformInput.
     */
    private static List<Collection<? extends QualifiedContent>> collectInputContents(TransformInput input) {
        return Arrays.asList(input.getJarInputs(), input.getDirectoryInputs());
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return INPUT_CONTENT_TYPES;
    }

    @Override
    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return OUTPUT_CONTENT_TYPES;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return SCOPES;
    }

    /**
     * Returning true lets the build pass only changed inputs; transform() checks isIncremental()
     * on each invocation, since the build can still ask for a full run.
     */
    @Override
    public boolean isIncremental() {
        return true;
    }

    /**
     * Lists are flattened twice: each input gives a list of two collections (jars, directories),
     * and each collection gives its content files.
     */
    void addInputsToClassPool(Collection<TransformInput> inputs) throws NotFoundException {
        List<String> classPaths = inputs
                .stream()
                .map(SwazzleTransform::collectInputContents)
                .flatMap(Collection::stream)
                .flatMap(Collection::stream)
                .map(SwazzleTransform::getContentPath)
                .collect(Collectors.toList());

        appendClassPaths(classPaths);
    }

    void appendClassPaths(Collection<String> classPaths) throws NotFoundException {
        for (String path : classPaths) {
            classPool.appendClassPath(path);
        }
    }

    @Override
    public final void transform(TransformInvocation transformInvocation) {
        // A disabled variant runs in full mode, whose skip checks copy every input unmodified.
        String variantName = transformInvocation.getContext().getVariantName();
        boolean disabled = swazzlerExtension.isSwazzlingDisabled(variantName);
        if (disabled) {
            LOGGER.info(String.format("Will skip swazzling. Swazzling is disabled for variant %s.", variantName));
        }
        try {
            // Only NotFoundException from building the class pool is wrapped here; every other
            // failure, including this wrapped one, reaches the outer catch.
            try {
                long start = System.currentTimeMillis();
                LOGGER.info("Populating class pool from input dependencies.");

                List<String> androidBootClasspath = androidExtension.getBootClasspath()
                        .stream()
                        .map(File::toString)
                        .collect(Collectors.toList());

                // Need to first add the Android classpath.
                appendClassPaths(androidBootClasspath);

                // Add class path entries for every input.
                addInputsToClassPool(transformInvocation.getInputs());
                // Referenced inputs are only read for class resolution; they are not transformed,
                // but swazzled classes may refer to them.
                addInputsToClassPool(transformInvocation.getReferencedInputs());

                LOGGER.info(String.format("All input dependencies successfully added to the class pool in %dms.", System.currentTimeMillis() - start));
            } catch (NotFoundException e) {
                throw new SwazzleTransformException("An exception was thrown while attempting to register dependencies with the class pool.", e);
            }

            // The build script sets encodeExtractedFileNames after the transform is registered, so it is read here;
            // unset, the value given at registration holds.
            Boolean encode = swazzlerExtension.getEncodeExtractedFileNames().getOrElse(encodeFileNames);
            AbstractSwazzleTransform swTranform;
            // Incremental mode relies on the previous outputs still being present; the full mode
            // deletes them first.
            if (transformInvocation.isIncremental() && !disabled) {
                LOGGER.info("Executing swazzle transformer: INCREMENTAL");
                swTranform = new IncrementalSwazzleTransform(this,
                        classPool,
                        swazzler,
                        swazzlerExtension,
                        smartSwazzlingManager,
                        encode);
            } else {
                LOGGER.info("Executing swazzle transformer: NON-INCREMENTAL");
                swTranform = new FullSwazzleTransform(this,
                        classPool,
                        swazzler,
                        swazzlerExtension,
                        smartSwazzlingManager,
                        encode);
            }

            swTranform.initialize(transformInvocation);
        } catch (Exception e) {
            // The project-clean hint is added because a half-written incremental output can break
            // later builds.
            SwazzleTransformException swallowedException = new SwazzleTransformException("An exception was thrown while attempting a swazzle transformation. " + PluginErrorMessages.getProjectCleanNeeded(), e);
            sentryLogger.sendException(swallowedException);
            buildReporter.onException(swallowedException);

            // re-throw exception for users
            throw swallowedException;
        }

    }

    private static String getContentPath(QualifiedContent content) {
        return content.getFile().toString();
    }
}
