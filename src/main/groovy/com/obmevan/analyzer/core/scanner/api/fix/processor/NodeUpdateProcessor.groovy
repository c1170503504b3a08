package com.obmevan.analyzer.core.scanner.api.fix.processor

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.Fix
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.scanner.api.ApiUtil
import com.obmevan.analyzer.core.utils.Generated

class NodeUpdateProcessor extends APIFixProcessor {


    NodeUpdateProcessor(Binding sharedData, List<AutoFixLog> autoFixLogs) {
        super(sharedData, autoFixLogs)
    }

    @Override
    @Generated
    def apply(FixRequest fixRequest, Fix fix) {
        def webApi = getWebApi(fixRequest)
        if (!webApi) return null
        def node = findNode(fixRequest, webApi)
        sharedData.setProperty("NODE", node)
        sharedData.setProperty("API_FIX_UTIL", ApiUtil)
        def resp = shell.evaluate(fix.code)
        if(!fixRequest.preview) {
            generateAPI(fixRequest, webApi)
        }
        sharedData.setProperty("DATA", resp)
        log(fixRequest, fix)
        return resp
    }
}
