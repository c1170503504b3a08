/*
 * Carries whether an agent job may run, plus its status, as a value object.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class AgentJobType {
    /**
     * Boxed Boolean, so canRun stays null when the builder never sets it.
     */
    Boolean canRun
    String  status
}
