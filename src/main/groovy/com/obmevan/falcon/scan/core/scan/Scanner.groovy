/*
 * Runs one language's analyzer scanner over a project directory. canScan asks the scanner, with no
 * rules, whether the directory is a project of that language. scan loads the active rules of the
 * profile DryRun put into the config, scans with them, publishes the metrics and fixes the issues
 * when the config asks for it.
 */
package com.obmevan.falcon.scan.core.scan

import com.obmevan.agent.job.util.services.RuleAPIService
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanRequest
import com.obmevan.analyzer.core.scanner.IZScanner
import com.obmevan.analyzer.core.utils.Constants
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.util.MetricsUtil

class Scanner {
    ScanContext scanContext
    File projectDir
    Language language

    Scanner(ScanContext scanContext, File projectDir, Language language) {
        this.scanContext = scanContext
        this.projectDir = projectDir
        this.language = language
    }

    boolean canScan() {
        return createScanner([]).getMetaData(projectDir)?.isValidProject()
    }

    Analysis scan() {
        def ruleProfileId = scanContext.config.activeProfiles.ruleProfileId
        List<Rule> rules = RuleAPIService.getActiveRules(scanContext.getContext(), ruleProfileId, language.id).collect { toRule(it.rule) }
        Analysis analysis = createScanner(rules).scanProject(projectDir)
        MetricsUtil.calculateAndPublishMetrics(analysis, scanContext, projectDir, language)
        IssueFix.fixAllIssues(scanContext, projectDir.absolutePath, scanContext.config.RULE_SETTINGS, rules, language)
        return analysis
    }

    IZScanner createScanner(List<Rule> rules) {
        ScanRequest scanRequest = new ScanRequest(scanContext.config.RULE_SETTINGS as Map)
        scanRequest.projectPath = projectDir
        scanRequest.context = scanContext.getContext()
        scanRequest.sharedData.put(Constants.FALCON_MODULE_KEY, scanContext.moduleKey)
        return language.scannerClass.newInstance(rules, scanRequest)
    }

    // Active rule entries carry ids for severity and category; issues are published with those ids.
    // fixCode comes only when the context's queryColumns asks for it.
    static Rule toRule(Map rule) {
        return new Rule([ruleKey: rule.id, ruleName: rule.name, severity: rule.severity?.id, ruleType: rule.category?.id,
                         ruleDef: rule.ruleDef, implementationType: rule.ruleLanguage, languageId: rule.languageId, tags: rule.tags,
                         fixCode: rule.fixCode], rule.ruleLanguage)
    }
}
