/*
 * Base for code coverage readers: a subclass parses a project's coverage report and publishes
 * per-file and aggregate metric records through the metric API with the context it was made with.
 */
package com.obmevan.falcon.scan.core.coverage

import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.services.MetricAPIService

abstract class CodeCoverage {
    Context context

    CodeCoverage(Context context) {
        this.context = context
    }

    abstract void parse(File path)

    def publishFileMetric(List metrics) {
        return MetricAPIService.publishScanMetrics(metrics, context)
    }

    def publishAggregateMetric(List metrics) {
        return MetricAPIService.publishScanAggMetrics(metrics, context)
    }
}
