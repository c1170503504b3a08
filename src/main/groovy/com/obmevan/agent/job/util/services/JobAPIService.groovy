/*
 * Wraps the GraphQL calls the agent uses to read and update job types, jobs, job executions and
 * their logs. Each method builds a JSON request body as a multi-line GString, putting ids straight
 * into the text and turning payload objects into JSON with JsonOutput. It then sends the body
 * through GraphQLClient.executeRequest with the caller's Context. It returns one field under data,
 * or the whole response. getJobs reads a per-job-type sync time from the agent config and marks a
 * first sync in the context, and createJobExecution turns a list of apps into JobExecution objects
 * and sends them in one batch through scheduleJobExecutions.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.DateUtil
import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.constants.JobExecutionStatus
import com.obmevan.agent.job.util.dto.Application
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.Job
import com.obmevan.agent.job.util.dto.JobExecution

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.util.logging.Slf4j

@Slf4j
class JobAPIService {
	/**
	 * canRun is placed without quotes, so it reaches the server as a JSON boolean literal, while
	 * the id and status are quoted strings.
	 */
	def static public updateAgentJobType(String agentJobTypeId, Boolean canRun, String status, Context context) {
		def json = """
            {
                "operationName":"updateAgentJobType",
                "variables": {
                    "id": "${agentJobTypeId}",
                    "request": {
                        "canRun": ${canRun},
                        "status": "${status}"
                    }
                } ,
                "query":"mutation updateAgentJobType(\$id: String!, \$request: UpdateAgentJobTypeInput!) { updateAgentJobType(id: \$id, request: \$request) { id  }  }"
            }
        """
		def jsonResp = GraphQLClient.executeRequest(json, context)

		return jsonResp.data.updateAgentJobType
	}

	/**
	 * Asks only for the job type's id, clientId and clientSecret and returns the data.jobType
	 * object from the response.
	 */
	def static public getJobType(String jobTypeId, Context context) {
		def json = """
            {
                "operationName":"jobType",
                "variables": {
                    "id": "${jobTypeId}"
                } ,
                "query":"query jobType(\$id: String!) {  jobType(id: \$id) { id clientId clientSecret }  }"
            }
        """
		def jsonResp = GraphQLClient.executeRequest(json, context)

		return jsonResp.data.jobType
	}

	/**
	 * Fetches only the first page, at most 25 entries ordered by id ascending, for the agent id
	 * taken from context.agent.id. Further assignments are not requested, and the method returns
	 * the inner data list.
	 */
	static def public getAgentJobTypes(Context context) {
        def json = """
            {
                "operationName":"agentJobTypes",
                "variables": {
                    "agentId": "${context.agent.id}",
                    "paginate": {
                        "limit": 25,
                        "offset": 0,
                        "orderBy": "id",
                        "dir": "asc"
                    }
                } ,
                "query":"query agentJobTypes(\$agentId: String!, \$paginate: Paginate) { agentJobTypes(agentId: \$agentId, paginate: \$paginate) {  data { id jobType { id name config executorBinaryUrl schedulerBinaryUrl schedulerVersion executorVersion } } }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        return jsonResp.data.agentJobTypes.data
    }

    /**
     * Selects one execution together with its job type moduleKey, organization and environment ext
     * ids, and application details (app type, main app identifier, detail target), so a worker can
     * run it without further lookups.
     */
    static def public getJobExecutionByWorker(String workerId, Context context) {
        def json = """
            {
                "operationName":"jobExecutionByWorker",
                "variables": {
                    "workerId": "${workerId}"
                },
                "query":"query jobExecutionByWorker(\$workerId: String!) {  jobExecutionByWorker(workerId: \$workerId) { id jobId status appId orgId envId config createdBy job { jobType { id moduleKey } } organization { id extId} environment { id extId} application { id extId forceScan appType { id name } name mainAppId mainApp { appIdentifier } applicationDetail { target } } }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        return jsonResp.data.jobExecutionByWorker
    }

	/**
	 * Each JobExecution builds its own request object with getAPIRequest(context), kept in list
	 * order. An empty list sends an empty array in a single request.
	 */
	static def public scheduleJobExecutions(List<JobExecution> jobExecutions, Context context) {
		def data = []

		jobExecutions.each {
			data.push(it.getAPIRequest(context))
		}

        // The array is embedded as a JSON literal, not a quoted string, so it matches the
        // [UpdateJobExecutionInput!]! variable type.
        def json = """
            {
                "operationName":"scheduleJobExecutions",
                "variables": {
                    "request": ${JsonOutput.toJson(data) }
                },
                "query":"mutation scheduleJobExecutions(\$request: [UpdateJobExecutionInput!]!) { scheduleJobExecutions(request: \$request) {  id }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        return jsonResp.data.scheduleJobExecutions
	}

	/**
	 * The job's request object becomes the CreateJobInput variable, and only the new job's id is
	 * returned.
	 */
	static public def createJob(Job job, Context context) {
		def json = """
            {
                "operationName":"createJob",
                "variables": {
                    "input": ${JsonOutput.toJson(job.getAPIRequest(context))}
                },
                "query":"mutation createJob(\$input: CreateJobInput!) {  createJob(input: \$input) {  id }  }"
            }
        """
		def jsonResp = GraphQLClient.executeRequest(json, context)

		return jsonResp.data.createJob
	}

    /**
     * Fetches one page of 10 jobs of one type, ordered by modifiedAt ascending, with modifiedAt in
     * the half-open window [lastSyncTime, tillDate). The caller moves through pages by raising
     * offset and can use the total and page fields that come back.
     */
    static def public getJobs(String jobTypeId, int offset, def tillDate, Context context) {
        // The logged "from" value is the agent's schedulerLastHeartBeat, but the filter below uses
        // the per-type key read from config.
        log.debug("Fetching Jobs, from :: ${context.agent.schedulerLastHeartBeat} - to :: ${tillDate}")

        def statuses = [ACTIVE_KEY, 'Disabled', 'Archived']

        // The key is built per job type, so for jobTypeId "abc" the lookup is
        // SCHEDULER_LAST_HEART_BEAT_abc.
        def lastSyncTime = context.agent.config.get("SCHEDULER_LAST_HEART_BEAT_${jobTypeId}")

        // First sync for this job type: only active jobs, starting from the default date
        if (!lastSyncTime) {
            // Records "<jobTypeId>_status" = "started" in the shared context, for example
            // "abc_status". This happens only when no sync time exists yet.
            context.put(jobTypeId + '_status', 'started')
            statuses = [ACTIVE_KEY]
            lastSyncTime = DateUtil.DEFAULT_DATE
        }

        def json = """
            {
                "operationName":"jobs",
                "variables":
                    {
                        "paginate": {
                            "limit": 10,
                            "offset": ${offset},
                            "orderBy": "modifiedAt",
                            "dir": "asc"
                        },
                        "filters": [{
                            "key": "status",
                            "values": ${JsonOutput.toJson(statuses)},
                            "condition": "AND"
                        },{
                            "key": "typeId",
                            "value": "${jobTypeId}",
                            "condition": "AND",
                            "operator": "eq"
                        },{
                            "key": "modifiedAt",
                            "value": "${lastSyncTime ? lastSyncTime : DateUtil.DEFAULT_DATE}",
                            "operator": "gte",
                            "condition": "AND"
                        },{
                            "key": "modifiedAt",
                            "value": "${tillDate}",
                            "operator": "lt",
                            "condition": "AND"
                        }]
                    },
                "query":"query jobs(\$paginate: Paginate, \$filters: [Filter]) {  jobs(paginate: \$paginate, filters: \$filters) {  data { id typeId status appId orgId envId config scheduleType cron createdBy jobType { id } organization { id extId} environment { id extId} application { id extId forceScan config lastScanId appType { id name } } } total page  }  }"
            }
        """

        def jobs = GraphQLClient.executeRequest(json, context)

        // The result holds data, total and page, which callers need to decide whether to ask for
        // the next offset.
        return jobs.data.jobs
    }

	/**
	 * Takes no variables and returns the whole response, not a data field. The single-quoted
	 * string means nothing is interpolated.
	 */
	static def public allocateJobExecutions(Context context) {
		log.debug("Allocating Job executions")

		def json = '''
            {
                "operationName":"allocateJobExecutions",
                "query":"mutation allocateJobExecutions {  allocateJobExecutions  }"
            }
        '''
		log.warn("########################## Invoking allocateJobExecutions ##########################")
		return GraphQLClient.executeRequest(json, context)
	}

	/**
	 * Each entry gets its own timestamp prefix from formatMessage before the list is sent as a
	 * [String!]! array.
	 */
	static def public updateJobLogs(Context context, jobId, logs) {
		log.debug("Updating job logs. Job Id :: ${jobId}")
		def formattedLogs = []
		logs.each { formattedLogs.add(formatMessage(it)) }

		def json = """
            {
                "operationName":"updateJobLogs",
                "variables":
                    {
                        "id": "${jobId}",
                        "logs": ${JsonOutput.toJson(formattedLogs)}
                    },
                "query":"mutation updateJobLogs(\$id: String!, \$logs: [String!]!) { updateJobLogs(id: \$id, logs: \$logs) {  id  }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        return jsonResp.data.updateJobLogs
    }

    /**
     * stats is turned into the UpdateJobInput object as is, so only the keys the caller puts in
     * the map are sent.
     */
    static def public updateJobStatus(Context context, jobId, stats) {
        log.debug("Updating job status. Job Id :: ${jobId}")

        def json = """
            {
                "operationName":"updateJobStatus",
                "variables":
                    {
                        "id": "${jobId}",
                        "input": ${JsonOutput.toJson(stats)}
                    },
                "query":"mutation updateJobStatus(\$id: String!, \$input: UpdateJobInput!) { updateJobStatus(id: \$id, input: \$input) {  id  }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        return jsonResp.data.updateJobStatus
    }

    /**
     * Unlike updateJobLogs, this sends one timestamped string. toString makes the GString a plain
     * String, and JsonOutput quotes and escapes it as a JSON string.
     */
    static def public addJobLogs(Context context, jobId, logs) {
        log.debug("Adding job logs. Job Id :: ${jobId}")

        def json = """
            {
                "operationName":"addJobLogs",
                "variables":
                    {
                        "id": "${jobId}",
                        "logs": ${JsonOutput.toJson(formatMessage(logs).toString())}
                    },
                "query":"mutation addJobLogs(\$id: String!, \$logs: String!) { addJobLogs(id: \$id, logs: \$logs) {  id  }  }"
            }
        """
        def jsonResp = GraphQLClient.executeRequest(json, context)

        return jsonResp.data.addJobLogs
    }

	/**
	 * Prefixes the message with the current time in Date's default toString form and " :: ". The
	 * result is a GString.
	 */
	static def public formatMessage(String message) {
		return "${new Date()} :: $message"
	}

	/**
	 * Stores the timestamped message in the execution's errors field and sets the status in the
	 * same update.
	 */
	static def public updateLogs(String id, String message, String status, Context context) {
        return JobAPIService.updateJobExecutionStatus(id, [status: status, errors: formatMessage(message)], context)
    }

    /**
     * Same as the overload above but leaves status out of the map, so only errors is sent.
     */
    static def public updateLogs(String id, String message, Context context) {
        return JobAPIService.updateJobExecutionStatus(id, [errors: formatMessage(message)], context)
    }

    /**
     * config is embedded as the request object and the whole response is returned.
     */
    static def public configureMultiOrgJobs(def config, Context context) {
        def json = """
            {
                "operationName":"configureMultiOrgJobs",
                "variables":
                    {
                        "request": ${JsonOutput.toJson(config)}
                    },
                "query":"mutation configureMultiOrgJobs(\$request: ConfigureMultiOrgJobsInput!) { configureMultiOrgJobs(request: \$request) {  id  }  }"
            }
        """

        return GraphQLClient.executeRequest(json, context)
    }

    /**
     * Shared by both updateLogs overloads. The input holds only the keys in stats, so [errors:
     * msg] updates errors without sending a status.
     */
    static def public updateJobExecutionStatus(String id, def stats, Context context) {
        log.debug("Updating job execution status. Job execution Id :: ${id}")

        def json = """
            {
                "operationName":"updateJobExecution",
                "variables":
                    {
                        "id": "${id}",
                        "input": ${JsonOutput.toJson(stats)}
                    },
                "query":"mutation updateJobExecution(\$id: String!, \$input: UpdateJobExecutionInput!) { updateJobExecution(id: \$id, input: \$input) {  id  }  }"
            }
        """

        return GraphQLClient.executeRequest(json, context)
    }

	/**
	 * Active job status used by getJobs. As a static field it is set when the class loads, so the
	 * static methods above can use it even though it is declared after them.
	 */
	static final String ACTIVE_KEY = "Active"

    /**
     * Returns null when scheduling is skipped. The normal path ends with a log call, so callers
     * also get no value when executions are scheduled.
     */
    static def public createJobExecution(apps, job, context) {
        // The safe navigation lets a job with no config fall through to scheduling.
        if(job.config?.ignoreSchedule) {
            log.info("Job executions will not be created for job id ${job.id}, as ignoreSchedule is set to true ")
            return null
        } else if (apps.isEmpty()) {
            log.info("There are no pending apps to schedule task executions")
            return null
        }

        def jobExecutions = []

        apps.each { it ->
            def status = JobExecutionStatus.Pending
            def errors = ''
            // App config may arrive as a Map or as JSON text. A null or empty value becomes "{}"
            // and parses to an empty map.
            def config = it.config ?: '{}'

            if(!(config instanceof  Map)) {
                config = new JsonSlurper().parseText(config)
            }

            // Each execution points to the job by id and the app by id only, and starts as Pending
            // with an empty errors string.
            JobExecution jobExecution = JobExecution.builder()
                    .job(Job.builder()
                    .id(job.id)
                    .application(Application.builder().id(it.id).build())
                    .build())
                    .status(status)
                    .errors(errors)
                    .config(config)
                    .build()

            jobExecutions.push(jobExecution)
        }

        log.debug("Scheduling job executions for applications :: count ${jobExecutions.size()}")

        // All executions go to the server in one batched mutation, not one call per app.
        JobAPIService.scheduleJobExecutions(jobExecutions, context)

        log.debug("Scheduled job executions for applications :: count ${jobExecutions.size()}")
    }
}
