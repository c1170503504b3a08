/*
 * Reads the agent id, token and service URL from system properties or environment variables,
 * builds a Context around them, then loads the agent's settings from the remote service into that
 * context. initializeAgent normalizes the URL with formatServiceURL and then calls init. Both init
 * and initializeAgentDetails call AgentAPIService.getAgentDetails, store the total executor count
 * in the context and replace the agent's worker list. initializeAgentDetails also copies status,
 * master flag, license, heartbeats and scheduler id onto the Agent and sets the startup flag.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.DateUtil
import com.obmevan.agent.job.util.dto.Agent
import com.obmevan.agent.job.util.dto.AgentWorker
import com.obmevan.agent.job.util.dto.Context
import groovy.util.logging.Slf4j
import java.time.Instant

/**
 * Agent service to initialize agent and fetch details from service
 */
@Slf4j
class AgentService {
    static final String TOTAL_EXECUTORS = "totalExecutors"

    /**
     * Initializes agent using agent id and token provided as system properties,
     * falling back to environment variables.
     * @return context
     */
    def static initializeAgent() {
        String agentId = System.getProperty("app.agent.id")
        String secret = System.getProperty("app.agent.token")
        String serviceUrl = System.getProperty("app.agent.service.url")
        // The fallback runs only when the id property is missing, and then all three values come
        // from the environment, even a token or URL that was set as a property.
        if (!agentId) {
            log.info("Agent details not found in system properties. Trying to load from environment variables")
            agentId = System.getenv("AGENT_ID")
            secret = System.getenv("AGENT_TOKEN")
            serviceUrl = System.getenv("SERVICE_URL")
        }
        if (!agentId || !secret || !serviceUrl) {
            log.error("Agent id, token or service URL is not configured. Syntax: java -jar -Dapp.agent.id=<AGENT ID>" +
                    " -Dapp.agent.token=<TOKEN> -Dapp.agent.service.url=<SERVICE URL>")
            // A missing id, token or URL ends the whole JVM with status 1.
            System.exit(1)
        }
        serviceUrl = formatServiceURL(serviceUrl)
        Context context = Context.builder()
                .agent(Agent.builder().id(agentId).secret(secret).config([:]).build())
                .context([serviceUrl: serviceUrl]).build()
        init(context)
        return context
    }

    /**
     * Formats URL appending api/graphql
     * @param url
     * @return serviceURL
     */
    static formatServiceURL(String url) {
        String urlEnds = "/"
        String serviceUrl = url
        if (!serviceUrl.endsWith(urlEnds)) {
            serviceUrl = serviceUrl + urlEnds
        }
        serviceUrl = serviceUrl + "api/graphql"
        return serviceUrl
    }

    /**
     * Initializes agent services to execute jobs
     * @param context context
     * @return agent workers associated with agent
     */
    def static init(Context context) {
        def jsonResp = AgentAPIService.getAgentDetails(context)
        def agent = jsonResp.data.agent
        context.put(TOTAL_EXECUTORS, agent.totalExecutors)
        def agentWorkers = []
        // Only enabled workers are kept here, while initializeAgentDetails keeps every worker.
        def enabledWorkers = agent.agentWorkers.findAll { it.isEnabled }
        enabledWorkers.each {
            agentWorkers.add(AgentWorker.builder().id(it.id).workerNo(it.workerNo).build())
        }
        context.agent.agentWorkers = agentWorkers
        return agentWorkers
    }

    /**
     * Fetches agent details.
     * @param context
     * @return agent details as JSON object(agent)
     */
    def static initializeAgentDetails(Context context) {
        def jsonResp = AgentAPIService.getAgentDetails(context)
        def agent = jsonResp.data.agent
        context.put(TOTAL_EXECUTORS, agent.totalExecutors)
        context.put("startup", true)
        Agent updateAgent = context.agent
        updateAgent.setIsMaster(agent.isMaster)
        updateAgent.setLicenseId(agent.licenseId)
        updateAgent.setStatus(agent.status)
        // Instant.parse needs an ISO-8601 instant, so DEFAULT_DATE must use that form as well.
        if (agent.lastHeartBeat) {
            updateAgent.setLastHeartBeat(Date.from(
                    Instant.parse(agent.lastHeartBeat)))
        } else {
            updateAgent.setLastHeartBeat(Date.from(
                    Instant.parse(DateUtil.DEFAULT_DATE)))
        }
        // Only the first scheduler in the response is read.
        updateAgent.setSchedulerId(agent.agentSchedulers[0].id)
        if (agent.agentSchedulers[0].lastHeartBeat) {
            // The scheduler heartbeat is stored as the raw string, unlike the agent heartbeat,
            // which is converted to a Date.
            updateAgent.setSchedulerLastHeartBeat(agent.agentSchedulers[0].lastHeartBeat)
        } else {
            updateAgent.setSchedulerLastHeartBeat(DateUtil.DEFAULT_DATE)
        }

        def agentWorkers = []
        agent.agentWorkers.each {
            agentWorkers.add(AgentWorker.builder().id(it.id).workerNo(it.workerNo).build())
        }
        updateAgent.agentWorkers = agentWorkers
        // Returns the raw agent object from the response, not the updated Agent.
        return jsonResp.data.agent
    }
}
