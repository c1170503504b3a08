/*
 * Runs the scan from command-line arguments of the form --KEY=value, where each key not passed
 * falls back to the environment variable of the same name. main checks four mandatory values, then
 * passes them as a map to getContext. That method builds a token-authenticated Context whose
 * service URL is the host with "/api/graphql" appended. The scanner is then driven in a fixed
 * order: createApplication, runtimeConnect, publishIssues.
 */
package com.obmevan.k8s.core

import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Environment
import com.obmevan.agent.job.util.dto.Organization
import com.obmevan.agent.job.util.dto.TokenAuth
import com.obmevan.agent.job.util.dto.User

import groovy.util.logging.Slf4j

/**
 * For scanning Kubernetes with FalconEye we can either use {@link AgentRunner} or for integrating with CI-CD use this class e.g.
 *  --SERVICE_HOST=hostURL --TOKEN=accessToken --ORG_ID=organizationID --PROJECT_KEY=projectKey
 * Parameters not passed as arguments are read from environment variables of the same name.
 */
@Slf4j
class FalconEyeApp {
    private static final String SERVICE_HOST = 'SERVICE_HOST'
    private static final String TOKEN = 'TOKEN'
    private static final String ORG_ID = 'ORG_ID'
    private static final String PROJECT_KEY = 'PROJECT_KEY'
    private static final String PROJECT_VERSION = 'PROJECT_VERSION'
    private static final String PROJECT_NAME = 'PROJECT_NAME'
    private static final String ENV_ID = 'ENV_ID'
    /**
     * Used both as the length of the "--" prefix to strip and as the split limit, so a value may
     * itself contain '=': "--TOKEN=a=b" becomes "TOKEN=a=b" and then ["TOKEN", "a=b"].
     */
    private static final int SPLIT_BY = 2

    static def getContext(def config){
        return Context.builder()
                .user(new User())
                .isTokenAuth(true)
                .tokenAuth(TokenAuth.builder().securityToken(config.token).build())
                .organization(Organization.builder().id(config.orgId).build())
                .environment(Environment.builder().id(config.envId).build())
                .context([
                        'serviceUrl': config.hostURL + "/api/graphql",
                        'extId': config.projectKey,
                        'appName': config.projectName,
                        'version': config.projectVersion,
                        'appIdentifier': config.projectKey,
                        'moduleKey': 'falcon_eye_kubernetes'
                ])
                .build()
    }

    static void main(String... args) {

        log.warn("Starting Falcon Eye Kubernetes Analysis")
        Map argMap = [:]
        for (String arg in args){
            if(arg.startsWith('--')){
                String[] keyValue = arg.substring(SPLIT_BY).split('=', SPLIT_BY)
                // An argument with no '=' such as "--TOKEN" yields one element and is dropped
                // silently, and a repeated key keeps its last value.
                if (keyValue.length == SPLIT_BY){
                    argMap.put(keyValue[0], keyValue[1])
                }
            }
        }

        // An argument wins whenever its key is present, even with an empty value: "--TOKEN="
        // stores "" and then fails the mandatory check rather than falling back to the
        // environment.
        String hostURL = argMap.getOrDefault(SERVICE_HOST, System.getenv(SERVICE_HOST))
        String token = argMap.getOrDefault(TOKEN, System.getenv(TOKEN))
        String orgId = argMap.getOrDefault(ORG_ID, System.getenv(ORG_ID))
        String projectKey = argMap.getOrDefault(PROJECT_KEY, System.getenv(PROJECT_KEY))
        String projectVersion = argMap.getOrDefault(PROJECT_VERSION, System.getenv(PROJECT_VERSION))
        String projectName = argMap.getOrDefault(PROJECT_NAME, System.getenv(PROJECT_NAME))
        // The name defaults to the project key and the version to "v1"; envId has no default and
        // may remain null.
        projectName = projectName ? projectName: projectKey
        projectVersion = projectVersion ? projectVersion: "v1"
        String envId = argMap.getOrDefault(ENV_ID, System.getenv(ENV_ID))
        // On missing values main logs and returns normally instead of exiting with status 1 as
        // AgentRunner does.
        if(!projectKey || !hostURL || !token || !orgId){
            log.error("Mandatory parameters not provided - Stopping Scan." +
                   " Following are mandatory params: HOST_URL, TOKEN, ORG_ID, PROJECT_KEY")
            return
        }
        log.debug("Host URL: $hostURL")
        log.debug("Organization ID: $orgId")
        log.debug("Environment ID: $envId")
        log.warn("Project Key: $projectKey")
        log.warn("Project Name: $projectName")

        // Groovy collects these named arguments into a single map, which becomes getContext's
        // config parameter.
        K8sScanner scanner = new K8sScanner(getContext(hostURL: hostURL, token:token, orgId:orgId,envId: envId,
                projectKey:projectKey, projectName: projectName, projectVersion: projectVersion))
        scanner.createApplication()
        scanner.runtimeConnect()
        scanner.publishIssues()
        log.warn("Completed Falcon Eye Kubernetes Analysis")
    }
}
