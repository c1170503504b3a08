/*
 * Creates a notification through a GraphQL mutation, tagging it with a module key, event id and
 * identifier; failures are logged and swallowed, so the caller gets null instead of an exception.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Notification

import groovy.json.JsonGenerator
import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

@Slf4j
class NotificationAPIService {

    static def createNotification(Notification notification, String moduleKey, String eventId, String identifier, Context context) {
        try {
            log.debug("Creating notification " + notification)
            // Null fields of the notification are dropped from the request, so unset fields are
            // omitted rather than sent as null.
            def generator = new JsonGenerator.Options().excludeNulls().build()
            // The three string arguments are converted with toString before encoding, so a null
            // one throws and lands in the catch below.
            String json = """
            {
                "operationName":"createNotification",
                "variables":
                    {
                         "moduleKey": ${JsonOutput.toJson(moduleKey.toString())},
                         "eventId": ${JsonOutput.toJson(eventId.toString())},
                         "identifier": ${JsonOutput.toJson(identifier.toString())},
                         "request": ${generator.toJson(notification)}
                    },
                "query":"mutation createNotification(\$moduleKey: String!, \$eventId: String!, \$identifier: String!, \$request: UpdateNotificationInput!) {  createNotification(moduleKey: \$moduleKey, eventId: \$eventId, identifier: \$identifier, request: \$request)   }"
            }
        """
        return GraphQLClient.executeRequest(json, context)
        } catch(Exception e) {
            log.error("Error sending notification", e)
        }
    }
}
