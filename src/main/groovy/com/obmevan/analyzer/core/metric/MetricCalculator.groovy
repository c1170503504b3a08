/*
 * Contract for code that computes one metric of an analysis for a file (null for the project) and
 * puts its value into the shared results map.
 */
package com.obmevan.analyzer.core.metric

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Metric

public interface MetricCalculator {
    void calculate(Analysis analysis, Metric metric, String filePath, Map<String, Object> metricResults)
}
