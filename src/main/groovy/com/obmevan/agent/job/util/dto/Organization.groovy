/*
 * Holds an organization's fields and turns them into an API request map; the builder, string form
 * and equality come from Groovy annotations.
 */
package com.obmevan.agent.job.util.dto

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder

@Builder
@ToString
@EqualsAndHashCode
class Organization {

    String id
    String extId
    String parentOrgId
    String name
    def createRoles

    def getAPIRequest(Context context) {
        // A Groovy map literal is a LinkedHashMap, so keys keep this insertion order.
        def data = [:]

        // Null fields are still put in the map, with null values.
        data.id = id
        data.extId = extId
        data.name = name
        data.parentOrgId = parentOrgId

        // createRoles is only sent when it is truthy
        if (createRoles) {
            data.createRoles = createRoles
        }

        data
    }

}
