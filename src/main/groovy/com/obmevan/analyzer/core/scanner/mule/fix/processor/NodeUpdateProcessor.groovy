package com.obmevan.analyzer.core.scanner.mule.fix.processor

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.utils.Generated

/**
 * Runs the fix code on the XML element of the issue (NODE, or the node the fix's location code
 * gives) inside its document (DOC), and writes the document back unless previewing.
 */
class NodeUpdateProcessor extends XmlNodeProcessor {

    NodeUpdateProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        super(sharedData, autoFixLogs)
    }

    @Override
    @Generated
    def apply(FixRequest fixRequest, Fix fix) {
        initInputDocument(fixRequest, fix)
        if (!inputDocument) return null
        sharedData.setProperty("NODE", location ?: findNode(inputDocument, fixRequest.lineNumber))
        def resp = shell.evaluate(fix.code)
        if (!fixRequest.preview) {
            writeXML(inputDocument, getOutputFile(fixRequest, fix))
        }
        log(fixRequest, fix)
        return resp
    }
}
