/*
 * Holds a job's result as three strings, with generated builder, toString, equals and hashCode
 * over them.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class JobOutput {
    String status
    String errorMessage
    String response
}
