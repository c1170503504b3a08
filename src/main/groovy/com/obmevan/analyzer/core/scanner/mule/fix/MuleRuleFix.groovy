package com.obmevan.analyzer.core.scanner.mule.fix

import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.FixAllRequest
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.fix.RuleFix
import com.obmevan.analyzer.core.scanner.mule.IZMuleScanner
import com.obmevan.analyzer.core.scanner.mule.MuleConstants
import com.obmevan.analyzer.core.scanner.mule.fix.processor.CustomScriptProcessor
import com.obmevan.analyzer.core.scanner.mule.fix.processor.NodeCopyProcessor
import com.obmevan.analyzer.core.scanner.mule.fix.processor.NodeUpdateProcessor
import com.obmevan.analyzer.core.scanner.mule.fix.processor.PropertyProcessor
import com.obmevan.analyzer.core.utils.Generated
import com.obmevan.analyzer.core.utils.HttpClient
import com.obmevan.analyzer.core.utils.XmlUtil
import groovy.util.logging.Slf4j

@Slf4j
class MuleRuleFix extends RuleFix {

    @Override
    @Generated
    List<AutoFixLog> apply(FixRequest fixRequest) {
        List<AutoFixLog> autoFixLogs = []

        Rule rule
        if (fixRequest.fixDefinition) {
            rule = new Rule()
            rule.fixes = Rule.getFixes(fixRequest.fixDefinition)
        } else {
            rule = MuleConstants.MULE_BUILT_IN_RULES.get(fixRequest.ruleKey)
        }

        if (!rule || !rule.fixes || rule.fixes.isEmpty()) {
            return null
        }

        fixRequest.rule = rule

        // Data shared with the fix processors; DATA holds the result of the previous fix
        Binding sharedData = new Binding()
        sharedData.setProperty('PROJECT_SETTINGS', fixRequest.projectSettings)
        sharedData.setProperty('PROJECT_ROOT_DIR', fixRequest.projectRootDirectory)
        sharedData.setProperty('PROJECT_VERSION', fixRequest.projectVersion)
        sharedData.setProperty('ISSUE_FILE', new File(fixRequest.fileLocation))
        sharedData.setProperty('IS_PREVIEW', fixRequest.preview)
        sharedData.setProperty('FIX_UTIL', XmlUtil)
        sharedData.setProperty('HTTP_CLIENT', HttpClient)

        def resp = null
        rule.fixes.each { fix ->
            switch (fix.type) {
                case 'update_node':
                    resp = new NodeUpdateProcessor(sharedData, autoFixLogs).apply(fixRequest, fix)
                    break
                case 'copy_node':
                    resp = new NodeCopyProcessor(sharedData, autoFixLogs).apply(fixRequest, fix)
                    break
                case 'property':
                    resp = new PropertyProcessor(sharedData, autoFixLogs).apply(fixRequest, fix)
                    break
                case 'custom_script':
                    resp = new CustomScriptProcessor(sharedData, autoFixLogs).apply(fixRequest, fix)
                    break
                default:
                    log.warn("Invalid fix type - ${fix.type}")
            }

            sharedData.setProperty('DATA', resp)
        }

        return autoFixLogs
    }

    @Override
    void fixAll(FixAllRequest fixAllRequest) {
        try {
            MuleRuleFixAll muleRuleFixAll = new MuleRuleFixAll()
            muleRuleFixAll.fixAll(fixAllRequest)
        } catch (Exception e) {
            log.error('Error fixing all Mule issues', e)
        }
    }

    @Override
    Object analyzeProject(FixAllRequest fixAllRequest) {
        IZMuleScanner izMuleScanner = new IZMuleScanner(fixAllRequest.rules, fixAllRequest.scanRequest)
        return izMuleScanner.scanProject(new File(fixAllRequest.fixRequest.getProjectRootDirectory()))
    }

    @Override
    Object fixIssue(FixAllRequest fixAllRequest, ScanResult scanResult) {
        try {
            updateFixRequest(fixAllRequest, scanResult)
            MuleRuleFix muleRuleFix = new MuleRuleFix()
            def resp = muleRuleFix.apply(fixAllRequest.fixRequest)
            if (resp != null) log.info((fixAllRequest.fixRequest.preview ? '[PREVIEW] ' : '') + resp.join(','))
        } catch (Exception e) {
            e.printStackTrace()
            log.error("Error applying fix for rule - ${fixAllRequest.getFixRequest().getRuleKey()} ${e.getMessage()}")
        }
    }
}
