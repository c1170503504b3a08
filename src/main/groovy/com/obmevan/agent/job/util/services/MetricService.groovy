/*
 * Builds metric records for a scan profile. Issue counts are grouped by severity and category.
 * File, project and remaining metrics take their values from Groovy rule scripts run in a shell
 * the caller passes in. The three getters filter metric definitions by componentType, skip
 * internal ones, and hand them to calculateMetrics, which runs each rule through evaluateRule and
 * returns one result map per metric. File metrics are also folded into a caller-owned
 * aggregatedMetrics list, which is changed in place on every call.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.dto.Issue

import groovy.util.logging.Slf4j

@Slf4j
class MetricService {

    static final String PROJECT_KEY = "PROJECT"
    static final String FILE_KEY = "FILE"

    /**
     * Counters are only reported when a metric whose metric.key equals the counter name exists.
     * For example, if no metric has key iz_info_issues, that count is dropped, while a matching
     * counter of zero is still reported.
     */
    static getIssueMetrics(List<Issue> issues, String scanProfileId, metrics, target = null) {

        def issueMetrics = [
                iz_total_issues           : 0,
                iz_minor_issues           : 0,
                iz_info_issues            : 0,
                iz_major_issues           : 0,
                iz_blocker_issues         : 0,
                iz_critical_issues        : 0,
                iz_total_vulnerabilities  : 0,
                iz_total_bugs             : 0,
                iz_total_code_smells      : 0,
                iz_total_security_hotspots: 0
        ]

        issues.each {

            issueMetrics.iz_total_issues += 1

            // A severity or category code not listed in these cases raises only iz_total_issues.
            switch (it.severityId) {
                case "RS002":
                    issueMetrics.iz_minor_issues += 1
                    break

                case "RS003":
                    issueMetrics.iz_info_issues += 1
                    break

                case "RS001":
                    issueMetrics.iz_major_issues += 1
                    break

                case "RS005":
                    issueMetrics.iz_blocker_issues += 1
                    break

                case "RS004":
                    issueMetrics.iz_critical_issues += 1
                    break
            }

            switch (it.categoryId) {
                case "RC001":
                    issueMetrics.iz_total_vulnerabilities += 1
                    break

                case "RC002":
                    issueMetrics.iz_total_bugs += 1
                    break

                case "RC004":
                    issueMetrics.iz_total_code_smells += 1
                    break

                case "RC003":
                    issueMetrics.iz_total_security_hotspots += 1
                    break
            }
        }

        def finalMetrics = []
        issueMetrics.each { key, value ->
            def dbMetric = metrics.find { e -> e.metric.key == key }

            if (dbMetric) {
                def aggMetric = [:]
                aggMetric.metricId = dbMetric.metric.id
                aggMetric.scanProfileId = scanProfileId
                aggMetric.numValue = value
                // A null or empty target leaves the key out of the map.
                if (target) {
                    aggMetric.target = target
                }
                finalMetrics.add(aggMetric)
            }
        }

        finalMetrics
    }

    static getFileMetrics(metrics, GroovyShell shell, String scanProfileId, List aggregatedMetrics, File file, String relativePath = null) {

        def fileMetrics = metrics.findAll { it.metric.componentType == FILE_KEY && !it.metric.isInternal }

        // Rule scripts read the file through this shell property, so it has to be set before the
        // rules are evaluated. It stays on the shell after the call returns.
        shell.setProperty("METRIC_FILE", file.getAbsolutePath())

        calculateMetrics(shell, scanProfileId, fileMetrics, relativePath ? relativePath : file.getAbsolutePath(), aggregatedMetrics)
    }

    static getProjectMetrics(metrics, GroovyShell shell, String scanProfileId) {

        def projectMetrics = metrics.findAll { it.metric.componentType == PROJECT_KEY && !it.metric.isInternal }

        calculateMetrics(shell, scanProfileId, projectMetrics)
    }

    /**
     * A metric with a null componentType is also selected here.
     */
    static getRestOfMetrics(metrics, GroovyShell shell, String scanProfileId) {

        def projectMetrics = metrics.findAll { it ->
            it.metric.componentType != PROJECT_KEY &&
                    it.metric.componentType != FILE_KEY &&
                    !it.metric.isInternal
        }

        calculateMetrics(shell, scanProfileId, projectMetrics)
    }

    /**
     * Each metric is handled on its own. An exception is logged and that metric is left out of the
     * results. Its aggregate entry may already have been added to aggregatedMetrics, because the
     * entry is created before the rule runs.
     */
    static calculateMetrics(GroovyShell shell, String scanProfileId, metrics, String target = null, List aggregatedMetrics = null) {

        def metricResults = []

        metrics.each { metric ->

            try {

                def metricResult = [:]
                if (target) {
                    metricResult.target = target
                }
                metricResult.metricId = metric.metric.id
                metricResult.scanProfileId = scanProfileId

                // Find the already calculated aggregated metric
                def aggMetric = null
                // Aggregates are matched by metricId. A new entry copies metricResult, so it keeps
                // the target and scanProfileId of the call that created it.
                if (aggregatedMetrics != null) {
                    def existingMetric = aggregatedMetrics.find { it.metricId == metric.metric.id }
                    if (existingMetric) {
                        aggMetric = existingMetric
                    } else {
                        aggMetric = [:]
                        aggMetric.putAll(metricResult)
                        aggregatedMetrics.add(aggMetric)
                    }
                }

                switch (metric.metric.dataType) {

                    case "NUMBER":

                        def numValue = evaluateRule(shell, metric)

                        metricResult.numValue = numValue

                        if (aggMetric) {
                            // Null values count as 0 when summing. For example, files giving 3,
                            // null and 4 leave numValue at 7.
                            aggMetric.numValue = aggMetric.numValue ?: 0
                            aggMetric.numValue += numValue ? numValue : 0
                        }

                        break

                    case "BOOLEAN":
                        def boolValue = evaluateRule(shell, metric)

                        metricResult.boolValue = boolValue

                        if (aggMetric) {
                            // Aggregation is a logical OR: once any call yields a truthy value,
                            // the aggregate stays true.
                            if (aggMetric.boolValue == null) {
                                aggMetric.boolValue = false
                            }
                            aggMetric.boolValue = aggMetric.boolValue || boolValue
                        }

                        break

                    case "STRING":
                        def strValue = evaluateRule(shell, metric)

                        metricResult.strValue = strValue

                        if (aggMetric) {
                            // The last value evaluated replaces earlier ones, even when it is
                            // null.
                            aggMetric.strValue = strValue
                        }

                        break

                    default:
                        log.error("Unknown data type :: " + metric.metric.dataType)
                }

                metricResults.add(metricResult)

            } catch (Exception e) {
                log.error("Error calculating metrics for key :: " + metric.metric.key, e)
            }
        }

        metricResults
    }

    static evaluateRule(GroovyShell shell, metric) {

        String ruleDef = metric.metric["metricDef"]
        String metricLanguage = "metricLanguage"
        if (ruleDef) {
            // For a String, Groovy's in is string equality, so only the exact value groovy runs.
            // Any other value, including null, is logged and gives null.
            if (metric.metric[metricLanguage] in "groovy") {
                // The script sees the shell's binding, including properties such as METRIC_FILE.
                return shell.evaluate(ruleDef)
            } else {
                log.error("Invalid metric definition language :: " + metric.metric[metricLanguage])
            }
        }
        // A missing metricDef also gives null, which the NUMBER case adds to the aggregate as 0.
        return null
    }
}
