/*
 * Reads a JSON settings document from an environment variable, falling back to a JVM system
 * property of the same name, and exits with status 1 when neither yields a value. Fields from the
 * parsed settings, with defaults for application name, version, organization and environment, go
 * into a Context that also carries the client id and secret as agent credentials. A K8sScanner
 * built from that Context first creates the application and then publishes issues.
 */
package com.obmevan.k8s.core

import com.obmevan.agent.job.util.dto.Agent
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Environment
import com.obmevan.agent.job.util.dto.Organization
import com.obmevan.agent.job.util.dto.User

import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

/**
 * Entrypoint for the Falcon EYE Kubernetes agent.
 * <br><br>
 * The agent requires certain settings to be passed as a JSON document in the environment variable
 * {@value KUBE_SETTINGS_KEY}, which contains all the settings necessary to run it. There is also an option to
 * set it as a JVM system property of the same name.
 */
@Slf4j
class AgentRunner {

    static final String KUBE_SETTINGS_KEY = 'FALCON_KUBERNETES_ANALYZER_SETTINGS'

    static void main(String... args) {
        def settings = System.getenv(KUBE_SETTINGS_KEY)
        // The Elvis check treats an empty environment value like an unset one, so the system
        // property is consulted in that case too.
        settings = (settings) ?: System.getProperty(KUBE_SETTINGS_KEY)

        if (!settings){
            System.err.println("$KUBE_SETTINGS_KEY not found either in environment variable / system settings")
            log.error("$KUBE_SETTINGS_KEY settings not found either in environment variable / system settings.")
            System.exit(1)
        }
        log.warn("Started Kubernetes analysis ")
        log.debug("Received settings")
        // The variable is reassigned from the raw string to the parsed structure, and malformed
        // JSON throws here, ending main with an exception.
        settings = new JsonSlurper().parseText(settings)

        String falconServiceUrl = settings.falconServiceUrl
        String clientId = settings.clientId
        String clientSecret = settings.clientSecret
        String appExtId = settings.appExtId
        String appName = settings.appName ?: "Kubernetes Project 1"
        String appVersion = settings.appVersion ?: "v1"
        String orgId = settings.orgId ?: "YOUR_ORG_ID"
        // Only the name, version, organization and environment get defaults; a missing service
        // URL, client id, secret or external id stays null.
        String envId = settings.envId ?: "1001"

        def agentConfig = [serviceUrl: falconServiceUrl, secret: clientSecret]

        Context context = Context.builder()
                .user(new User())
                .organization(Organization.builder().id(orgId).build())
                .environment(Environment.builder().id(envId).build())
                .context([
                        'serviceUrl': falconServiceUrl,
                        'extId': appExtId,
                        'appName': appName,
                        'version': appVersion,
                        'appIdentifier': appExtId,
                        'moduleKey': 'falcon_eye_kubernetes'
                ])
                .agent(Agent.builder().secret(clientSecret).id(clientId).config(agentConfig).build())
                .build()

        // createApplication must precede publishIssues, and runtimeConnect loads the cluster's
        // resources between the two, as in FalconEyeApp.
        K8sScanner scanner = new K8sScanner(context)
        scanner.createApplication()
        scanner.runtimeConnect()
        scanner.publishIssues()
        log.warn("Successfully connected and published issues")
    }
}
