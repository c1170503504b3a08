/*
 * Reads every XML file under the analysis source directory into a GPath tree and indexes each
 * tree's elements by tag name. The constructor stores two maps in analysis.parsedConfiguration
 * under DOCUMENTS and COMPONENTS. parse then fills those same map objects in place, so anything
 * holding analysis sees the results. A file that fails to parse is logged and skipped, and the
 * next file is still processed.
 */
package com.obmevan.analyzer.core.scanner.oic

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.parser.IZSlurper

import groovy.xml.slurpersupport.GPathResult
import groovy.xml.slurpersupport.NodeChild

import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class OICConfigurationParser implements IZParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(OICConfigurationParser.class)

    File projectRoot
    Analysis analysis

    /**
     * Keyed by absolute file path; each value is the parsed tree of that file.
     */
    Map<String, GPathResult> DOM_REGISTRY = [:]
    /**
     * Keyed by element name; each list grows in the order that files and nodes are visited.
     */
    Map<String, List<NodeChild>> COMPONENT_REGISTRY = [:]

    public OICConfigurationParser() {}

    public OICConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis
        // Analysis must be non-null here, since it is written to directly.
        analysis.parsedConfiguration.put("DOCUMENTS", DOM_REGISTRY)
        analysis.parsedConfiguration.put("COMPONENTS", COMPONENT_REGISTRY)
    }

    @Override
    def parse() {
        return parseSrc()
    }

    // Parses every XML file below the source directory and registers its nodes by name
    def parseSrc() {
        // Searches recursively for the xml extension; srcDirectory must already be set, which the
        // scanner does only after finding a project.xml.
        Collection files = FileUtils.listFiles(analysis.srcDirectory, (String[]) ["xml"].toArray(), true)
        return files.each { file ->
            try {
                GPathResult gPathResult = new IZSlurper(file.getAbsolutePath()).parse(file)
                DOM_REGISTRY.put(file.getAbsolutePath(), gPathResult)
                Iterator iterator = gPathResult.breadthFirst()
                while (iterator.hasNext()) addComponent(iterator.next())
            } catch (Exception exception) {
                LOGGER.error("Error parsing file. Proceeding with the next one $file", exception)
            }
        }
    }

    def addComponent(NodeChild nodeChild) {
        // Example: two flow elements produce one key, flow, whose list holds both nodes.
        if (!COMPONENT_REGISTRY.containsKey(nodeChild.name())) {
            COMPONENT_REGISTRY.put(nodeChild.name(), [])
        }
        COMPONENT_REGISTRY.get(nodeChild.name()).add(nodeChild)
    }
}
