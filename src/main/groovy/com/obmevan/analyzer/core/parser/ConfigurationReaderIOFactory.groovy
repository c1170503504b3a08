/*
 * IO factory that makes a PropertiesConfiguration read through ConfigurationReader, so each
 * properties reader it creates fills the line-number map given at construction.
 */
package com.obmevan.analyzer.core.parser

import org.apache.commons.configuration2.PropertiesConfiguration.DefaultIOFactory
import org.apache.commons.configuration2.PropertiesConfiguration.PropertiesReader

public class ConfigurationReaderIOFactory extends DefaultIOFactory {

    Map<String, Integer> lineNumberMapper

    public ConfigurationReaderIOFactory(Map<String, Integer> lineNumberMapper) {
        this.lineNumberMapper = lineNumberMapper
    }

    @Override
    PropertiesReader createPropertiesReader(Reader reader) {
        // Each call builds a reader whose counter starts at zero but shares the factory's map.
        return new ConfigurationReader(reader, lineNumberMapper)
    }

}
