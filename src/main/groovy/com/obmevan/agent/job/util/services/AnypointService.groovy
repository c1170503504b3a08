/*
 * Fetches Anypoint Platform data for one application or Exchange asset over HTTP and returns it as
 * parsed JSON structures. getRuntimeApplicationDetails picks runtime-specific endpoints by
 * application type and gathers application and scheduler data into one map.
 * getExchangeAssetDetails pairs GraphQL asset metadata with the asset's portal pages. Every GET
 * goes through executeRequest, which attaches a bearer token obtained from AccessToken for the
 * given Context. Runtime calls also send the organization and environment ids read from that
 * Context.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.auth.AccessToken
import com.obmevan.agent.job.util.client.HttpClient
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.HttpClientResponse
import com.obmevan.agent.job.util.dto.RTMApplicationTypes

import groovy.json.JsonSlurper

import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.core5.http.io.entity.StringEntity

class AnypointService {
    final static String APPLICATION_KEY = "APPLICATION"
    final static String SCHEDULERS_KEY = "SCHEDULERS"
    final static String COLON_KEY = ":"
    final static int SUCCESS_HTTP_CODE = 200
    final static String AUTHORIZATION_KEY = "Authorization"
    final static String BEARER_KEY = "bearer"

    /**
     * CloudHub 2.0 and RTF share the same endpoints. SERVER fetches only the application, so its
     * map has no SCHEDULERS key. An unmatched type leaves only APP_TYPE in the map, and the
     * mismatch is logged only when a jobExecutionId is supplied.
     */
    static getRuntimeApplicationDetails(appType, Context context, app, String jobExecutionId = null) {
        def response = [:]

        switch (appType){
            case RTMApplicationTypes.CLOUDHUB:
                response.put(APPLICATION_KEY, getCloudHubApplication(context, app))
                response.put(SCHEDULERS_KEY, getCloudHubSchedulers(context, app))
            break

            case RTMApplicationTypes.CLOUDHUB2_0:
            case RTMApplicationTypes.RTF:
                response.put(APPLICATION_KEY, getCloudHub20Application(context, app))
                response.put(SCHEDULERS_KEY, getCloudHub20Schedulers(context, app))
            break

            case RTMApplicationTypes.SERVER:
                response.put(APPLICATION_KEY, getHybridApplication(context, app))
            break

            default:
                if (jobExecutionId) JobAPIService.updateLogs(jobExecutionId, "Invalid app type: " + appType, context)
        }

        // Set after the switch so that every branch, including the default, reports the type it
        // was resolved as.
        response.put("APP_TYPE", appType.toString())

        response
    }

    /**
     * Always returns null, so callers get no API Manager data from here.
     */
    static getAPIManagerApplicationDetails() {
        null
    }

    static getExchangeAssetDetails(Context context, app) {
        def application = getAssetDetails(context, app)
        [
                "APPLICATION": application,
                "PORTAL_PAGES": getAssetPortalPages(context, app)
        ]
    }

    static getAssetPortalPages(Context context, app) {
        // extId is read as group, asset and version joined by colons. For example,
        // "grp:orders-api:1.0.0" gives gav [grp, orders-api, 1.0.0]. An extId with fewer than
        // three parts makes the indexing below throw.
        def gav = app.extId.split(COLON_KEY)
        HttpClientResponse serviceResponse = executeRequest("https://anypoint.mulesoft.com/exchange/api/v2/" +
                "assets/${gav[0]}/${gav[1]}/${gav[2]}/portal/pages", [:], context)

        // Parsed without checking the status code, unlike the scheduler lookups.
        new JsonSlurper().parseText(serviceResponse.getResponse())
    }

    static getAssetDetails(Context context, app) {
        def gav = app.extId.split(COLON_KEY)
        // The GraphQL query is embedded as a JSON string value. The doubled backslashes in the
        // Groovy string become \" in the body, so the quotes around the arguments survive JSON
        // decoding; the query stays on one line, as a JSON string holds no raw line breaks. The
        // gav values are interpolated as they are, without escaping.
        def request = """
            {
                "query": "{asset (groupId: \\"${gav[0]}\\", assetId: \\"${gav[1]}\\", version: \\"${gav[2]}\\") {groupId assetId type version name labels categories {key value} categories {key value} status isPublic updatedDate instances { id }  }}"
            }
        """

        HttpPost httpPost = new HttpPost("https://anypoint.mulesoft.com/graph/api/v2/graphql")
        // Built by hand rather than through executeRequest because this call is a POST with a
        // body, but it uses the same bearer scheme.
        httpPost.addHeader(AUTHORIZATION_KEY, "${BEARER_KEY} ${AccessToken.get(context)}")
        httpPost.setHeader("Content-Type", "application/json")

        httpPost.setEntity(new StringEntity(request))

        HttpClientResponse serviceResponse = HttpClient.execute(httpPost)

        new JsonSlurper().parseText(serviceResponse.response)
    }

    static getCloudHubApplication(Context context, app) {
        HttpClientResponse serviceResponse = executeRequest("https://anypoint.mulesoft.com/cloudhub/api/v2/" +
                "applications/${app.extId}", ["X-Anypnt-Env-Id": context.environment.extId, "X-Anypnt-Org-Id": context.organization.extId], context)

        new JsonSlurper().parseText(serviceResponse.getResponse())
    }

    static getCloudHub20Application(Context context, app) {
        HttpClientResponse serviceResponse = executeRequest("https://anypoint.mulesoft.com/amc/adam/api/" +
                "organizations/${context.organization.extId}/" +
                "environments/${context.environment.extId}/deployments/${app.extId}", ["X-Anypnt-Env-Id": context.environment.extId, "X-Anypnt-Org-Id": context.organization.extId], context)

        new JsonSlurper().parseText(serviceResponse.getResponse())
    }

    static getCloudHubSchedulers(Context context, app) {
        HttpClientResponse serviceResponse = executeRequest("https://anypoint.mulesoft.com/cloudhub/api/" +
                "applications/${app.extId}/schedules", ["X-Anypnt-Env-Id": context.environment.extId, "X-Anypnt-Org-Id": context.organization.extId], context)

        // A non-200 response such as 404 yields an empty list instead of a parse attempt, so
        // callers always receive a value.
        if (serviceResponse.getStatusCode() == SUCCESS_HTTP_CODE)
            return new JsonSlurper().parseText(serviceResponse.getResponse())
        else
            return []
    }

    static getCloudHub20Schedulers(Context context, app) {
        HttpClientResponse serviceResponse = executeRequest("https://anypoint.mulesoft.com/amc/application-manager/" +
                "api/v2/organizations/${context.organization.extId}/" +
                "environments/${context.environment.extId}/deployments/${app.extId}/schedulers", ["X-Anypnt-Env-Id": context.environment.extId, "X-Anypnt-Org-Id": context.organization.extId], context)

        // On failure this returns an empty map, where the CloudHub variant returns an empty list.
        if (serviceResponse.getStatusCode() == SUCCESS_HTTP_CODE)
            return new JsonSlurper().parseText(serviceResponse.getResponse())
        else
            return [:]
    }

    static getHybridApplication(Context context, app) {
        HttpClientResponse serviceResponse = executeRequest("https://anypoint.mulesoft.com/hybrid/api/v1/" +
                "applications/${app.extId}", ["X-Anypnt-Env-Id": context.environment.extId, "X-Anypnt-Org-Id": context.organization.extId], context)

        new JsonSlurper().parseText(serviceResponse.response)
    }

    /**
     * A fresh token is requested from AccessToken on every call. headers may be null because of
     * the safe navigation. addHeader appends rather than replaces, so an Authorization entry in
     * headers would be sent as a second header.
     */
    static executeRequest(String url, Map headers, Context context) {
        HttpGet httpGet = new HttpGet(url)
        httpGet.addHeader(AUTHORIZATION_KEY, "${BEARER_KEY} ${AccessToken.get(context)}")
        headers?.each { k,v -> httpGet.addHeader(k,v) }

        HttpClient.execute(httpGet)
    }
}
