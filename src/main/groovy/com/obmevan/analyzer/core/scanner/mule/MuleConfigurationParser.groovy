package com.obmevan.analyzer.core.scanner.mule

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.parser.IZSlurper
import com.obmevan.analyzer.core.utils.Generated
import groovy.xml.slurpersupport.GPathResult
import groovy.xml.slurpersupport.NodeChild
import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MuleConfigurationParser implements IZParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(MuleConfigurationParser.class)

    private static final String SUB_FLOW_KEY = "sub-flow"
    private static final String FLOW_KEY = "flow"
    private static final String ALL_FLOW_KEY = "all-flows"
    private static final String XML_KEY = "xml"

    File projectRoot

    Analysis analysis

    Map<String, GPathResult> DOM_REGISTRY = [:]

    Map<String, GPathResult> MUNITS_DOM_REGISTRY = [:]

    Map<String, List<NodeChild>> COMPONENT_REGISTRY = [:]

    Map<String, List<NodeChild>> MUNITS_COMPONENT_REGISTRY = [:]

    MuleConfigurationParser() {}

    MuleConfigurationParser(File projectRoot, Analysis analysis) {
        this.projectRoot = projectRoot
        this.analysis = analysis

        this.analysis.parsedConfiguration.put("DOCUMENTS", this.DOM_REGISTRY)
        this.analysis.parsedConfiguration.put("MUNIT_DOCUMENTS", this.MUNITS_DOM_REGISTRY)

        this.analysis.parsedConfiguration.put("COMPONENTS", this.COMPONENT_REGISTRY)
        this.analysis.parsedConfiguration.put("MUNIT_COMPONENTS", this.MUNITS_COMPONENT_REGISTRY)

        this.analysis.parsedConfiguration.put("API_CONFIGURATIONS", new APIConf())
    }

    static class APIConf {
        Map<String, String> unresolved = [:]
        Map<String, String> resolved = [:]

        def get() {
            return this.unresolved
        }

        def getResolved() {
            return this.resolved
        }

        boolean isEmpty() {
            return this.unresolved.isEmpty()
        }
    }

    @Override
    @Generated
    def parse() {
        parseSrc()
        return parseMunit()
    }

    @Generated
    def parseSrc() {
        if (!analysis.srcDirectory.exists()) {
            return
        }
        Collection xmlFiles = FileUtils.listFiles(analysis.srcDirectory, [XML_KEY].toArray() as String[], true)
        for (File file : xmlFiles) {
            try {
                GPathResult dom = new IZSlurper(file.absolutePath).parse(file)
                DOM_REGISTRY.put(file.absolutePath, dom)

                for (node in dom.breadthFirst()) {
                    addComponent(node)
                }
            } catch (Exception e) {
                LOGGER.error("Error parsing file. Proceeding with the next one ${file}", e)
            }

        }

        if (COMPONENT_REGISTRY.containsKey(FLOW_KEY) || COMPONENT_REGISTRY.containsKey(SUB_FLOW_KEY)) {
            COMPONENT_REGISTRY.put(ALL_FLOW_KEY, [])
            COMPONENT_REGISTRY.get(ALL_FLOW_KEY).addAll(COMPONENT_REGISTRY.getOrDefault(FLOW_KEY, []))
            COMPONENT_REGISTRY.get(ALL_FLOW_KEY).addAll(COMPONENT_REGISTRY.getOrDefault(SUB_FLOW_KEY, []))
        }
    }

    def parseMunit() {
        if (!analysis.testDirectory.exists()) {
            return
        }
        Collection munitFiles = FileUtils.listFiles(analysis.testDirectory, [XML_KEY].toArray() as String[], true)
        munitFiles.each { file ->
            try {
                GPathResult dom = new IZSlurper(file.absolutePath).parse(file)
                MUNITS_DOM_REGISTRY.put(file.absolutePath, dom)

                for (node in dom.breadthFirst()) {
                    addMunitComponent(node)
                }
            } catch (Exception e) {
                LOGGER.error("Error parsing file. Proceeding with the next one ${file}", e)
            }
        }
    }

    @Generated
    def addMunitComponent(NodeChild nodeChild) {
        if (!MUNITS_COMPONENT_REGISTRY.containsKey(nodeChild.name())) {
            MUNITS_COMPONENT_REGISTRY.put(nodeChild.name(), [])
        }
        return MUNITS_COMPONENT_REGISTRY.get(nodeChild.name()).add(nodeChild)
    }

    def addComponent(NodeChild nodeChild) {
        if (!COMPONENT_REGISTRY.containsKey(nodeChild.name())) {
            COMPONENT_REGISTRY.put(nodeChild.name(), [])
        }
        return COMPONENT_REGISTRY.get(nodeChild.name()).add(nodeChild)
    }
}
