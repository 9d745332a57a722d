/*
 * Gradle task that compresses its input file with a pluggable compressor, Zstandard by default,
 * into the folder of the declared output file. `onRun` reads the input file and delegates to
 * `compressFile`. Any failure, including a null result from the compressor, is sent to the Sentry
 * logger and rethrown as a `TaskException` that keeps the cause.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;

public class FileCompressionTask extends GradleTask {

    private static final Logger logger = Logger.newLogger(FileCompressionTask.class);

    /**
     * Built when the task is constructed, using the task's Sentry logger and build reporter.
     * `setFileCompressor` replaces it, and only a replacement made before `onRun` takes effect.
     */
    private FileCompressor fileCompressor =
        new ZstdFileCompressor(getSentryLogger(), getBuildReporter());

    private final RegularFileProperty originalFile = getObjects().fileProperty();
    private final RegularFileProperty compressedFile = getObjects().fileProperty();

    @OutputFile
    public RegularFileProperty getCompressedFile() {
        return compressedFile;
    }

    @InputFile
    public RegularFileProperty getOriginalFile() {
        return originalFile;
    }

    private void compressFile(File originalFile) {
        // Only the parent folder of the declared output reaches the compressor, and the returned
        // file is checked just for null.
        String targetFolder = compressedFile.getAsFile().get().getParent();

        File compressedFile = fileCompressor.compress(originalFile, targetFolder);

        if (compressedFile == null) {
            throw new TaskException("Error while compressing file");
        }

        logger.info("File successfully compressed.");
    }

    @Override
    public void onRun() {
        try {
            logger.info("Starting file compression task");
            compressFile(getOriginalFile().getAsFile().get());
        } catch (Exception exception) {
            getSentryLogger().get().sendException(exception);
            throw new TaskException("Failed compressing artifact.", exception);
        }
    }

    public void setFileCompressor(FileCompressor fileCompressor) {
        this.fileCompressor = fileCompressor;
    }
}
