/*
 * Turns an analyzer's scan results into issues and publishes metrics for one scan.
 * calculateAndPublishMetrics fetches the metric definitions for the active metric profile. It
 * copies the analysis's parsed configuration into a Binding used by a single GroovyShell, and
 * builds the issue list through convertToFalconIssues. It then publishes per-file metrics for Mule
 * XML files, per-file issue metrics for each scanned file, and project-level metrics. Last comes
 * an aggregate publication that also carries the list handed to the per-file metric calls. Any
 * exception is logged through the scan context's logger rather than thrown.
 */
package com.obmevan.falcon.scan.core.util

import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Issue
import com.obmevan.agent.job.util.services.MetricAPIService
import com.obmevan.agent.job.util.services.MetricService
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.scan.Language
import com.obmevan.falcon.scan.core.services.ScanService

import org.apache.commons.io.FileUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Utility class for handling metrics calculation, issue conversion and metrics publication
 */
class MetricsUtil {

    /**
     * Key in the RULE_SETTINGS map whose value is a regex tested against an issue's whole file
     * path.
     */
    static final String RESULTS_EXCLUSION_REGEX = "RESULTS_EXCLUSION_REGEX"

    private static final transient Logger log = LoggerFactory.getLogger(MetricsUtil.class.getName())

    static calculateAndPublishMetrics(Analysis analysis, ScanContext scanContext, File projectDir, Language language) {
        try {
            final metrics = MetricAPIService.getMetrics(scanContext.getContext(), scanContext.config.activeProfiles.metricProfileId)
            def aggregatedMetrics = []

            // Each parsed configuration entry becomes a variable that scripts run by the shell can
            // read; a null configuration leaves the binding empty.
            Binding sharedData = new Binding()
            analysis.parsedConfiguration?.each { sharedData.setProperty(it.key, it.value) }

            List<Issue> issues = convertToFalconIssues(analysis, scanContext, projectDir)

            GroovyShell shell = new GroovyShell(sharedData)
            Context context = scanContext.getContext()
            // Only the 'mule' language gets file metrics; src/main/mule is preferred, src/main/app
            // is the fallback, and if neither exists no file metrics are published.
            if (language.toString() in ['mule']) {
                def muleDir = new File(projectDir, "src/main/mule")
                if (!muleDir.exists()) {
                    muleDir = new File(projectDir, 'src/main/app')
                }
                if (muleDir.exists()) {
                    // Searches recursively for .xml files; each path is made relative to the Mule
                    // paths so it lines up with issue targets.
                    def xmlFiles = FileUtils.listFiles(muleDir, ["xml"] as String[], true)
                    xmlFiles.each { file ->
                        def relativePath = ScanService.getRelativeMulePath(ScanService.getMulePaths(projectDir), file.getAbsolutePath()).toString()
                        def fileMetrics = MetricService.getFileMetrics(metrics, shell,
                                scanContext.config.scanProfileId, aggregatedMetrics, file, relativePath)
                        MetricAPIService.publishScanMetrics(fileMetrics, context)
                    }
                }
            } else {
                log.debug("No language specific file metric definitions")
            }
            analysis.scanResults?.each { file, res ->
                def relativeFile = ScanService.getRelativeMulePath(ScanService.getMulePaths(projectDir), file).toString()
                // Matches issues to this file by target, which convertToFalconIssue computes with
                // the same relative-path call.
                def fileIssues = issues.findAll { it.target == relativeFile }
                def fileIssueMetrics = MetricService.getIssueMetrics(fileIssues,
                        scanContext.config.scanProfileId, metrics, relativeFile)
                MetricAPIService.publishScanMetrics(fileIssueMetrics, context)
            }
            def projectIssueMetrics = MetricService.getIssueMetrics(issues, scanContext.config.scanProfileId,
                    metrics)
            def projectMetrics = MetricService.getProjectMetrics(metrics, shell, scanContext.config.scanProfileId)
            def restOfMetrics = MetricService.getRestOfMetrics(metrics, shell, scanContext.config.scanProfileId)
            def finalProjectMetrics = []
            finalProjectMetrics.addAll(projectIssueMetrics)
            finalProjectMetrics.addAll(projectMetrics)
            finalProjectMetrics.addAll(restOfMetrics)
            // Project metrics are published once without the aggregated list; that list is then
            // appended and everything is sent again as aggregate metrics, whose result is
            // returned.
            MetricAPIService.publishScanMetrics(finalProjectMetrics, context)
            finalProjectMetrics.addAll(aggregatedMetrics)
            return MetricAPIService.publishScanAggMetrics(finalProjectMetrics, context)
        } catch (e) {
            // On failure the method returns whatever the logger call returns instead of a
            // publication result.
            return scanContext.logger.log("Error calculating metrics " + e.message, "ERROR", e)
        }
    }

    static List<Issue> convertToFalconIssues(Analysis analysis, ScanContext scanContext, File projectDir) {
        List<Issue> issues = []
        def fileUris = ScanService.getMulePaths(projectDir)
        // Each file's issue list is merged into one flat list; null scan results give an empty
        // list, and excluded issues (null) are dropped.
        analysis.scanResults?.values()?.flatten()?.each { analyzerIssue ->
            def issue = convertToFalconIssue(analyzerIssue, scanContext, fileUris)
            if (issue) {
                issues.add(issue)
            }
        }
        return issues
    }

    static Issue convertToFalconIssue(analyzerIssue, ScanContext scanContext, fileUris) {
        // A missing config or RULE_SETTINGS skips exclusion; ==~ needs a full match, so ".*test.*"
        // excludes "src/test/a.xml" while "test" does not.
        Map ruleSettings = scanContext.config?.get("RULE_SETTINGS")
        // Issues in files matching the configured exclusion regex are skipped
        if (ruleSettings && ruleSettings.containsKey(RESULTS_EXCLUSION_REGEX) && (analyzerIssue.filePath ==~ ruleSettings.get(RESULTS_EXCLUSION_REGEX))) {
            return null
        }
        // Every converted issue starts with status OPEN and a target relative to the Mule paths.
        return Issue.builder()
                .ruleId(analyzerIssue.rule.ruleKey)
                .scanProfileId(scanContext.config.scanProfileId)
                .severityId(analyzerIssue.rule.severity)
                .categoryId(analyzerIssue.rule.ruleType)
                .status("OPEN")
                .lineNo(analyzerIssue.lineNumber)
                .target(ScanService.getRelativeMulePath(fileUris, analyzerIssue.filePath).toString())
                .build()
    }
}
