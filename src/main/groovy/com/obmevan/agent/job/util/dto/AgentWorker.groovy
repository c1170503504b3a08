/*
 * Holds two string values, built through a generated static builder(), compared and hashed by both
 * fields.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class AgentWorker {
    /**
     * Either field may stay null when the builder never sets it.
     */
    String id, workerNo
}
