package com.obmevan.analyzer.core.scanner.wso2.fix

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.FixAllRequest
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.fix.RuleFix
import com.obmevan.analyzer.core.scanner.wso2.IZWSO2Scanner
import com.obmevan.analyzer.core.scanner.wso2.WSO2Constants
import com.obmevan.analyzer.core.utils.Generated
import com.obmevan.analyzer.core.utils.HttpClient
import com.obmevan.analyzer.core.utils.XmlUtil
import com.obmevan.analyzer.core.scanner.mule.fix.processor.CustomScriptProcessor
import com.obmevan.analyzer.core.scanner.mule.fix.processor.NodeCopyProcessor
import com.obmevan.analyzer.core.scanner.mule.fix.processor.NodeUpdateProcessor

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WSO2RuleFix extends RuleFix{
    private static final Logger LOGGER = LoggerFactory.getLogger(WSO2RuleFix.class)

    @Override
    @Generated
    List<AutoFixLog> apply(FixRequest fixRequest) {
        def autoFixLogs = []
        Rule rule = null
        if(fixRequest.fixDefinition) {
            rule = new Rule()
            rule.fixes = Rule.getFixes(fixRequest.fixDefinition)
        } else {
            rule = WSO2Constants.WSO2_BUILT_IN_RULES.get(fixRequest.ruleKey)
        }
        if(!rule.fixes || rule.fixes.isEmpty()){
            return null
        }
        // Data shared with every fix processor of this rule
        Binding sharedData = new Binding()
        sharedData.setProperty("PROJECT_SETTINGS", fixRequest.projectSettings)
        sharedData.setProperty("PROJECT_ROOT_DIR", fixRequest.projectRootDirectory)
        sharedData.setProperty("PROJECT_VERSION", fixRequest.projectVersion)
        sharedData.setProperty("ISSUE_FILE", new File(fixRequest.fileLocation))
        sharedData.setProperty("IS_PREVIEW", fixRequest.preview)
        sharedData.setProperty("FIX_UTIL", XmlUtil)
        sharedData.setProperty("HTTP_CLIENT", HttpClient)

        def resp = null
        rule.fixes.each {
            switch (it.type) {
                case 'update_node':
                    resp = new NodeUpdateProcessor(sharedData, autoFixLogs).apply(fixRequest, it)
                    break
                case 'copy_node':
                    resp = new NodeCopyProcessor(sharedData, autoFixLogs).apply(fixRequest, it)
                    break
                case 'custom_script':
                    resp = new CustomScriptProcessor(sharedData, autoFixLogs).apply(fixRequest, it)
                    break
                default:
                    LOGGER.warn("Invalid fix type - ${it.type}")
            }
            // Result of the previous fix is handed to the next one
            sharedData.setProperty("DATA", resp)
        }
        return autoFixLogs
    }

    @Override
    @Generated
    void fixAll(FixAllRequest fixAllRequest) {
        try {
            Analysis analysis = analyzeProject(fixAllRequest)
            def resolved = []
            fixAll(analysis, 0, fixAllRequest.maxIssuesToFix, resolved, fixAllRequest)
        } catch (Exception e) {
            LOGGER.error("Error fixing all WSO2 issues", e)
        }
    }

    @Override
    def analyzeProject(FixAllRequest fixAllRequest) {
        IZWSO2Scanner wso2Scanner = new IZWSO2Scanner(fixAllRequest.rules, fixAllRequest.scanRequest)
        return wso2Scanner.scanProject(new File(fixAllRequest.fixRequest.getProjectRootDirectory()))
    }

    @Override
    def fixIssue(FixAllRequest fixAllRequest, ScanResult scanResult) {
        try {
            this.updateFixRequest(fixAllRequest, scanResult)
            WSO2RuleFix wso2RuleFix = new WSO2RuleFix()
            def resp = wso2RuleFix.apply(fixAllRequest.fixRequest)
            return resp == null ? null : LOGGER.info((fixAllRequest.fixRequest.preview ? "[PREVIEW] " : "") + resp.join(","))
        } catch (Exception e) {
            return LOGGER.error("Error applying fix for rule - ${fixAllRequest.getFixRequest().getRuleKey()}", e)
        }
    }
}
