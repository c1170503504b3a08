/*
 * Reads the license status and JSON config through a GraphQL query and answers which modules it
 * enables; each call fetches the license afresh from the server.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

import groovy.json.JsonSlurper

class LicenseAPIService {

    static final String ACTIVE_KEY = "Active"

    static def getLicenseDetails(Context context) {
        String json = """
            {
                "operationName":"license",
                "query":"query license{  license {  status config }  }"
            }
        """
        def license = GraphQLClient.executeRequest(json, context)
        license = license.data.license
        return license
    }

    static def getLicenseModules(Context context) {
        def license = getLicenseDetails(context)
        if(license.status != ACTIVE_KEY)
            return []
        // config arrives as a JSON string, so it is parsed here; an inactive license returns
        // before this parse and yields an empty list.
        def config = new JsonSlurper().parseText(license.config)
        return config.modules
    }

    static def isLicenseValid(String module, Context context) {
        def license = getLicenseDetails(context)
        def config = new JsonSlurper().parseText(license.config)
        // True only when the license status is Active and its modules list contains module.
        return license.status == ACTIVE_KEY && config.modules.contains(module)
    }
}
