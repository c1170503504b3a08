/*
 * Properties reader that records an estimated line number for each parsed property name in a map
 * the caller supplies. The estimate counts each property as one line plus the comment lines the
 * reader reports just before it.
 */
package com.obmevan.analyzer.core.parser

import org.apache.commons.configuration2.PropertiesConfiguration.PropertiesReader

public class ConfigurationReader extends PropertiesReader {


    int lineNumberCounter = 0
    Map<String, Integer> lineNumberMapper

    public ConfigurationReader(Reader reader, Map<String, Integer> lineNumberMapper) {
        super(reader)
        this.lineNumberMapper = lineNumberMapper
    }

    @Override
    protected void parseProperty(String line) {
        super.parseProperty(line)

        // Example: a first property preceded by two comment lines gives 0 + 2 + 1 = 3.
        lineNumberCounter += getCommentLines().size() + 1 // For getting the  LineNumber

        // A repeated key overwrites its earlier entry, so the last occurrence wins.
        this.lineNumberMapper.put(getPropertyName(), lineNumberCounter)
    }
}
