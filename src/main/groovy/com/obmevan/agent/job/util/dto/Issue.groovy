/*
 * Holds one reported finding as plain properties, built through a generated builder and compared
 * by all property values.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder

@Builder
@ToString
@EqualsAndHashCode
class Issue {
    String ruleId
    String severityId
    String categoryId
    String status
    String scanProfileId
    String description
    String target
    Integer lineNo
    /**
     * Untyped, so any object may be stored here, and equality then depends on that object's own
     * equals.
     */
    def details
    def appTagId
}
