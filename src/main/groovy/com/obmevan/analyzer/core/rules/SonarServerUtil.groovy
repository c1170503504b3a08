/*
 * Fetches settings and organizations from a Sonar server's web API and returns each as a flat
 * string map. Both methods follow the same path: build a GET URL from the request's host, attach
 * its authentication through HttpClient, execute it, then parse the response text with
 * JsonSlurper. Settings loading catches every exception, while the organization lookup does not.
 */
package com.obmevan.analyzer.core.rules

import com.obmevan.analyzer.core.dto.SonarRequest
import com.obmevan.analyzer.core.utils.HttpClient
import groovy.json.JsonSlurper
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SonarServerUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarServerUtil.class)

    static Map<String,String> getPluginSettings(SonarRequest sonarRequest) {
        Map settings = [:]
        try {
            def url = "${sonarRequest.host}/api/settings/values?keys=${sonarRequest.keys}"
            HttpGet httpGet = HttpClient.createGetRequest(url)
            HttpClient.setAuthentication(httpGet, sonarRequest.authentication)
            def resp = HttpClient.execute(httpGet)
            def respJson = new JsonSlurper().parseText(resp)
            // single-valued settings come as "value", multi-valued ones as "values"
            respJson.settings.each { setting ->
                if (setting.value) {
                    settings[setting.key] = setting.value
                } else if (setting.values) {
                    settings[setting.key] = setting.values.join(",")
                }
            }
        } catch (Exception e) {
            // Any failure in the request or parsing is only logged, so callers receive whatever
            // was collected before the failure, often an empty map, and never an exception.
            LOGGER.error("Error loading settings ", e)
        }
        return settings
    }

    /**
     * Any HTTP or parsing failure propagates to the caller; on success, each organization key maps
     * to its name.
     */
    static Map<String,String> getOrganizations(SonarRequest sonarRequest) {
        def url = "${sonarRequest.host}/api/organizations/search?member=true"
        HttpGet httpGet = HttpClient.createGetRequest(url)
        HttpClient.setAuthentication(httpGet, sonarRequest.authentication)
        def resp = HttpClient.execute(httpGet)
        def respJson = new JsonSlurper().parseText(resp)
        Map organizations = [:]
        respJson.organizations.each {
            organizations[it.key] = it.name
        }
        return organizations
    }
}
