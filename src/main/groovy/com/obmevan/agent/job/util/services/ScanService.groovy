/*
 * Runs one scan for a job execution across its languages. It creates a scan record, then for each
 * language fetches the active rule profile, creates a scan profile, gets the active rules, and
 * hands them to the subclass's publishIssues. It then publishes per-file and aggregate metrics and
 * the quality gate status. After the loop it updates the application and the scan's overall
 * checkpoint status. Subclasses supply issue publishing and the license module key.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.dto.Application
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.JobExecution
import groovy.json.JsonOutput
import groovy.util.logging.Slf4j

import java.time.Instant

@Slf4j
abstract class ScanService {
    Context context
    List<String> languages
    JobExecution jobExecution
    /**
     * Null until scan() stores the id of the newly created scan record; later steps read it from
     * here.
     */
    String scanId

    protected ScanService(
            Context context,
            JobExecution jobExecution,
            List<String> languages
    )
    {
        this.context = context
        this.languages = languages
        this.jobExecution = jobExecution
    }

    /**
     * The result must be a map from file to that file's issues, since scan() iterates it as file
     * and issue pairs.
     */
    abstract def publishIssues(rules, String scanProfileId)
    abstract String getModuleKey()

    def scan()
    {
        def request = [:]
        request['orgId'] = context.organization.id
        // Instant.toString gives an ISO-8601 UTC timestamp.
        request['startTime'] = Instant.now().toString()
        request['envId'] = context.environment.id
        request['appId'] = jobExecution.job.application.id
        request['jobExecutionId'] = jobExecution.id
        def scan = ScanAPIService.createScan(request, context)
        scanId = scan.id
        // Starts true, so a run where every language is skipped ends as PASSED.
        boolean hasQualityGatePassed = true
        for (language in languages) {
            //1. Get rule profile
            def ruleProfile = CompatibleAPIsService.getActiveProfile(context, language)
            // A language with no active rule profile gets no scan profile, metrics or quality
            // gate, and does not change the pass flag.
            if(!ruleProfile.ruleProfileId)
            {
                log.warn("No rule profile found for : $language")
                continue
            }
            //2. Create scan profile
            def scanProfile = ScanAPIService.createScanProfile(
                    language,
                    scanId,
                    [
                        ruleProfileId: ruleProfile.ruleProfileId,
                        metricProfileId: ruleProfile.metricProfileId,
                        checkpointId: ruleProfile.checkpointId,
                    ],
                    context
            )
            //3. Get all active rules
            def rules = RuleAPIService.getActiveRules(
                    context,
                    ruleProfile.ruleProfileId,
                    language
            )
            //4. Do scan and publish the issues
            def issues = publishIssues(rules, scanProfile.id)

            //5. Publish metrics
            def metrics = MetricAPIService.getMetrics(context, ruleProfile.metricProfileId)
            def allMetrics = []
            issues.each { file, iss ->
                def fileMetrics = MetricService.getIssueMetrics(iss, scanProfile.id, metrics, file)
                allMetrics.addAll(fileMetrics)
                // The closure's return value is discarded by each.
                return MetricAPIService.publishScanMetrics(fileMetrics, context)
            }
            // Sent once per language, after all of that language's per-file metrics have been
            // published.
            MetricAPIService.publishScanAggMetrics(allMetrics, context)
            //6. Publish quality gate status
            def qgResults = QualityGateService.publishQualityGateStatus(
                    context,
                    scanProfile.id,
                    ruleProfile.checkpointId
            )
            // Any language with a non-empty quality gate result makes the final status FAILED; two
            // languages with empty results keep it PASSED.
            hasQualityGatePassed = qgResults.isEmpty() && hasQualityGatePassed
        }
        // Without a scan id the application is left unchanged and null is returned.
        if(scanId)
        {
            Application application = Application.builder()
                    .id(jobExecution.job.application.id)
                    .lastScanId(scanId)
                    .forceScan(false)
                    .build()
            def appTypeId = jobExecution.job.application.applicationType.id
            ApplicationAPIService.updateApplicationLicenseModuleKey([id: application.id, moduleKey: getModuleKey(), appTypeId: appTypeId], context)
            ApplicationAPIService.updateApplication(application, context)
            def finalCheckpointStatus = hasQualityGatePassed ? "PASSED" : "FAILED"
            // Returns the updateScan payload from the GraphQL response.
            return updateQualityGateStatus(context, scanId, finalCheckpointStatus)
        }
        return
    }

    /**
     * The id and input go through JsonOutput.toJson, so quotes in values are escaped. The \$ keeps
     * GraphQL variable names literal, not Groovy interpolations.
     */
    def updateQualityGateStatus(Context context, String scanId, String qualityGateStatus) {
        String json = """
            {
                "operationName":"updateScan",
                   "variables":
                    {
                        "id": ${JsonOutput.toJson(scanId)},
                        "input": ${JsonOutput.toJson([checkpointStatus: qualityGateStatus])}
                    },
                "query":"mutation updateScan(\$id: String!, \$input: UpdateScanInput!) { updateScan(id: \$id, input: \$input) { id }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)
        return jsonResp.data.updateScan
    }
}
