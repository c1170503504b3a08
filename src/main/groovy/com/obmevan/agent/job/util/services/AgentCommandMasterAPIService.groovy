/*
 * Reads and updates an agent's pending command queue over GraphQL. getPendingCommands pulls the
 * oldest pending commands a page at a time, and updateAgentCommand writes a change back to one
 * command by id.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

import groovy.json.JsonOutput

class AgentCommandMasterAPIService {

    /**
     * Ordered by createdAt ascending with a fixed limit of 10, so offset 0 gives the first ten and
     * offset 10 the next; filters is declared but left out of variables.
     */
    static def getPendingCommands(String agentId, Context context, Integer offset = 0) {
        String json = """
            {
                "operationName":"pendingCommands",
                "variables": {
                    "agentId": "${agentId}",
                    "paginate": {
                        "orderBy": "createdAt",
                        "dir": "asc",
                        "limit": 10,
                        "offset": ${offset}
                    }
                },
                "query":"query pendingCommands(\$agentId: String!, \$paginate: Paginate, \$filters: [Filter]) { pendingCommands(agentId: \$agentId, paginate: \$paginate, filters: \$filters) { data { id status config command }  } }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.pendingCommands
    }

    /**
     * input is serialized by JsonOutput.toJson, so a map such as [status: 'DONE'] is sent as
     * {"status":"DONE"}.
     */
    static def updateAgentCommand(Context context, String id, def input) {
        String json = """
            {
                "operationName":"updateAgentCommand",
                "variables":
                    {
                        "id": "${id}",
                        "input": ${JsonOutput.toJson(input)}
                    },
                "query":"mutation updateAgentCommand(\$id: String!, \$input: UpdateAgentCommandMasterInput!) { updateAgentCommand(id : \$id, input: \$input) { id, config }  }"
            }
        """
        return GraphQLClient.executeRequest(json, context)
    }
}
