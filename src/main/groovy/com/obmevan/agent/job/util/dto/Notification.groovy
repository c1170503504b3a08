/*
 * Holds one notification's severity, title, description and config map; Groovy transforms generate
 * its builder, toString, equals and hashCode from these properties.
 */
package com.obmevan.agent.job.util.dto

import com.obmevan.agent.job.util.constants.NotificationSeverity
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

/**
 * DefaultStrategy adds a static builder() whose chained setters feed build(), which creates the
 * instance.
 */
@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class Notification {

    NotificationSeverity severity
    String title
    String description
    /**
     * The map is untyped, so keys and values go unchecked.
     */
    Map config
}
