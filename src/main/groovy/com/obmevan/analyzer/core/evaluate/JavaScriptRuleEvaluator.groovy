/*
 * Runs JavaScript rule definitions in a GraalVM polyglot context and turns the objects a rule
 * returns into ScanResult entries grouped by file path. The constructor builds one context with
 * all host access allowed and binds each parsed configuration entry, except the workflow metadata,
 * as a JS global. evaluate then runs a rule and, for an array result, uses each element's id to
 * find that workflow's metadata, which supplies the file path and line number. The scanResults map
 * comes from the caller and is filled in place.
 */
package com.obmevan.analyzer.core.evaluate

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Rule
import com.obmevan.analyzer.core.dto.ScanResult
import org.graalvm.polyglot.Context

class JavaScriptRuleEvaluator {
    static final String JAVASCRIPT_KEY = "js"
    static final String WORKFLOWS_METADATA_KEY = "WORKFLOWS_METADATA"
    static final String PATH_KEY = "path"
    Map<String, List<ScanResult>> scanResults
    Analysis analysis
    Context context

    JavaScriptRuleEvaluator() {}

    JavaScriptRuleEvaluator(Analysis analysis, Map<String, List<ScanResult>> scanResults) {
        // Set before the context is built so GraalVM does not warn when no JIT compiler is
        // available.
        System.setProperty("polyglot.engine.WarnInterpreterOnly", "false")
        this.context = Context.newBuilder(JAVASCRIPT_KEY)
                .allowAllAccess(true)
                .build()
        this.scanResults = scanResults
        this.analysis = analysis
        // Expose every parsed configuration entry except the workflow metadata to the JS bindings
        analysis.parsedConfiguration.each {
            if(it.key != WORKFLOWS_METADATA_KEY) context.getBindings(JAVASCRIPT_KEY).putMember(it.key, it.value)
        }
    }

    def evaluate(Rule rule) {
        if(!rule.ruleDef) return null
        // The rule body is wrapped in an immediately invoked function so it can use return
        def resp = context.eval(JAVASCRIPT_KEY, """
            (() => {
                ${rule.ruleDef}
            })()
        """)

        // Only array results produce findings; any other result is ignored.
        if(resp.hasArrayElements()) {
            resp = resp.as(List)
            // Returns the converted list of raw elements, not the ScanResults, which reach the
            // caller only through scanResults.
            return resp.each {
                def workflowMetadata = analysis.parsedConfiguration.get(WORKFLOWS_METADATA_KEY).get(it.id)
                int lineNumber = workflowMetadata.index.getOrDefault(it.get(PATH_KEY).toString(), 1)
                def filePath = workflowMetadata.get(PATH_KEY)
                ScanResult scanResult = new ScanResult(rule, lineNumber, filePath, analysis.projectType)
                scanResult.description = it.get("desc")
                addScanResults(filePath, scanResult)
            }
        }
        return null
    }

    /**
     * Creates the list on first use of a path, so findings for the same file accumulate across
     * rules.
     */
    def addScanResults(filePath, scanResult) {
        if(!scanResults.containsKey(filePath)) {
            scanResults.put(filePath, [])
        }
        scanResults.get(filePath).add(scanResult)
    }
}
