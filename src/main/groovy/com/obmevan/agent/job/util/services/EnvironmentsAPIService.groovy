/*
 * Fetches the environment list from the GraphQL API for the context's organization and user,
 * logging at debug level before and after the call.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

import groovy.util.logging.Slf4j

@Slf4j
class EnvironmentsAPIService {

    static def getUserEnvironments(Context context){

        // The context must have both organization and user set, since this line dereferences both
        // before any request.
        log.debug("Entry getUserEnvironments for org id :: " + context.organization.id + ", user id :: " + context.user.id)

        // The query declares no arguments, and each returned entry carries only the environment's
        // id and extId.
        String json = """
            {
                "operationName":"environments",
                "variables":
                    {
                        "orgId": "${context.organization.id}"
                    },
                "query":"query environments {  environments { environment { id extId  } }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        log.debug("Retrieved environments for user.")

        return jsonResp.data.environments
    }
}
