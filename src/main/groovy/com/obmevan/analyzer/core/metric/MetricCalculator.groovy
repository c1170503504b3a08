/*
 * Contract for code that computes one named metric of an analysis into the supplied Metric, using
 * that metric's configuration map.
 */
package com.obmevan.analyzer.core.metric

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Metric

public interface MetricCalculator {
    void calculate(Analysis analysis, Metric metric, String metricName, Map<String, Object> metricConfiguration)
}
