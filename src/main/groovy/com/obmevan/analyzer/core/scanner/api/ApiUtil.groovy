package com.obmevan.analyzer.core.scanner.api

import amf.client.model.domain.ObjectNode
import amf.client.model.domain.ScalarNode
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.utils.Generated
import groovy.json.JsonSlurper
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.LineIterator
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ApiUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiUtil)

    @Generated
    static List<Analysis> getAllAPIs(File projectPath) {
        List apiList = new ArrayList<>()
        if (!projectPath) {
            return apiList
        }
        List includes = getIncludes(projectPath)
        for (String ext in ApiConstants.API_FILE_EXTENSION_TYPES) {
            def apiFiles = FileUtils.listFiles(projectPath, [ext].toArray() as String[], true)
            for (File apiFile in apiFiles) {
                // when an include list is configured, only the listed files are analysed
                if (!includes.isEmpty() && !includes.contains(apiFile)) {
                    continue
                }
                Analysis apiAnalysis = findApiType(apiFile)
                if (apiAnalysis.projectType) {
                    apiList.add(apiAnalysis)
                }
            }
        }
        return apiList
    }

    static List<File> getIncludes(File projectPath) {
        List includes = []
        File analyzerIncludeApis = new File(projectPath, ApiConstants.API_INCLUDES_FILE_NAME)
        if (analyzerIncludeApis.exists()) {
            def apiConf = new JsonSlurper().parse(analyzerIncludeApis)
            if (!apiConf.apis) {
                return includes
            }
            apiConf.apis.each { apiPath ->
                File apiFile = new File(projectPath, apiPath)
                if (apiFile.exists()) {
                    includes.add(apiFile)
                }
            }
        }
        return includes
    }

    @Generated
    static Analysis findApiType(File file) {
        Analysis apiAnalysis = new Analysis()
        LineIterator lineIterator = null
        try {
            apiAnalysis.projectHandlerFile = file
            lineIterator = FileUtils.lineIterator(file, "UTF-8")
            if (lineIterator.hasNext()) {
                String line = lineIterator.nextLine()
                line = line.trim().toLowerCase()
                if (line == "#%raml 1.0") {
                    apiAnalysis.projectType = "raml"
                    apiAnalysis.projectVersion = "raml_1.0"
                } else if (line == "#%raml 0.8") {
                    apiAnalysis.projectType = "raml"
                    apiAnalysis.projectVersion = "raml_0.8"
                } else if (line == "swagger: \"2.0\"" || line == "swagger: 2.0" || line == "swagger: '2.0'") {
                    apiAnalysis.projectType = "swagger"
                    apiAnalysis.projectVersion = "swagger_2.0"
                } else if (line == "openapi: \"3.0.0\"" || line == "openapi: 3.0.0" || line == "openapi: '3.0.0'") {
                    apiAnalysis.projectType = "openapi"
                    apiAnalysis.projectVersion = "openapi_3.0.0"
                } else if (FilenameUtils.getExtension(file.name).toLowerCase() == "json") {
                    // JSON specs may carry the version key on the first or second line
                    getOASVersion(file, line, apiAnalysis)
                    if (lineIterator.hasNext()) {
                        line = lineIterator.nextLine()
                        getOASVersion(file, line, apiAnalysis)
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to file api type ${file.absolutePath}", e)
        } finally {
            if (lineIterator) {
                lineIterator.close()
            }
        }
        return apiAnalysis
    }

    static getOASVersion(File apiFile, String line, Analysis apiAnalysis) {
        if (line.contains("swagger")) {
            def spec = new JsonSlurper().parse(apiFile)
            apiAnalysis.projectType = "swagger"
            return apiAnalysis.projectVersion = "swagger_" + spec.swagger
        }
        else if (line.contains("openapi")) {
            def spec = new JsonSlurper().parse(apiFile)
            apiAnalysis.projectType = "openapi"
            return apiAnalysis.projectVersion = "openapi_" + spec.openapi
        }
        return null
    }

    @Generated
    static isNodeEmpty(node) {
        def json = node.range().toJsonSchema()
        json = new JsonSlurper().parseText(json)
        return (json.definitions && json.definitions.values().iterator().next().size() == 1)
    }

    @Generated
    static isObjectNode(node) {
        return node instanceof ObjectNode
    }

    @Generated
    static addObjectNode(ObjectNode rootNode, String nodeName) {
        def objectNode = rootNode.properties().get(nodeName)
        if (objectNode && objectNode instanceof ObjectNode) {
            return objectNode
        }
        objectNode = new ObjectNode()
        if (objectNode instanceof ScalarNode) {
            rootNode.addProperty(nodeName, objectNode)
            return objectNode
        }
        rootNode.addProperty(nodeName, objectNode)
        return objectNode
    }
}
