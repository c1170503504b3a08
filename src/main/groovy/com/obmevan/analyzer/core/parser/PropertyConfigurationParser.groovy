package com.obmevan.analyzer.core.parser

import com.obmevan.analyzer.core.utils.Generated
import org.apache.commons.configuration2.Configuration
import org.apache.commons.configuration2.PropertiesConfiguration
import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class PropertyConfigurationParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyConfigurationParser.class)

    File srcDirectory
    File excludeDirectory
    List extensions
    Map<String, Configuration> fileConfigurationMap = [:]
    Map<String, Map<String, Integer>> fileLineNumberMap = [:]

    PropertyConfigurationParser(File srcDirectory, File excludeDirectory, List<String> extensions) {
        this.srcDirectory = srcDirectory
        this.excludeDirectory = excludeDirectory
        this.extensions = extensions
    }

    def parse() {

        def files = FileUtils.listFiles(srcDirectory, extensions.toArray() as String[], true)
        files.each { file ->

            Map lineNumberMap = [:]
            PropertiesConfiguration propertiesConfiguration = getPropertyConfiguration(file, lineNumberMap)

            FileReader fileReader = null

            try {
                fileReader = new FileReader(file)
                propertiesConfiguration.read(fileReader)
                fileConfigurationMap.put(file.absolutePath, propertiesConfiguration)
                fileLineNumberMap.put(file.absolutePath, lineNumberMap)
            } finally {
                closeReader(fileReader)
            }

        }

    }
    def closeReader(FileReader fileReader) {
        fileReader ? fileReader.close() : null
    }

    @Generated
    def getPropertyConfiguration(File file, lineNumberMap) throws Exception {
        try {
            ConfigurationReaderIOFactory factory = new ConfigurationReaderIOFactory(lineNumberMap)
            PropertiesConfiguration propertiesConfiguration = new IZPropertiesConfiguration()
            propertiesConfiguration.setIOFactory(factory)
            return propertiesConfiguration
        } catch (Exception e) {
            LOGGER.error("Error loading property files ${file.absolutePath}", e)
        }
    }
}
