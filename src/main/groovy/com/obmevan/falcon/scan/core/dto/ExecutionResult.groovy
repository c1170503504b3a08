/*
 * Holds a scan id and its quality gate status, built through a generated fluent builder.
 */
package com.obmevan.falcon.scan.core.dto

import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
class ExecutionResult {
    String scanId
    String qualityGateStatus
}
