package com.obmevan.analyzer.core.scanner.mule.fix.processor

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.fix.FixProcessor
import com.obmevan.analyzer.core.utils.Generated

/**
 * Runs the fix code as a free script over the shared data (project root, issue file, DATA of the
 * previous fix) and returns what it returns.
 */
class CustomScriptProcessor extends FixProcessor {

    CustomScriptProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        super(sharedData, autoFixLogs)
    }

    @Override
    @Generated
    def apply(FixRequest fixRequest, Fix fix) {
        def resp = shell.evaluate(fix.code)
        log(fixRequest, fix)
        return resp
    }
}
