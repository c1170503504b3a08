/*
 * Holds a scheduled job's settings and flattens them, together with the organization and
 * environment IDs from a Context, into a map for an API request; the builder, toString and
 * equals/hashCode are generated from the fields.
 */
package com.obmevan.agent.job.util.dto

import com.obmevan.agent.job.util.constants.JobStatus
import com.obmevan.agent.job.util.constants.ScheduleType
import groovy.json.JsonOutput
import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString
import groovy.transform.builder.Builder
import groovy.transform.builder.DefaultStrategy

@Builder(builderStrategy = DefaultStrategy)
@ToString
@EqualsAndHashCode
class Job {
    String id
    JobType jobType
    JobStatus status
    String cron
    String appTypeId
    ScheduleType scheduleType
    Application application
    Map<String, Object> config

    /**
     * Context and most fields may be null; their IDs then come out as null entries.
     */
    def getAPIRequest(Context context) {
        def data = [:]
        data.appId = application?.id
        data.orgId = context?.organization?.id
        data.envId = context?.environment?.id
        data.typeId = jobType?.id
        data.appTypeId = appTypeId
        // Not null-guarded, so scheduleType must be set before this is called.
        data.scheduleType = scheduleType.toString()
        data.cron = cron
        // Config is sent as a JSON string, not a nested map.
        data.config = JsonOutput.toJson(config)
        data.status = status
        return data
    }
}
