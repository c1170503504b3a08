/*
 * Wraps the scan server's GraphQL API for creating scans and scan profiles, publishing issues and
 * reading back scan statistics, scans and metric aggregates. Each method renders a JSON body and
 * sends it through GraphQLClient.executeRequest with the caller's Context. Most calls return the
 * named field under data; publishIssues and updateScanStatByProfileId return the whole response
 * instead. Structured inputs are serialized with JsonOutput.toJson, while plain ids are spliced
 * between quotes. createScanProfile takes a map shaped like the RuleAPIService active-profile
 * result and keeps only the optional ids that are present.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Context

import groovy.json.JsonOutput
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Set of methods to perform actions like scan profile
 * create over Scan's Api
 */
class ScanAPIService {

    private static final transient Logger log = LoggerFactory.getLogger("com.obmevan.agent.job.util.services.ScanAPIService")

    /**
     * Method to create scanProfile
     * @param languageId
     * @param scanId
     * @param activeProfiles
     * @param context
     * @return
     */
    static def createScanProfile(String languageId, String scanId, def activeProfiles, Context context) {
        // Builds the CreateScanProfileInput map. ruleProfileId, scanId and languageId are always
        // set, even when null.
        def request = [:]
        request.ruleProfileId = activeProfiles.ruleProfileId
        request.scanId = scanId
        request.languageId = languageId
        // Optional ids are added only when truthy, so a null or empty metricProfileId is left out
        // of the JSON entirely rather than sent as null.
        if (activeProfiles.metricProfileId) {
            request.metricProfileId = activeProfiles.metricProfileId
        }
        if (activeProfiles.checkpointId) {
            request.checkpointId = activeProfiles.checkpointId
        }
        // JsonOutput.toJson turns the map into a JSON object with quoting and escaping handled,
        // and the result is inserted raw as the request variable.
        String json = """
            {
                "operationName":"createScanProfile",
                "variables":
                    {
                        "request": ${JsonOutput.toJson(request)}
                    },
                "query":"mutation createScanProfile(\$request: CreateScanProfileInput!) { createScanProfile(request: \$request)  { id } }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Returns the map holding the new scan profile's id.
        return jsonResp.data.createScanProfile
    }

    /**
     * Create scan
     * @param request
     * @param context
     * @return
     */
    static def createScan(Map request, Context context) {
        // The caller's map is serialized whole as CreateScanInput, so its keys have to match that
        // input type's fields.
        String json = """
            {
                "operationName":"createScan",
                "variables":
                    {
                        "input": ${JsonOutput.toJson(request)}
                    },
                "query":"mutation createScan(\$input: CreateScanInput!) {  createScan(input: \$input)  { id } }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Returns the map holding the new scan's id.
        return jsonResp.data.createScan
    }

    /**
     * Publish issues for scan result
     * @param issues
     * @param context
     */
    static def publishIssues(def issues, Context context) {
        // The variable type [ConfigureIssueInput!]! needs a non-null list whose elements are not
        // null; issues is serialized exactly as given.
        String json = """
            {
                "operationName":"createIssues",
                "variables":
                    {
                        "request": ${JsonOutput.toJson(issues)}
                    },
                "query":"mutation createIssues(\$request: [ConfigureIssueInput!]!) { createIssues(request: \$request) }"
            }
        """
        // Returns the raw response, so callers inspect data or errors themselves; createIssues
        // selects no subfields.
        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * Update scan stat by scanProfileId
     * @param scanProfileId
     * @param request
     * @param context
     * @return
     */
    static def updateScanStatByProfileId(def scanProfileId, def request, Context context) {
        // scanProfileId is quoted as a string, while request is serialized as an
        // UpdateScanStatInput object.
        String json = """
            {
                "operationName":"updateScanStatByProfileId",
                "variables":
                    {
                        "scanProfileId": "${scanProfileId}",
                        "request": ${JsonOutput.toJson(request)}
                    },
                "query":"mutation updateScanStatByProfileId(\$scanProfileId: String!, \$request: UpdateScanStatInput!) { updateScanStatByProfileId(scanProfileId: \$scanProfileId, request: \$request) { id }  }"
            }
        """
        // The raw response is returned here, as in publishIssues.
        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * Get scan stats by appId
     * @param appId
     * @param context
     * @return
     */
    static def getScanStatsByAppId(String appId, Context context) {
        // Reads, for one application, the issue counts by severity, totals by issue kind and the
        // application name.
        String json = """
            {
                "operationName":"scanStatsByAppId",
                  "variables":
                    {
                        "applicationId": "${appId}"
                    },
                "query":"query scanStatsByAppId(\$applicationId: String!) { scanStatsByAppId(applicationId: \$applicationId) { totalIssues minorIssues  majorIssues infoIssues blockerIssues criticalIssues appName totalVulnerabilities totalBugs totalCodeSmells totalSecurityHotspots }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.scanStatsByAppId
    }

    /**
     * Get scan by id
     * @param scanId
     * @param context
     * @return
     */
    static def getScanById(String scanId, Context context) {
        // Selects only the scan's id and checkpointStatus.
        String json = """
            {
                "operationName":"scan",
                  "variables":
                    {
                        "id": "${scanId}"
                    },
                "query":"query scan(\$id: String!) {  scan(id: \$id) { id checkpointStatus }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.scan
    }

    /**
     * Get metric aggregate by profileId
     * @param profileId
     * @param context
     * @return
     */
    static def getScanMetricAggregateByProfileId(String profileId, Context context) {
        // Reads the metric aggregates of one profile; each entry carries metricId alongside
        // strValue, numValue and boolValue fields.
        String json = """
            {
                "operationName":"metricAggregateByProfileId",
                  "variables":
                    {
                        "profileId": "${profileId}"
                    },
                "query":"query metricAggregateByProfileId(\$profileId: String!) { metricAggregateByProfileId(profileId: \$profileId) { metricId strValue numValue boolValue}  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        // Returns that list as it sits under data.metricAggregateByProfileId.
        return jsonResp.data.metricAggregateByProfileId
    }
}
