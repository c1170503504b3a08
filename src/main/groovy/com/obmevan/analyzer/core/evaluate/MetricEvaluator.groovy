/*
 * Computes metrics at file or project scope. It filters the metric set by type through
 * MetricsLoader, then sends each metric to a Groovy evaluator or to a calculator class. Every call
 * writes into the one metricResults map owned by the instance, so results from earlier calls stay
 * in it and each call returns that same map.
 */
package com.obmevan.analyzer.core.evaluate

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Metric
import com.obmevan.analyzer.core.metric.MetricCalculator
import com.obmevan.analyzer.core.rules.MetricsLoader
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MetricEvaluator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MetricEvaluator.class)
    Analysis analysis
    Map<String, Object> metricResults

    MetricEvaluator(Analysis analysis) {
        this.analysis = analysis
        metricResults = [:]
    }

    Map<String, Object> evaluateFileMetrics(Collection<Metric> metrics, String filePath) {
        Collection fileMetrics = MetricsLoader.getMetricsByType(metrics, "file")
        return evaluate(fileMetrics, filePath)
    }

    Map<String, Object> evaluateProjectMetrics(Collection<Metric> metrics) {
        Collection projectMetrics = MetricsLoader.getMetricsByType(metrics, "project")
        // Project metrics are evaluated with a null file path.
        evaluate(projectMetrics, null)
    }

    Map<String, Object> evaluate(Collection<Metric> metrics, String filePath) {
        // A null or empty collection leaves the accumulated map unchanged.
        if(!metrics) return metricResults
        // One Groovy evaluator serves every metric in this call, all bound to the same file path.
        MetricGroovyRuleEvaluator evaluator = new MetricGroovyRuleEvaluator(analysis, metricResults, filePath)
        metrics.each { metric ->
            try {
                // Groovy definitions are evaluated by script, metric classes are instantiated by name
                switch (metric.getDefinitionType()) {
                    case "groovy":
                        evaluator.evaluate(metric)
                        break
                    case "metric_class":
                        // Loaded by name and built through a no-argument constructor; the
                        // calculator writes its own entries into metricResults.
                        MetricCalculator metricCalculator = Class.forName(metric.getCalculatorClass()).newInstance()
                        metricCalculator.calculate(analysis, metric, filePath, metricResults)
                        break
                    // A missing or unknown definition type is handled as a Groovy definition.
                    default:
                        evaluator.evaluate(metric)
                }
            } catch (Exception e) {
                // A failing metric is logged and skipped, so the remaining metrics still run.
                LOGGER.error("Error evaluating metrics $metric", e)
            }
        }
        metricResults
    }
}
