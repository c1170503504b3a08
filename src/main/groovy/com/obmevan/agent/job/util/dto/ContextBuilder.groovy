/*
 * Groovy generates a chained setter here for each Context property and a build method that creates
 * the Context.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.builder.Builder
import groovy.transform.builder.ExternalStrategy

@Builder(builderStrategy = ExternalStrategy, forClass = Context)
class ContextBuilder {

    ContextBuilder() {
        // token authentication is off unless set explicitly
        isTokenAuth(false)
    }

}
