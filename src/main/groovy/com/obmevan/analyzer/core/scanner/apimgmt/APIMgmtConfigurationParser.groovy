/*
 * Reads API management policy XML, from a directory, a single file or a string, into nested maps
 * that later analysis can walk. The constructor registers this parser's policy list and metadata
 * map in the analysis, so every later parse shows up there. Each parsed policy gets a random id
 * that links its list entry to a metadata entry holding the file path and a path index. Before
 * parsing, the XML is cleaned so quoted strings inside @(...) attribute expressions don't break
 * the parser.
 */
package com.obmevan.analyzer.core.scanner.apimgmt

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.parser.IZParser

import groovy.xml.XmlSlurper

public class APIMgmtConfigurationParser implements IZParser {

    List POLICIES = []
    Map POLICIES_METADATA = [:]

    File projectRoot
    Analysis analysis

    APIMgmtConfigurationParser() {}

    APIMgmtConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // These are the same list and map objects this parser fills later, so the constructor must
        // run before any parsing for the analysis to see the results.
        analysis.parsedConfiguration.put('POLICIES', POLICIES)
        analysis.parsedConfiguration.put('WORKFLOWS_METADATA', POLICIES_METADATA)
    }

    static def getSafeXML(xml) {
        def safeXML = xml.replaceAll("^[\\uFEFF\\u200B\\u00A0]+", "").trim()

        // Escape double quotes inside attribute values of the form @(...)
        safeXML = safeXML.replaceAll(/(\w[\w:-]*)="(@\((?:[^")]|"(?:[^"]*)")*\))"/){ full, attrName, attrValue ->
            def fixed = attrValue.replace('"', '&quot;')
            return /${attrName}="${fixed}"/
        }

        return safeXML
    }


    @Override
    Object parse() {
        if(projectRoot.isDirectory()) {
            // A directory is scanned for policy files and each one is parsed; anything else is
            // parsed as one policy file.
            List policyFiles = IZAPIManagementScanner.getFilesList(projectRoot)
            policyFiles.each {
                parsePolicyConfiguration(it)
            }
        } else {
            parsePolicyConfiguration(projectRoot)
        }

    }


    Object parsePolicyConfiguration(file) {
        def parsed = parseXML(file.text)
        String id = UUID.randomUUID().toString()
        POLICIES.add([id: id, instance: parsed])
        // The file is read twice, once to parse and once to build the path index.
        POLICIES_METADATA.put(id, [index: XMLPathLineHandler.getPathIndex(file.text), path: file.toString()])
    }

    Object parsePolicyString(String xml, String fileName) {
        def parsed = parseXML(xml)
        String id = UUID.randomUUID().toString()
        POLICIES.add([id: id, instance: parsed])
        POLICIES_METADATA.put(id, [index: XMLPathLineHandler.getPathIndex(xml), path: fileName])
    }

    Object parseXML(String xml) {
        def safeXML = APIMgmtConfigurationParser.getSafeXML(xml)
        def parsed = new XmlSlurper().parseText(safeXML)
        // Keying by the root element's name keeps the root visible, for example [policies: [...]].
        return [(parsed.name()): convertToMap(parsed)]
    }



    Object convertToMap(node) {
        Map map = [:]

        // Attributes get an @ prefix so they can't clash with child element names.
        node.attributes().each { key, value ->
            map["@$key"] = value.toString()
        }

        node.children().each { child ->
            if (child.name()) {

                def childName = child.name()
                def childText = child.text().trim()

                def childHasElements = false
                // A child with its own elements is converted recursively and any mixed text is
                // dropped; a leaf keeps only its trimmed text, or "" when empty.
                child.children().each { grandchild -> if (grandchild.name()) childHasElements = true }

                def childValue = null
                if (childHasElements) {
                    childValue = convertToMap(child)
                    if (childValue.isEmpty()) childValue = ""
                } else {
                    childValue = childText.isEmpty() ? "" : childText
                }

                // A repeated child name turns into a list in document order. For example, <a
                // x="1"><b>t</b><b/></a> gives ["@x":"1", b:["t",""]].
                if (map.containsKey(childName)) {
                    if (!(map[childName] instanceof List)) {
                        map[childName] = [map[childName]]
                    }
                    map[childName] << childValue
                } else {
                    // This return only ends the current closure call, so the remaining children
                    // are still processed.
                    return map[childName] = childValue
                }
            }
        }

        return map
    }

}
