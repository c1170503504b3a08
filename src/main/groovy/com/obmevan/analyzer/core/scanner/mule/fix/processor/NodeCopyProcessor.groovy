package com.obmevan.analyzer.core.scanner.mule.fix.processor

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.utils.Generated

import org.w3c.dom.Node

/**
 * Copies the issue's XML element (or the node the fix code returns) from the input document (DOC)
 * into the output file's document (NEW_DOC, a new Mule config from the template when the file does
 * not exist yet), under the node the fix's location code gives or the root element. Both
 * documents are written back unless previewing.
 */
class NodeCopyProcessor extends XmlNodeProcessor {

    NodeCopyProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        super(sharedData, autoFixLogs)
    }

    @Override
    @Generated
    def apply(FixRequest fixRequest, Fix fix) {
        inputFile = getInputFile(fixRequest, fix)
        inputDocument = getCachedDocument(inputFile)
        if (!inputDocument) return null
        outputFile = getOutputFile(fixRequest, fix, false)
        def outputDocument = outputFile == inputFile ? inputDocument : getCachedDocument(outputFile)
        sharedData.setProperty("DOC_FILE", inputFile)
        sharedData.setProperty("DOC", inputDocument)
        sharedData.setProperty("NEW_DOC_FILE", outputFile)
        sharedData.setProperty("NEW_DOC", outputDocument)
        def node = findNode(inputDocument, fixRequest.lineNumber)
        sharedData.setProperty("NODE", node)
        def resp = shell.evaluate(fix.code)
        Node source = resp instanceof Node ? resp : node
        Node target = setLocation(fix) ?: outputDocument.getDocumentElement()
        if (source && target) {
            target.appendChild(outputDocument.importNode(source, true))
        }
        if (!fixRequest.preview) {
            writeXML(inputDocument, inputFile)
            writeXML(outputDocument, outputFile)
        }
        log(fixRequest, fix)
        return resp
    }
}
