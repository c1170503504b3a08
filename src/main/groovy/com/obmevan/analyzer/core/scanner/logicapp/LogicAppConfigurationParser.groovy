/*
 * Turns Logic App workflow JSON into entries in two collections, which the two-argument
 * constructor registers in analysis.parsedConfiguration so later additions show through the
 * Analysis. parse() handles one file, or every file IZLogicAppScanner.getFilesList returns for a
 * directory. A fresh random UUID links each parsed tree in WORKFLOWS to its line index and source
 * path in WORKFLOWS_METADATA.
 */
package com.obmevan.analyzer.core.scanner.logicapp

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.parser.IZParser

import groovy.json.JsonSlurper

class LogicAppConfigurationParser implements IZParser {
    List WORKFLOWS = []
    Map WORKFLOWS_METADATA = [:]

    File projectRoot
    Analysis analysis

    LogicAppConfigurationParser() {}

    LogicAppConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        this.analysis.parsedConfiguration.put('WORKFLOWS', WORKFLOWS)
        this.analysis.parsedConfiguration.put('WORKFLOWS_METADATA', WORKFLOWS_METADATA)
    }

    @Override
    def parse() {
        if (projectRoot.isDirectory()) {
            List workflowFiles = IZLogicAppScanner.getFilesList(projectRoot)
            // Returns the file list that each() yields, not the parse results.
            return workflowFiles.each { parseJsonConfiguration(it) }
        }
        return parseJsonConfiguration(projectRoot)
    }

    def parseJsonConfiguration(def file) {
        def parsed = new JsonSlurper().parse(file)
        String id = UUID.randomUUID().toString()

        def fileLines = file.readLines()
        // wrap a bare workflow body in a "definition" object and keep the line index in step
        if(!parsed.keySet().contains('definition')) {
            // Reparses the raw file text inside a wrapper, so the stored instance has a top-level
            // definition key.
            parsed = new JsonSlurper().parseText("{ \"definition\": ${file.text} }")
            if(!fileLines.isEmpty()) {
                // Overwriting line one instead of inserting a line keeps the line count, so
                // indexed line numbers still match the file.
                fileLines[0] = '{ "definition": {'
            }
        }

        WORKFLOWS.add([id: id, instance: parsed])
        WORKFLOWS_METADATA.put(id, [index: JsonPathLocator.index(parsed, fileLines), path: file.toString()])
    }

    def parseJsonString(String json, String fileName) {
        def parsed = new JsonSlurper().parseText(json)
        String id = UUID.randomUUID().toString()

        WORKFLOWS.add([id: id, instance: parsed])
        // Unlike file input, a string with no definition key is stored unwrapped.
        WORKFLOWS_METADATA.put(id, [index: JsonPathLocator.index(parsed, json.readLines()), path: fileName])
    }
}
