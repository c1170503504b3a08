/*
 * Builds a GraphQL mutation that creates a role holding every permission for one organization. It
 * sends the mutation through GraphQLClient with the caller's Context and returns the created role
 * node from the response.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

/**
 * Set of methods to perform actions like role creation
 * over Role's Api
 */
class RoleAPIService {

    /**
     * Create role for organization
     * @param roleName
     * @param orgId
     * @param type
     * @param context
     * @return
     */
    static def createRoles(String roleName, String orgId, String type, Context context) {
        // The GraphQL variable markers $type and $request are escaped so Groovy leaves them for
        // the server; only ${type}, ${roleName} and ${orgId} are interpolated into the text.
        String json = """
            {
                "operationName":"createRoleWithAllPermissions",
                "variables":
                    {
                        "type": "${type}",
                        "request": {
                            "name": "${roleName}",
                            "organizationId": "${orgId}"
                        }
                    },
                "query":"mutation createRoleWithAllPermissions(\$type: String, \$request: UpdateRoleInput!) { createRoleWithAllPermissions(type: \$type, request: \$request) { id } }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Only the createRoleWithAllPermissions node is returned, a map holding the new role's id.
        return jsonResp.data.createRoleWithAllPermissions
    }
}
