/*
 * Does no calculation and leaves metricResults untouched; it only throws AnalyzerException when
 * the metric is named "project", and returns quietly for every other metric.
 */
package com.obmevan.analyzer.core.utils

import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.analyzer.core.dto.Metric
import com.obmevan.analyzer.core.metric.MetricCalculator

class MetricCalculatorImpl implements MetricCalculator {
    @Override
    void calculate(Analysis analysis, Metric metric, String filePath, Map<String, Object> metricResults) {
        if(metric.name == "project"){
            throw new AnalyzerException("Only for test")
        }
    }
}
