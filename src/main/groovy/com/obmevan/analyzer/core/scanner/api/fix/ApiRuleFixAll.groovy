/*
 * Repeatedly scans an API project and applies scripted fixes until the issue list empties, stops
 * shrinking or the pass limit is reached. Each pass builds one fix request per fixable issue,
 * finds the matching node in that file's parsed API document, and runs the rule's fix scripts in a
 * GroovyShell against that node. Fix requests and nodes are tracked in maps keyed by the same
 * issue id. Each touched document is regenerated once at the end of the pass.
 */
package com.obmevan.analyzer.core.scanner.api.fix

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.FixAllRequest
import com.obmevan.analyzer.core.dto.FixRequest
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import com.obmevan.analyzer.core.scanner.api.ApiConstants
import com.obmevan.analyzer.core.scanner.api.ApiUtil
import com.obmevan.analyzer.core.scanner.api.IZApisScanner
import com.obmevan.analyzer.core.utils.HttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class ApiRuleFixAll {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiRuleFixAll.class)

    /**
     * Because the check is counter <= maxIterations and counting starts at 0, up to 11 fix passes
     * can run, each followed by a fresh scan.
     */
    static int maxIterations = 10

    /**
     * Starts with prevResultsSize 0, so any non-empty first scan always triggers a fix pass.
     */
    public Object fixAll(FixAllRequest fixAllRequest) {
        fixIssues(fixAllRequest, 0, 0)
    }

    // Rescans and fixes repeatedly until no issues remain, the iteration limit is hit or the issue count stops changing
    public Object fixIssues(FixAllRequest fixAllRequest, Object counter, Object prevResultsSize) {
        // Rescans from disk each time, so the count reflects what the previous pass actually
        // changed; always returns null.
        Analysis analysis = analyzeProject(fixAllRequest)
        def results = analysis.getScanResults().values().flatten()
        if (!results.isEmpty() && counter <= maxIterations && prevResultsSize != results.size()) {
            _fixAll(results, fixAllRequest)
            prevResultsSize = results.size()
            return fixIssues(fixAllRequest, ++counter, prevResultsSize)
        }
        return null
    }

    /**
     * Builds an id such as "api.yaml-R1-12" from file, rule key and line, so issues sharing all
     * three collapse into one map entry and the later one wins.
     */
    public Object getIdForScanResult(ScanResult scanResult) {
        return "${scanResult.getFilePath()}-${scanResult.getRule().ruleKey}-${scanResult.getLineNumber()}".toString()
    }

    public Object _fixAll(Object results, FixAllRequest fixAllRequest) {

        def fixRequests = [:]
        def nodes = [:]
        def apiDocuments = [:]
        // Overwritten by every result, so generateAPI receives the version of the last scan result
        // processed, for all files.
        def projectVersion = null

        results.each {scanResult ->
            try {
                FixRequest fixRequest = new FixRequest()
                fixRequest.lineNumber = scanResult.getLineNumber() + ""
                fixRequest.projectType = scanResult.getProjectType()
                fixRequest.projectVersion = scanResult.getProjectVersion()
                projectVersion = scanResult.getProjectVersion()
                fixRequest.projectSettings = fixAllRequest.scanRequest.getProjectSettings()
                fixRequest.fileLocation = scanResult.getFilePath()
                fixRequest.id = scanResult.getId()
                fixRequest.ruleKey = scanResult.getRule().getRuleKey()

                // A user-supplied fix definition for this rule key overrides the built-in rule's
                // fixes.
                if (fixAllRequest.rulesMap && fixAllRequest.rulesMap.containsKey(scanResult.getRule().getRuleKey())){
                    fixRequest.fixDefinition = fixAllRequest.rulesMap.get(scanResult.getRule().getRuleKey()).fixCode
                }

                Rule fixRule = null

                if (fixRequest.fixDefinition) {
                    fixRule = new Rule()
                    fixRule.fixes = Rule.getFixes(fixRequest.fixDefinition)
                } else {
                    fixRule = ApiConstants.API_BUILT_IN_RULES.get(fixRequest.ruleKey)
                }

                if (fixRule && fixRule.fixes && !fixRule.fixes.isEmpty()) {
                    fixRequest.rule = fixRule
                } else {
                    // Inside the each closure, return only skips this scan result and moves on to
                    // the next.
                    return
                }

                Rule rule = scanResult.getRule()

                // ignore the defects:
                //      - without fix
                //      - of severity marked to be ignored by user
                //      - of type marked to be ignored by users
                //      - with tags marked to be ignored by users
                if (!rule.getHasFix()
                        || fixAllRequest.checkRuleSeverity(rule.getSeverity())
                        || fixAllRequest.checkRuleType(rule.getRuleType())
                        || fixAllRequest.checkRuleTags(rule.getTags())) {
                    return
                }

                String scanId = getIdForScanResult(scanResult)

                // Stored before the node lookup, but only entries that also get a node in nodes
                // are applied later.
                fixRequests.put(scanId, fixRequest)

                // Passing the already-cached document for this file keeps every fix working on the
                // same parsed tree, so edits accumulate rather than being lost.
                def webDoc = APIFixUtil.findNodeById(fixRequest, apiDocuments.get(fixRequest.fileLocation))

                if (webDoc.node) {
                    nodes.put(scanId, [node: webDoc.node, parentNode: webDoc.parentNode])

                    // Only the first document seen for a file is kept; later lookups for the file
                    // reuse it.
                    if (!apiDocuments.containsKey(fixRequest.fileLocation)) {
                        apiDocuments.put(fixRequest.fileLocation, webDoc.apiDocument)
                    }
                }
            } catch (Exception e) {
                // A failure on one result is printed and that result is skipped; the rest of the
                // pass continues.
                e.printStackTrace()
            }
        }

        // Configure GroovyShell attributes
        Binding sharedData = new Binding()
        sharedData.setProperty("PROJECT_SETTINGS", fixAllRequest.scanRequest.getProjectSettings())
        sharedData.setProperty("PROJECT_ROOT_DIR", fixAllRequest.fixRequest.getProjectRootDirectory())
        sharedData.setProperty("IS_PREVIEW", fixAllRequest.fixRequest.preview)
        sharedData.setProperty("API_UTIL", ApiUtil.class)
        sharedData.setProperty("HTTP_CLIENT", HttpClient.class)
        sharedData.setProperty("API_FIX_UTIL", ApiUtil.class)

        GroovyShell shell = null

        nodes.each {key, data ->
            def node = data.node
            def parentNode = data.parentNode

            FixRequest fixRequest = fixRequests.get(key)
            try {
                if (fixRequest) {
                    sharedData.setProperty("PROJECT_VERSION", fixRequest.projectVersion)

                    sharedData.setProperty("ISSUE_FILE", new File(fixRequest.fileLocation))

                    // A new shell per request, built over the same Binding.
                    shell = new GroovyShell(sharedData)
                    def resp = null
                    fixRequest.rule.fixes.each { fix ->
                        if (fix.type in "update_node") {

                            sharedData.setProperty("NODE", node)
                            sharedData.setProperty("PARENT_NODE", parentNode)

                            resp = shell.evaluate(fix.code)
                        } else {
                            LOGGER.warn("Invalid fix type - ${fix.type}")
                        }
                        // DATA carries the previous script's return value, so fixes can chain
                        // results; it is also set after skipped fix types.
                        sharedData.setProperty("DATA", resp)
                    }
                }
            } catch (Exception e) {
                e.printStackTrace()
            }
        }

        // Each touched document is written back once, after all its nodes were changed.
        apiDocuments.each {file, webDoc ->
            APIFixUtil.generateAPI(file, projectVersion, webDoc)
        }
    }

    public Object analyzeProject(FixAllRequest fixAllRequest) {
        IZApisScanner izApisScanner = new IZApisScanner(fixAllRequest.rules, fixAllRequest.scanRequest)
        // The scan result is returned directly to fixIssues, which reads it as an Analysis.
        izApisScanner.scanProject(new File(fixAllRequest.fixRequest.getProjectRootDirectory()))
    }

    /**
     * Recursively skips results that are already resolved, have no fix or are filtered out by the
     * user. It returns the first eligible result with its index, or null once the list is
     * exhausted.
     */
    public Object getNextIssue(int index, List results, Collection resolved, FixAllRequest fixAllRequest) {
        if (results.isEmpty() || results.size() <= index) {
            return null
        }

        ScanResult result = results.get(index)

        Rule rule = result.getRule()

        if (resolved.contains(result) || !rule.getHasFix()
                || fixAllRequest.checkRuleSeverity(rule.getSeverity())
                || fixAllRequest.checkRuleType(rule.getRuleType())
                || fixAllRequest.checkRuleTags(rule.getTags())) {
            return getNextIssue(++index, results, resolved, fixAllRequest)
        }

        return [result: result, index: index]
    }
}
