/*
 * Holds one tag, with a builder, toString and equality generated over all nine properties, and
 * turns its tag fields into a map for a request.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class ApplicationTag {

    String key
    String value
    String type
    String field1
    String field2
    String field3

    String id
    String appId
    String mainAppId

    /**
     * Copies the six tag fields into a new map, leaving out id, appId and mainAppId.
     */
    def getAPIRequest(Context context) {
        def data = [:]

        data.key = key
        data.value = value
        data.type = type
        data.field1 = field1
        data.field2 = field2
        data.field3 = field3

        return data
    }
}
