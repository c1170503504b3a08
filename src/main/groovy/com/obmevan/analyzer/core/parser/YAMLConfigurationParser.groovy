/*
 * Reads each file under the source directory whose extension is listed, searching subdirectories,
 * as YAML and stores the parsed configuration in fileConfigurationMap under its absolute path.
 * Call parse() before reading the map. A file that fails to parse is logged and skipped, and its
 * reader is closed either way.
 */
package com.obmevan.analyzer.core.parser

import org.apache.commons.configuration2.Configuration
import org.apache.commons.configuration2.YAMLConfiguration
import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Parser that loads the YAML files found in the source directory.
 */
class YAMLConfigurationParser {
    File srcDirectory
    File excludeDirectory
    List extensions
    /**
     * Filled by parse(), and a repeated call replaces entries for the same paths.
     */
    Map<String, Configuration> fileConfigurationMap = [:]

    YAMLConfigurationParser(File srcDirectory, File excludeDirectory, List<String> extensions) {
        this.srcDirectory = srcDirectory
        this.excludeDirectory = excludeDirectory
        this.extensions = extensions
    }

    def parse() {
        // Extensions are given without the leading dot, so "yaml" matches config.yaml.
        FileUtils.listFiles(srcDirectory, (String[]) extensions.toArray(), true).each{file ->
            YAMLConfiguration configuration = new YAMLConfiguration()
            // Declared outside the try block so that the finally block can close it.
            FileReader fileReader
            try {
                fileReader = new FileReader(file)
                configuration.read(fileReader)
                configuration.setDetailEvents(true)
                fileConfigurationMap.put(file.getAbsolutePath(), configuration)
            } catch (Exception e) {
                if(log.isErrorEnabled()){
                    log.error("Error parsing property file:: ${file.getAbsolutePath()}. Error: ${e.getMessage()}", e)
                }
            } finally {
                closeReader(fileReader)
            }
        }
    }

    def closeReader(FileReader fileReader) {
        // The reader is null when the FileReader constructor threw, so there is nothing to close.
        if (fileReader) {
            fileReader.close()
        }
    }

    private static final transient Logger log = LoggerFactory.getLogger(YAMLConfigurationParser.class)
}
