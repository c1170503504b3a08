package com.obmevan.analyzer.core.scanner.api.fix

import amf.client.model.domain.ObjectNode
import amf.client.model.domain.ScalarNode

import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.scanner.api.ApiConstants
import com.obmevan.analyzer.core.utils.Generated

import org.apache.commons.io.FilenameUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import webapi.Oas20
import webapi.Oas30
import webapi.Raml08
import webapi.Raml10

class APIFixUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(APIFixUtil.class)
	
	static getWebApiDocument(FixRequest fixRequest) throws Exception {
		File apiFile = new File(fixRequest.fileLocation)
		
		URI uri = apiFile.toURI()
		String filePath = uri.getScheme() + ":" + uri.getPath()
		String fileExt = FilenameUtils.getExtension(apiFile.name)
		
		def webApi = null
		switch(fixRequest.projectVersion) {
			case "raml_0.8":
				webApi = Raml08.parse(filePath).get()
				break
			case "raml_1.0":
				webApi = Raml10.parse(filePath).get()
				break
			case "swagger_2.0":
				if (fileExt == ApiConstants.YAML_KEY) {
					webApi = Oas20.parseYaml(filePath).get()
				}
				else {
					webApi = Oas20.parse(filePath).get()
				}
				break
			case "openapi_3.0.0":
				if (fileExt == ApiConstants.YAML_KEY) {
					webApi = Oas30.parseYaml(filePath).get()
				}
				else {
					webApi = Oas30.parse(filePath).get()
				}
				break
			default:
				LOGGER.warn("Invalid type - ${fixRequest.projectVersion}")
		}
		return webApi
	}
	
	@Generated
	static generateAPI(fileLocation, projectVersion, webApi) {
		File apiFile = new File(fileLocation)
		String fileExt = FilenameUtils.getExtension(apiFile.name)
		
		String content = null
		switch(projectVersion) {
			case "raml_0.8":
				content = Raml08.generateString(webApi).get()
				break
			case "raml_1.0":
				content = Raml10.generateString(webApi).get()
				break
			case "swagger_2.0":
				content = fileExt == ApiConstants.YAML_KEY ? Oas20.generateYamlString(webApi).get() : Oas20.generateString(webApi).get()
				break
			case "openapi_3.0.0":
				content = fileExt == ApiConstants.YAML_KEY ? Oas30.generateYamlString(webApi).get() : Oas30.generateString(webApi).get()
				break
			default:
				LOGGER.warn("Invalid type - ${projectVersion}")
		}
		
		if (content) {
			return new File(fileLocation).write(content)
		}else {
			return null
		}
	}
	
	@Generated
	static findParentNode(FixRequest fixRequest, webApi) {
		try {
			def id = fixRequest.id
			id = id.substring(0, id.lastIndexOf('/'))
			return id.endsWith("#") ? null : webApi.findById(id).get()
		}catch(Exception e) {
			LOGGER.debug("Parent node not available for ${fixRequest.id}")
		}
	}
	
	static findNodeById(FixRequest fixRequest, webDoc) {
		webDoc = webDoc ? webDoc : getWebApiDocument(fixRequest)
		
		def node = webDoc.findById(fixRequest.id)
		def parentNode = null
		if (node && node.isPresent()) {
			node = node.get()
			parentNode = findParentNode(fixRequest, webDoc)
		}else if (webDoc.respondsTo("encodes")) {
			node = APIFixUtil.findObjectNodeByLineNumber(fixRequest.lineNumber, webDoc.encodes().dataNode(), null, null)
		}else if (webDoc.respondsTo("declares") && !webDoc.declares().isEmpty()) {
			node = findObjectNodeByLineNumber(fixRequest.lineNumber, webDoc.declares()[0].dataNode(), null, null)
		}
		
		return [node: node, apiDocument: webDoc, parentNode: parentNode]
	}
	
	static findObjectNodeByLineNumber(String scanLineNumber, objectNode, String param, parentNode) {
		def lineNumber = objectNode.position().start().line()
		if (objectNode instanceof ObjectNode) {
			lineNumber = lineNumber - 1
		}
		if (lineNumber == Integer.valueOf(scanLineNumber)) {
			// A scalar on the line gets a new object node added to its parent under the same key
			if (objectNode instanceof ScalarNode) {
				def objNode = new ObjectNode()
				parentNode.addProperty(param, objNode)
				
				return objNode
			}else {
				return objectNode
			}
		}else if (objectNode instanceof ObjectNode) {
			Map props = objectNode.properties()
			Iterator it = props.keySet().iterator()
			while(it.hasNext()) {
				String key = it.next()
				def val = props.get(key)
				
				def node = findObjectNodeByLineNumber(scanLineNumber, val, key, objectNode)
				
				if (node) {
					return node
				}
			}
		}
	}
}
