/*
 * Finds embrace-config.json for a variant and turns it into a validated VariantConfiguration.
 * build asks an ordered list of file finders in turn and hands the first file found to
 * readConfigFile. readConfigFile parses it with Gson using a custom deserializer, then passes the
 * result through VariantConfigurationValidator. JSON and field errors are rethrown as
 * IllegalArgumentException naming the file. If no finder returns a file, a SwazzlerException is
 * thrown.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfigurationDeserializer
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationValidator.VariantConfigurationSourceType.CONFIG_FILE
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import java.io.File
import java.io.FileReader
import org.gradle.api.file.Directory

/**
 * Responsible for finding embrace-config.json for a variant and building a [VariantConfiguration] from it.
 */
object VariantConfigurationFileBuildStrategy {

    /**
     * This logger is shared by this object's own messages and passed into every deserializer this
     * object creates.
     */
    private val logger = Logger.newLogger(this::class.java)

    /**
     * The file must exist and be readable; a FileReader failure is not caught here. use{} closes
     * the reader on every exit, including the thrown exceptions.
     */
    private fun readConfigFile(
        variantInfo: AndroidCompactedVariantData,
        configFile: File
    ): VariantConfiguration {
        // read json config file into VariantConfiguration POJO class
        JsonReader(FileReader(configFile)).use {
            // This value is assigned only in the successful branch. Every other path throws, so it
            // is definitely set by the return below.
            val readEmbraceConfig: VariantConfiguration
            try {
                // A new Gson is built on each call because the deserializer carries this variant's
                // name and version name.
                val gson = GsonBuilder()
                    .registerTypeAdapter(
                        VariantConfiguration::class.java,
                        VariantConfigurationDeserializer(
                            logger = logger,
                            variantName = variantInfo.name,
                            variantVersion = variantInfo.versionName
                        )
                    )
                    .create()
                // Gson returns null when the reader holds no JSON value at all, for example in a
                // zero-byte file.
                val parsedConfig: VariantConfiguration? = gson.fromJson(it, VariantConfiguration::class.java)
                if (parsedConfig == null) {
                    // IllegalArgumentException is not caught by either handler below, so this
                    // message reaches the caller unchanged.
                    throw IllegalArgumentException("Embrace config file at path=${configFile.path} exists but is empty.")
                } else {
                    // The validator's result, not parsedConfig, is what gets returned.
                    readEmbraceConfig = VariantConfigurationValidator.validate(
                        config = parsedConfig,
                        variantConfigurationSourceType = CONFIG_FILE
                    )
                }
            } catch (e: JsonParseException) {
                // The message uses the cause's message when there is one and falls back to the
                // parse exception's own message otherwise.
                throw IllegalArgumentException(
                    "Embrace config file ${configFile.absoluteFile} contains invalid JSON.\n" +
                        "Error=${e.cause?.localizedMessage ?: e.localizedMessage}"
                )
            } catch (e: SwazzlerException) {
                // A SwazzlerException raised during deserialization or validation becomes an
                // IllegalArgumentException. That keeps bad-content errors apart from the
                // SwazzlerException that build throws when no file is found.
                throw IllegalArgumentException(
                    "Problem parsing field in Embrace config file ${configFile.absoluteFile}.\n" +
                        "Error=${e.localizedMessage}"
                )
            }
            return readEmbraceConfig
        }
    }

    /**
     * Produce the variant config from file
     */
    fun build(
        variantInfo: AndroidCompactedVariantData,
        projectDirectory: Directory,
        configFileFinders: List<VariantConfigurationFileFinder> = listOf(
            VariantNameConfigurationFileFinder(variantInfo, projectDirectory),
            VariantFlavorConfigurationFileFinder(variantInfo, projectDirectory),
            VariantProductFlavorsConfigurationFileFinder(variantInfo, projectDirectory),
            VariantBuildTypeConfigurationFileFinder(variantInfo, projectDirectory),
            DefaultConfigurationFileFinder(projectDirectory),
        )
    ): VariantConfiguration? {

        logger.info("Attempting to look for configuration for variant=${variantInfo.name} from file")

        // iterate through configFileFinders until a file is found and then read the file otherwise fail with exception.
        for (configFileFinder in configFileFinders) {
            // The finders are tried in list order and the first non-null file wins. With the
            // default list, a file matched by the variant-name finder is used even if src/main
            // also has one. src/main is consulted only when all four variant-specific finders
            // return null.
            val file: File? = configFileFinder.fetchFile()
            if (file != null) {
                // A file that is found but fails to parse or validate throws here. Later finders
                // are not tried as a fallback.
                return readConfigFile(variantInfo, file)
            }
        }

        // no embrace-config.json was found by any of the finders
        throw SwazzlerException(
            "embrace-config.json file was not found for variant=${variantInfo.name}\n" +
                "Add embrace-config.json file to either to app/src/main or to the specific variant folder."
        )
    }
}
