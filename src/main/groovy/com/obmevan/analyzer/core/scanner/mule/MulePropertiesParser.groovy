package com.obmevan.analyzer.core.scanner.mule

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.parser.PropertyConfigurationParser
import com.obmevan.analyzer.core.parser.YAMLConfigurationParser
import com.obmevan.analyzer.core.utils.Generated
import org.apache.commons.configuration2.Configuration

class MulePropertiesParser implements IZParser {
    File projectRoot
    Analysis analysis

    Map<String, Configuration> FILE_CONFIGURATION = [:]
    Map<String, Map<String, Integer>> lineNumberMapper = [:]

    MulePropertiesParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        this.analysis.parsedConfiguration.put('CONFIGURATIONS', this)
    }

    @Override
    Object parse() {
        // Nothing to parse without a resources directory
        if (!analysis.srcResourcesDirectory.exists()) {
            return null
        }

        // parse config files (properties, YAML, etc.) and store the configuration in a map against the file path
        return MuleConstants.MULE_PROPERTY_TYPES.each { propertyType ->
            switch (propertyType) {
                case 'properties':
                    PropertyConfigurationParser propertyConfigurationParser = new PropertyConfigurationParser(analysis.srcResourcesDirectory, null, MuleConstants.MULE_PROPERTY_EXTENSIONS)
                    propertyConfigurationParser.parse()
                    FILE_CONFIGURATION.putAll(propertyConfigurationParser.fileConfigurationMap)
                    return lineNumberMapper.putAll(propertyConfigurationParser.fileLineNumberMap)
                case 'yaml':
                    YAMLConfigurationParser yamlConfigurationParser = new YAMLConfigurationParser(analysis.srcResourcesDirectory, null, MuleConstants.MULE_YAML_EXTENSIONS)
                    yamlConfigurationParser.parse()
                    return FILE_CONFIGURATION.putAll(yamlConfigurationParser.fileConfigurationMap)
                default:
                    return null
            }
        }
    }

    /**
     * @return Returns a list of property values. If the key is not found, returns a list containing the key itself
     */
    @Generated
    Object getOrDefaultKey(String key) {
        def values = get(key)
        if (values.isEmpty()) {
            return [key]
        }

        return values
    }

    /**
     *
     * @param key - If the value does not start with ${ and end with }, we use the value as is. Otherwise, we strip the ${ and } and consider the value inside as the key.
     * @return Returns a list of property values. If the value is not found, returns an empty list.
     */
    Object get(String key) {
        if (key.startsWith('${') && key.endsWith('}')) {
            key = key.substring(2, key.length() - 1)
        }

        List values = []
        for (Configuration configuration in FILE_CONFIGURATION.values()) {
            def value = configuration.getProperty(key)
            if (value != null) {
                values.add(value)
            }
        }

        return values
    }

    Map<String, Configuration> getAll() {
        return FILE_CONFIGURATION
    }

    Integer getLineNumberForKey(String filePath, String key) {
        if (lineNumberMapper.containsKey(filePath) && lineNumberMapper.get(filePath).containsKey(key)) {
            return lineNumberMapper.get(filePath).get(key)
        }

        return 1 // if we cannot find the line number
    }

    Map<String, Object> getProps(String filePath) {
        Map props = [:]
        Configuration configuration = FILE_CONFIGURATION.get(filePath)
        Iterator i = configuration.getKeys()
        while (i.hasNext()) {
            String key = i.next()
            props.put(key, configuration.getString(key))
        }

        return props
    }
}
