package com.obmevan.analyzer.core.scanner.wso2

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.parser.IZParser
import com.obmevan.analyzer.core.parser.IZSlurper
import com.obmevan.analyzer.core.utils.Generated

import groovy.xml.slurpersupport.GPathResult
import groovy.xml.slurpersupport.NodeChild

import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WSO2ConfigurationParser implements IZParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(WSO2ConfigurationParser.class)

    Analysis analysis
    Map<String, GPathResult> domRegistry = [:]
    Map<String, List<NodeChild>> componentRegistry = [:]

    WSO2ConfigurationParser() {
    }

    WSO2ConfigurationParser(Analysis analysis) {
        this.analysis = analysis
        this.analysis.parsedConfiguration.put("DOCUMENTS", domRegistry)
        this.analysis.parsedConfiguration.put("COMPONENTS", componentRegistry)
    }

    @Override
    @Generated
    def parse() {
        parseSrc()
    }

    @Generated
    def parseSrc() {
        if (!analysis.srcDirectory.exists()) {
            return null
        }
        Collection files = FileUtils.listFiles(analysis.srcDirectory, (String[]) ['xml'].toArray(), true)

        files.each { file ->
            try {
                GPathResult gPathResult = new IZSlurper(file.absolutePath).parse(file)
                domRegistry.put(file.getAbsolutePath(), gPathResult)

                //lets look into all the child nodes
                Iterator allSubTrees = gPathResult.breadthFirst()
                while (allSubTrees.hasNext()) {
                    addComponent(allSubTrees.next())
                }

            } catch (Exception e) {
                LOGGER.error("Error parsing file. Proceeding with the next one ${file}", e)
            }
        }
    }


    def addComponent(NodeChild nodeChild) {
        if (!componentRegistry.containsKey(nodeChild.name())) {
            componentRegistry.put(nodeChild.name(), [])
        }
        componentRegistry.get(nodeChild.name()).add(nodeChild)
    }


}
