/*
 * Carries an HTTP response body and status code, assembled through a generated fluent builder.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
class HttpClientResponse {
    String response
    int statusCode
}
