package com.obmevan.analyzer.core.scanner.api.fix.processor

import amf.client.model.domain.ObjectNode
import amf.client.model.domain.ScalarNode

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.fix.FixProcessor
import com.obmevan.analyzer.core.scanner.api.ApiConstants
import com.obmevan.analyzer.core.utils.Generated

import org.apache.commons.io.FilenameUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import webapi.Oas20
import webapi.Oas30
import webapi.Raml08
import webapi.Raml10

abstract class APIFixProcessor extends FixProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(APIFixProcessor.class)

    protected APIFixProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        super(sharedData, autoFixLogs)
    }

    @Generated
    def generateAPI(FixRequest fixRequest, def webApi) {
        File apiFile = new File(fixRequest.fileLocation)
        String fileExt = FilenameUtils.getExtension(apiFile.getName())
        String content = null

        switch (fixRequest.projectVersion) {
            case "raml_0.8":
                content = Raml08.generateString(webApi).get()
                break
            case "raml_1.0":
                content = Raml10.generateString(webApi).get()
                break
            case "swagger_2.0":
                if(fileExt == ApiConstants.YAML_KEY) {
                    content = Oas20.generateYamlString(webApi).get()
                } else {
                    content = Oas20.generateString(webApi).get()
                }
                break
            case "openapi_3.0.0":
                if(fileExt == ApiConstants.YAML_KEY) {
                    content = Oas30.generateYamlString(webApi).get()
                } else {
                    content = Oas30.generateString(webApi).get()
                }
                break
            default:
                LOGGER.warn("Invalid type - ${fixRequest.projectVersion}")
        }
        return content ? new File(fixRequest.fileLocation).write(content) : null
    }


    @Generated
    def findNode(FixRequest fixRequest, def webApi) {
        def node = findNodeById(fixRequest.id, webApi)
        if(node) {
            findParentNode(fixRequest, webApi)
            return node
        }
        try {
            def objectNode = webApi.encodes().dataNode()
            node = findObjectNodeByLineNumber(fixRequest, objectNode, null, null)
        } catch (Exception e) {
            LOGGER.error("Error finding object node", e)
        }
        return node
    }

    @Generated
    def findParentNode(FixRequest fixRequest, def webApi) {
        try {
            def id = fixRequest.id
            id = id.substring(0, id.lastIndexOf("/"))
            if (!id.endsWith("#")) {
                return sharedData.setProperty("PARENT_NODE", webApi.findById(id).get())
            }
            return null
        } catch (Exception e) {
            LOGGER.debug("Parent node not available for ${fixRequest.id}")
        }
    }


    @Generated
    def findObjectNodeByLineNumber(FixRequest fixRequest, def objectNode, String param, def parentNode) {
        def lineNumber = objectNode.position().start().line()
        if(objectNode instanceof ObjectNode) { lineNumber = lineNumber -1 }
        if (lineNumber == Integer.valueOf(fixRequest.lineNumber)) {
            // A scalar on the requested line is replaced by a new object node under its parent
            if(objectNode instanceof ScalarNode) {
                def objNode = new ObjectNode()
                parentNode.addProperty(param, objNode)
                return objNode
            }
            return objectNode
        }
        if (objectNode instanceof ObjectNode) {
            Map props = objectNode.properties()
            for (String key : props.keySet()) {
                def val = props.get(key)
                def node = findObjectNodeByLineNumber(fixRequest, val, key, objectNode)
                if (node) return node
            }
            return null
        } else {
            return null
        }
    }

    def findNodeById(String id, def webApi) {
        if(!webApi) return null
        def node = null
        try {
            node = webApi.findById(id)
            if(node.isPresent()) {
                node = node.get()
            }
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve API node by id ", e)
            return null
        }
        return node
    }

    def getWebApi(FixRequest fixRequest) throws Exception {
        File apiFile = new File(fixRequest.fileLocation)
        URI uri = apiFile.toURI()
        String filePath = uri.getScheme() + ":" + uri.getPath()
        String fileExt = FilenameUtils.getExtension(apiFile.getName())
        def webApi = null
        switch (fixRequest.projectVersion) {
            case "raml_0.8":
                webApi = Raml08.parse(filePath).get()
                break
            case "raml_1.0":
                webApi = Raml10.parse(filePath).get()
                break
            case "swagger_2.0":
                if(fileExt == ApiConstants.YAML_KEY) {
                    webApi = Oas20.parseYaml(filePath).get()
                } else {
                    webApi = Oas20.parse(filePath).get()
                }
                break
            case "openapi_3.0.0":
                if(fileExt == ApiConstants.YAML_KEY) {
                    webApi = Oas30.parseYaml(filePath).get()
                } else {
                    webApi = Oas30.parse(filePath).get()
                }
                break
            default:
                LOGGER.warn("Invalid type - ${fixRequest.projectVersion}")
        }
        return webApi
    }
}
