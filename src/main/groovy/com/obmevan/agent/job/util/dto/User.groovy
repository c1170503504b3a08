/*
 * Plain user data object, built via a generated builder, with generated toString and id-based
 * equality.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class User {
    /**
     * The only property, so equals and hashCode compare users by id alone.
     */
    String id = '1001'
}
