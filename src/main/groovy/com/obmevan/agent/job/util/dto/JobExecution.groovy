/*
 * Holds one run of a job and flattens it, with a caller-supplied context, into a map of ids,
 * status and config for an API request.
 */
package com.obmevan.agent.job.util.dto

import com.obmevan.agent.job.util.constants.JobExecutionStatus

import groovy.json.JsonOutput
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

/**
 * Generates a static builder() whose chained setters end in build().
 */
@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class JobExecution {

    String id
    Job job
    String systemId
    String errors
    JobExecutionStatus status
    Map<String,Object> config

    // Builds the request payload; config is sent as a JSON string
    def getAPIRequest(Context context){
        def data = [:]
        // Safe navigation leaves jobId, appId, orgId and envId null when job, its application or
        // the context parts are missing.
        data.jobId = job?.id
        data.appId = job?.application?.id
        data.orgId = context?.organization?.id
        data.envId = context?.environment?.id
        data.systemId = systemId
        data.errors = errors
        // Unlike the lines above, this needs status set, because calling toString on null throws.
        data.status = status.toString()
        data.config = JsonOutput.toJson(config)

        return data
    }
}
