/*
 * Evaluates a metric's Groovy definition with the inherited shell and stores the value under the
 * metric's key in the caller's results map.
 */
package com.obmevan.analyzer.core.evaluate

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Metric

class MetricGroovyRuleEvaluator extends GroovyRuleEvaluator {
    Map<String, Object> metricResults

    MetricGroovyRuleEvaluator(Analysis analysis, Map<String, Object> metricResults, String filePath) {
        super(analysis, null)
        this.metricResults = metricResults
        // Scripts can read the file path as METRIC_FILE; it is null for project metrics.
        this.sharedData.setProperty("METRIC_FILE", filePath)
    }

    def evaluate(Metric metric) {
        // A missing or empty definition stores nothing.
        if (!metric.definition) return null
        def result = this.shell.evaluate(metric.definition)
        metricResults.put(metric.key, result)
    }
}
