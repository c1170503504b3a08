/*
 * Reads the MUnit JSON coverage report under a project directory and turns it into metric records:
 * one per file, one per flow with its file as parent, and one per flow holding its line details as
 * a JSON string. The report's overall coverage becomes a single aggregate record. Both lists are
 * published through inherited methods, and then the scan's codeCoverage stat is set for the
 * profile id read from the context. If the report file is absent, a zero aggregate and a zero stat
 * are sent instead.
 */
package com.obmevan.falcon.scan.core.coverage.mule

import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.services.ScanAPIService
import com.obmevan.falcon.scan.core.coverage.CodeCoverage
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class MuleMunitCodeCoverage extends CodeCoverage {
    static final String SCAN_PROFILE_ID = "scanProfileId"
    /**
     * Number of decimal places kept whenever a coverage value is rounded.
     */
    static final int ROUND_OFF = 2
    static final String MUNIT_REPORT_PATH = "target/site/munit/coverage/munit-coverage.json"
    static final String CODE_COVERAGE_METRIC_ID = "iz_code_coverage_mule"
    static final String FLOW_COVERAGE_METRIC_ID = "iz_method_coverage_mule"
    static final String LINE_COVERAGE_METRIC_ID = "iz_line_coverage_mule"

    MuleMunitCodeCoverage(Context context) {
        super(context)
    }

    @Override
    void parse(File path) {
        // The report is looked up relative to the directory passed in, not the working directory.
        File coverageReportPath = new File(path, MUNIT_REPORT_PATH)
        def metricsAggregate = []

        // The early return means no per-file metrics are published, only the zero aggregate and
        // zero stat.
        if (!coverageReportPath.exists()) {
            context.logger.log("Mule Coverage report not found", "INFO")
            metricsAggregate.add([
                    metricId     : CODE_COVERAGE_METRIC_ID,
                    scanProfileId: context.get(SCAN_PROFILE_ID),
                    numValue     : 0
            ])
            publishAggregateMetric(metricsAggregate)
            ScanAPIService.updateScanStatByProfileId(context.get(SCAN_PROFILE_ID), ["codeCoverage": 0], context)
            return
        }

        def report = new JsonSlurper().parse(coverageReportPath)

        // Per-file coverage, then per-flow coverage and line details of each file
        List metrics = []
        // The safe call means a report without a files entry yields no per-file records, yet the
        // aggregate is still published.
        report.files?.each { file ->
            metrics.add([
                    metricId     : CODE_COVERAGE_METRIC_ID,
                    scanProfileId: context.get(SCAN_PROFILE_ID),
                    numValue     : file.coverage.round(ROUND_OFF),
                    target       : file.name
            ])
            file.flows?.each { flow ->
                metrics.add([
                        metricId     : FLOW_COVERAGE_METRIC_ID,
                        scanProfileId: context.get(SCAN_PROFILE_ID),
                        numValue     : flow.coverage.round(ROUND_OFF),
                        target       : flow.name,
                        parent       : file.name
                ])

                // Groovy truth skips flows whose lines are null or empty, so those flows get no
                // line record.
                if (flow.lines) {
                    // The line details are serialised so they can travel in strValue instead of
                    // numValue.
                    String lines = JsonOutput.toJson(flow.lines)
                    metrics.add([
                            metricId     : LINE_COVERAGE_METRIC_ID,
                            scanProfileId: context.get(SCAN_PROFILE_ID),
                            strValue     : lines,
                            target       : flow.name,
                            parent       : file.name
                    ])
                }

            }
        }

        metricsAggregate.add([
                metricId     : CODE_COVERAGE_METRIC_ID,
                scanProfileId: context.get(SCAN_PROFILE_ID),
                numValue     : report.coverage.round(ROUND_OFF)
        ])

        publishFileMetric(metrics)
        publishAggregateMetric(metricsAggregate)
        // The same rounded overall value as the aggregate record is written to the scan stat.
        ScanAPIService.updateScanStatByProfileId(context.get(SCAN_PROFILE_ID), ["codeCoverage": report.coverage.round(ROUND_OFF)], context)
    }
}
