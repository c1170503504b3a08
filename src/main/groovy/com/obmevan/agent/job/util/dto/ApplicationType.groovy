/*
 * Value object pairing an id with a name; Groovy generates its builder, toString, equals and
 * hashCode.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class ApplicationType {

    String id
    String name

}
