package com.obmevan.analyzer.core.fix

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.AutoFixLog
import com.obmevan.analyzer.core.dto.FixAllRequest
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.utils.Generated

abstract class RuleFix {

    abstract List<AutoFixLog> apply(FixRequest fixRequest)

    abstract void fixAll(FixAllRequest fixAllRequest)

    abstract def analyzeProject(FixAllRequest fixAllRequest)

    abstract def fixIssue(FixAllRequest fixAllRequest, ScanResult issue)

    def updateFixRequest(FixAllRequest fixAllRequest, ScanResult scanResult) {
        fixAllRequest.fixRequest.lineNumber = scanResult.getLineNumber() + ""

        fixAllRequest.fixRequest.projectType = scanResult.getProjectType()
        fixAllRequest.fixRequest.projectVersion = scanResult.getProjectVersion()
        fixAllRequest.fixRequest.projectSettings = fixAllRequest.scanRequest.getProjectSettings()

        fixAllRequest.fixRequest.fileLocation = scanResult.getFilePath()
        fixAllRequest.fixRequest.id = scanResult.getId()

        fixAllRequest.fixRequest.ruleKey = scanResult.getRule().getRuleKey()
        if (fixAllRequest.rulesMap && fixAllRequest.rulesMap.containsKey(scanResult.getRule().getRuleKey())) {
            return (fixAllRequest.fixRequest.fixDefinition = fixAllRequest.rulesMap.get(scanResult.getRule().getRuleKey()).fixCode)
        }
        return null
    }

    @Generated
    def getNextIssue(int index, List results, Collection resolved, FixAllRequest fixAllRequest) {
        if (results.isEmpty() || results.size() <= index) {
            return null
        }
        ScanResult result = results.get(index)
        Rule rule = result.getRule()
        if (resolved.contains(result) || !rule.getHasFix() || fixAllRequest.checkRuleSeverity(rule.getSeverity()) ||
                fixAllRequest.checkRuleType(rule.getRuleType()) || fixAllRequest.checkRuleTags(rule.getTags())) {
            index++
            return getNextIssue(index, results, resolved, fixAllRequest)
        } else {
            return [result: result, index: index]
        }
    }

    @Generated
    protected def fixAll(Analysis analysis, int counter, int size, resolved, FixAllRequest fixAllRequest) {
        def results = analysis.getScanResults().values().flatten()
        if (results.isEmpty() || size == counter) {
            return null
        }
        def nextIssue = getNextIssue(0, results, resolved, fixAllRequest)
        if (!nextIssue) return
        ScanResult issue = nextIssue.result
        fixIssue(fixAllRequest, issue)
        resolved.add(issue)
        counter++
        def newAnalysis = analyzeProject(fixAllRequest)
        return fixAll(newAnalysis, counter, size, resolved, fixAllRequest)
    }

    @Generated
    protected def fixAll(Collection results, int counter, int nextIssueCounter, int size, resolved, FixAllRequest fixAllRequest) {
        if (results.isEmpty() || size == counter) {
            return null
        }
        def nextIssue = getNextIssue(nextIssueCounter, results, resolved, fixAllRequest)
        if (!nextIssue) return
        ScanResult issue = nextIssue.result
        nextIssueCounter = nextIssue.index + 1
        fixIssue(fixAllRequest, issue)
        resolved.add(issue)
        counter++
        return fixAll(results, counter, nextIssueCounter, size, resolved, fixAllRequest)
    }
}
