/*
 * Runs a non-incremental swazzle pass over every input of a transform invocation. initialize runs
 * the base-class setup first, then deletes everything the output provider holds, and only then
 * processes all directory inputs followed by all JAR inputs. Each batch is timed and handed item
 * by item to the base class's swazzleDirectoryInput and swazzleJarInput, with no regard to change
 * status. SwazzleTransform picks this class when the invocation is not incremental or when
 * swazzling is disabled for the variant.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import java.util.List;
import java.util.stream.Collectors;

import javassist.ClassPool;

@Deprecated
class FullSwazzleTransform extends AbstractSwazzleTransform {

    private static final Logger LOGGER = Logger.newLogger(FullSwazzleTransform.class);

    void swazzleDirectoryInputs(TransformInvocation transformInvocation) {
        LOGGER.info("Swazzling all directory inputs.");

        long start = System.currentTimeMillis();

        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();

        // Flattens the directory inputs of every TransformInput into one list. Input status is
        // ignored, so unchanged directories are processed as well.
        final List<DirectoryInput> directoryInputs = transformInvocation
                .getInputs()
                .stream()
                .flatMap(input -> input.getDirectoryInputs().stream())
                .collect(Collectors.toList());

        for (DirectoryInput directoryInput : directoryInputs) {
            swazzleDirectoryInput(outputProvider, directoryInput);
        }

        long stop = System.currentTimeMillis();
        LOGGER.info(String.format("Completed swazzling of all directory inputs in %dms.", stop - start));
    }

    void swazzleJarInputs(TransformInvocation transformInvocation) {
        LOGGER.info("Swazzling all JAR inputs.");
        long start = System.currentTimeMillis();

        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();
        // JAR inputs from all TransformInputs are gathered and passed through the base class's
        // deduplicateJars before any is swazzled, whatever their change status.
        List<JarInput> inputs = deduplicateJars(transformInvocation
                .getInputs()
                .stream()
                .flatMap(input -> input.getJarInputs().stream())
                .collect(Collectors.toList()));

        for (JarInput jarInput : inputs) {
            swazzleJarInput(outputProvider, jarInput);
        }

        long stop = System.currentTimeMillis();
        LOGGER.info(String.format("Completed swazzling of all JAR inputs in %dms.", stop - start));
    }

    @Override
    void initialize(TransformInvocation transformInvocation) throws Exception {
        super.initialize(transformInvocation);

        // Clear the output directory. Everything will get re-swazzled, so leaving the outputs
        // around is unnecessary.
        transformInvocation.getOutputProvider().deleteAll();
        LOGGER.info("Cleared transform output files.");

        LOGGER.info("Swazzling all project input sources.");

        // Swazzle directories and JAR files.
        swazzleDirectoryInputs(transformInvocation);
        // Runs only after the directory pass finishes. An exception from either pass propagates to
        // SwazzleTransform.transform, which reports it and rethrows it.
        swazzleJarInputs(transformInvocation);

        LOGGER.info("All project sources have been processed by the swazzler.");
    }

    FullSwazzleTransform(SwazzleTransform swazzleTransform,
                         ClassPool classPool,
                         Swazzler swazzler,
                         SwazzlerExtension extension,
                         SmartSwazzlingManager smartSwazzlingManager,
                         Boolean encodeFileNames) {
        super(swazzleTransform, classPool, swazzler, extension, smartSwazzlingManager, encodeFileNames);
    }
}
