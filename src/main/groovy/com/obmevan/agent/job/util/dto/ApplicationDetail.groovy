/*
 * Holds one application's deployment settings, built through a Groovy-generated builder, and
 * converts them into a request map.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class ApplicationDetail {
    String id
    String status
    String runtimeVersion
    String target
    String region
    String domain
    Boolean isPrivate

    /**
     * Builds a new map of every field except id, so the identifier never enters the body; the
     * context argument is not read.
     */
    def getAPIRequest(Context context) {
        def data = [:]
        data.status = status
        data.runtimeVersion = runtimeVersion
        data.domain = domain
        data.target = target
        data.region = region
        data.isPrivate = isPrivate
        return data
    }
}
