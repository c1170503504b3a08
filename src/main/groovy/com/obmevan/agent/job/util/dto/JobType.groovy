/*
 * Value object describing a job type's identity, executor and scheduler binary locations and
 * free-form settings, with a builder, string form and field-based equality.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

/**
 * DefaultStrategy adds a static builder() whose chained setters end in build(); any unset field
 * stays null.
 */
@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class JobType {
    String id
    String name
    String key
    String executorBinaryUrl
    String schedulerBinaryUrl
    Map<String, Object> config
}
