/*
 * Builds GraphQL request bodies for an agent's lifecycle and sends each through
 * GraphQLClient.executeRequest with a Context. The calls cover looking up an agent, allocating a
 * cloud agent, heartbeats, stopping, sync timestamps, worker status and resets, and log uploads.
 * Every method is static, and only allocateCloudAgent touches shared state, by writing JVM system
 * properties. Values are placed into the JSON text by string interpolation. Each method returns
 * either the whole response or the named field under its data node.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

import java.time.Instant

@Slf4j
class AgentAPIService {

    /**
     * Uses the id carried in the context itself and returns the same whole response as the
     * two-argument form.
     */
    static def getAgentDetails(Context context) {
        AgentAPIService.getAgentDetails(context, context.agent.id)
    }

    /**
     * Fetches one agent with config, status, last heartbeat, total executors, schedulers and
     * workers; the result is the whole response, not just the agent field.
     */
    static def getAgentDetails(Context context, String agentId) {
        String json = """
            {
                "operationName":"agent",
                "variables":
                    {
                        "id": "${agentId}"
                    },
                "query":"query agent(\$id: String!) {  agent(id: \$id) {  id name config lastHeartBeat status totalExecutors agentSchedulers { id lastHeartBeat } agentWorkers { id workerNo isEnabled } }  }"
            }
        """

        try {
            return GraphQLClient.executeRequest(json, context)
        }catch (Exception e) {
            // Any exception from the request is logged with its cause and handed on to the caller.
            log.error("Error fetching details of agent ${agentId}", e)
            throw e
        }
    }

    static def allocateCloudAgent(String macId) {
        String json = """
            {
                "operationName":"allocateCloudAgent",
                   "variables":
                    {
                        "macId": "${macId}"
                    },
                "query":"mutation allocateCloudAgent(\$macId: String!) {  allocateCloudAgent(macId: \$macId) { id secret  }  }"
            }
        """

        // temporary credentials until the cloud agent has been allocated
        def currMillis = System.currentTimeMillis()+""
        // Both properties get the same millisecond count as text, and they are set before
        // initializeAgent builds the Context this request is sent with.
        System.setProperty("app.agent.id", currMillis)
        System.setProperty("app.agent.token", currMillis)

        def context = AgentService.initializeAgent()
        // Unlike the other calls, this one passes a third argument and uses a freshly initialized
        // context rather than one from a caller.
        def jsonResp = GraphQLClient.executeRequest(json, context, "allocate-agent")
        return jsonResp.data.allocateCloudAgent
    }

    static def updateAgentHeartBeat(Context context) {
        String json = """
            {
                "operationName":"updateAgentHeartBeat",
                   "variables":
                    {
                        "id": "${context.agent.id}"
                    },
                "query":"mutation updateAgentHeartBeat(\$id: String!) {  updateAgentHeartBeat(id: \$id) { id agentJobTypes { id isMaster jobTypeId } agentWorkers { id workerNo status isEnabled } }  }"
            }
        """
        // The reply carries the agent's job types with their master flag and its workers with
        // status and enabled flag.
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.updateAgentHeartBeat
    }

    static def stopAgent(Context context) {
        String json = """
            {
                "operationName":"stopAgent",
                   "variables":
                    {
                        "id": "${context.agent.id}"
                    },
                "query":"mutation stopAgent(\$id: String!) {  stopAgent(id: \$id) { id }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.stopAgent
    }

    /**
     * The date text goes unchanged into a DateTime variable; lasySyncTime must match the
     * mutation's argument name as written.
     */
    static def updatePublisherLastSync(String date, Context context) {
        String json = """
            {
                "operationName":"updatePublisherLastSync",
                "variables":
                    {
                        "lasySyncTime": "${date}"
                    },
                "query":"mutation updatePublisherLastSync(\$lasySyncTime: DateTime!) { updatePublisherLastSync(lasySyncTime: \$lasySyncTime) { id }  }"
            }
        """
        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * Same as the publisher sync but scoped to one job type.
     */
    static def updateSchedulerLastSync(String date, String jobTypeId, Context context) {
        String json = """
            {
                "operationName":"updateSchedulerLastSync",
                "variables":
                    {
                        "lasySyncTime": "${date}",
                        "jobTypeId": "${jobTypeId}"
                    },
                "query":"mutation updateSchedulerLastSync(\$lasySyncTime: DateTime!, \$jobTypeId: String!) { updateSchedulerLastSync(lasySyncTime: \$lasySyncTime, jobTypeId: \$jobTypeId) { id }  }"
            }
        """
        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * Also stamps lastHeartBeat with Instant.now(), whose text is ISO-8601 in UTC ending in Z, so
     * each status change refreshes the heartbeat time.
     */
    static def updateAgentWorkerStatus(String workerId, String status, Context context) {
        String json = """
            {
                "operationName":"updateAgentWorker",
                "variables":
                    {
                        "id": "${workerId}",
                        "request": {
                            "status": "${status}",
                            "lastHeartBeat": "${Instant.now().toString()}"
                        }
                    },
                "query":"mutation updateAgentWorker(\$id: String!, \$request: UpdateAgentWorkerInput!) { updateAgentWorker(id : \$id, request: \$request) { id }  }"
            }
        """
        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * The mutation selects no fields, so it resolves to a scalar.
     */
    static def resetAgentWorkers(Context context) {
        String json = """
            {
                "operationName":"resetAgentWorkers",
                "variables":
                    {
                        "agentId": "${context.agent.id}"
                    },
                "query":"mutation resetAgentWorkers(\$agentId: String!) {  resetAgentWorkers(agentId : \$agentId)  }"
            }
        """
        return GraphQLClient.executeRequest(json, context)
    }

    static def updateAgentLogs(Context context, List logs, boolean overwrite = false) {
        def updatedLogs = []

        // prefix every log line with the current timestamp
        logs.each {
            // Each line gets its own new Date() in Date.toString form, so "ready" becomes the date
            // text, a space, then "ready".
            updatedLogs.add("${new Date()} ${it}")
        }

        // JsonOutput.toJson turns the lines into a quoted, escaped JSON array inserted without
        // surrounding quotes, and an empty list becomes []; overwrite is written as a bare true or
        // false.
        String json = """
            {
                "operationName":"updateAgentLogs",
                "variables":
                    {
                        "id": "${context.agent.id}",
                        "logs": ${JsonOutput.toJson(updatedLogs)},
                        "overwrite": ${overwrite}
                    },
                "query":"mutation updateAgentLogs(\$id: String!, \$logs: [String!]!, \$overwrite: Boolean) { updateAgentLogs(id : \$id, logs: \$logs, overwrite: \$overwrite) { id }  }"
            }
        """
        return GraphQLClient.executeRequest(json, context)
    }
}
