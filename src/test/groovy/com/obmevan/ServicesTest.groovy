package com.obmevan

import com.obmevan.agent.job.util.JobUtil
import com.obmevan.agent.job.util.client.GraphQLClient
import com.obmevan.agent.job.util.constants.JobStatus
import com.obmevan.agent.job.util.constants.NotificationSeverity
import com.obmevan.agent.job.util.constants.ScheduleType
import com.obmevan.agent.job.util.dto.Application
import com.obmevan.agent.job.util.dto.Job
import com.obmevan.agent.job.util.dto.JobExecution
import com.obmevan.agent.job.util.dto.JobType
import com.obmevan.agent.job.util.dto.Notification
import com.obmevan.agent.job.util.dto.Organization
import com.obmevan.agent.job.util.dto.TokenAuth
import com.obmevan.agent.job.util.services.AgentAPIService
import com.obmevan.agent.job.util.services.AgentService
import com.obmevan.agent.job.util.services.JobAPIService
import com.obmevan.agent.job.util.services.JobExecutionLogger
import com.obmevan.agent.job.util.services.LicenseAPIService
import com.obmevan.agent.job.util.services.NotificationAPIService
import com.obmevan.agent.job.util.services.OrganizationAPIService
import com.obmevan.falcon.scan.core.coverage.mule.MuleMunitCodeCoverage
import org.junit.jupiter.api.Test
import org.quartz.JobExecutionContext

import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import static org.junit.jupiter.api.Assertions.*

/** The agent service calls (com.obmevan.agent.job.util) round-tripping through the GraphQL stand-in, coverage and scheduling. */
class ServicesTest {
    @Test
    void jobsAreCreatedListedScheduledAndAllocatedToAWorker() {
        def context = StandIns.context()
        def job = JobAPIService.createJob(Job.builder().jobType(JobType.builder().id('1004').build()).status(JobStatus.Active)
                .scheduleType(ScheduleType.Cron).cron('0 0 * * * ?').application(Application.builder().id('app-jobs').build()).config([:]).build(), context)
        // Besides returning the jobs of type 1004, this call is expected to leave '1004_status'
        // set to 'started' in the context.
        def listed = JobAPIService.getJobs('1004', 0, Instant.now().plusSeconds(60).toString(), context)
        assertEquals(['1004', '0 0 * * * ?'], listed.data.find { it.id == job.id }.with { [it.jobType.id, it.cron] })
        assertEquals('started', context.get('1004_status'))
        assertEquals(job.id, JobAPIService.updateJobStatus(context, job.id, [status: 'Active']).id)

        // These steps depend on their order. An execution is created for app-jobs, allocation then
        // hands it to a worker, and only after that can worker-1 fetch it as Pending.
        JobAPIService.createJobExecution([[id: 'app-jobs', config: '{"branch":"main"}']], job, context)
        JobAPIService.allocateJobExecutions(context)
        def execution = JobAPIService.getJobExecutionByWorker('worker-1', context)[0]
        assertEquals([job.id, 'app-jobs', 'Pending', '1004'], [execution.jobId, execution.appId, execution.status, execution.job.jobType.id])
        // Logging with the Completed status is expected to end the execution, so worker-1 has
        // nothing left to fetch afterwards.
        new JobExecutionLogger(context, JobExecution.builder().id(execution.id).build()).log('stored', 'INFO', 'Completed')
        assertTrue(JobAPIService.getJobExecutionByWorker('worker-1', context).isEmpty())
    }

    @Test
    void organizationsAreOnboardedOnceAndAgentsReportHeartBeats() {
        def context = StandIns.context()
        def first = OrganizationAPIService.configureOrganizations([Organization.builder().extId('acme').name('Acme').build()], context)
        // The same extId sent twice must be onboarded once: the first answer marks the
        // organization new and the second finds it existing.
        def again = OrganizationAPIService.configureOrganizations([Organization.builder().extId('acme').name('Acme').build()], context)
        assertEquals([true, false], [first[0].isNew, again[0].isNew])
        assertEquals('acme', OrganizationAPIService.getOrganization(first[0].org.id, context).extId)
        def agent = AgentAPIService.updateAgentHeartBeat(context)
        assertEquals(['worker-1', 'worker-2'], agent.agentWorkers*.id)
        assertEquals('ajt-1', JobAPIService.updateAgentJobType(agent.agentJobTypes[0].id, true, 'RUNNING', context).id)
    }

    @Test
    void anAgentStartsWithItsEnabledWorkersThenLoadsItsDetails() {
        Map properties = ['app.agent.id': 'agent-1', 'app.agent.token': 'local-agent-secret', 'app.agent.service.url': StandIns.SERVICE_HOST]
        // initializeAgent reads the agent id, token and service URL from these system properties.
        // They are cleared in the finally block so they do not reach other tests.
        properties.each { k, v -> System.setProperty(k, v) }
        try {
            def context = AgentService.initializeAgent()
            // At start only worker-1 is listed while TOTAL_EXECUTORS is 2. initializeAgentDetails
            // then fills in the scheduler, both workers and the startup flag.
            assertEquals([['worker-1', '1']], context.agent.agentWorkers.collect { [it.id, it.workerNo] })
            assertEquals(2, context.getObject(AgentService.TOTAL_EXECUTORS))
            AgentService.initializeAgentDetails(context)
            assertEquals(['scheduler-1', ['worker-1', 'worker-2'], true], [context.agent.schedulerId, context.agent.agentWorkers*.id, context.getObject('startup')])
            // a failed request reaches the caller instead of ending the JVM
            assertThrows(Exception) { AgentAPIService.getAgentDetails(StandIns.context(serviceUrl: 'http://localhost:1/api/graphql')) }
        } finally {
            properties.keySet().each { System.clearProperty(it) }
        }
    }

    @Test
    void notificationsAreStoredAndTheLicenceIsRefused() {
        def context = StandIns.context()
        NotificationAPIService.createNotification(Notification.builder().severity(NotificationSeverity.ERROR).title('Quality gate failed').build(),
                'falcon_eye', '1011', 'shop-cluster', context)
        assertEquals('Quality gate failed', StandIns.rows('notifications') { it.identifier == 'shop-cluster' }[0].title)
        assertEquals([], LicenseAPIService.getLicenseModules(context))
        assertFalse(LicenseAPIService.isLicenseValid('falcon_scan_mule', context))
    }

    @Test
    void tokenAuthExchangesTheSecurityTokenOnceAndErrorsAreThrown() {
        def context = StandIns.context()
        context.isTokenAuth = true
        context.tokenAuth = TokenAuth.builder().securityToken('local-token').build()
        String token = GraphQLClient.getJWTToken(context)
        // The second call must return the same JWT, so the security token is exchanged once and
        // the result is reused.
        assertEquals(token, GraphQLClient.getJWTToken(context))
        def error = assertThrows(Exception) { GraphQLClient.executeRequest('{"query":"query { unknownField { id } }"}', context) }
        assertTrue(error.message.contains('Unknown field unknownField'))
    }

    @Test
    void munitCoverageIsPublishedPerFileFlowAndProject() {
        def context = StandIns.context(scanProfileId: 'sp-coverage')
        File project = StandIns.project([(MuleMunitCodeCoverage.MUNIT_REPORT_PATH): '''{"coverage": 66.666, "files": [
            {"name": "orders.xml", "coverage": 50.0, "flows": [{"name": "orders", "coverage": 50.0, "lines": [{"line": 4, "covered": true}]}]}]}'''])
        new MuleMunitCodeCoverage(context).parse(project)
        // One metric row per level is expected: file coverage on orders.xml, flow coverage on the
        // orders flow, and a line metric with no numeric value.
        assertEquals([['iz_code_coverage_mule', 'orders.xml', 50d], ['iz_method_coverage_mule', 'orders', 50d], ['iz_line_coverage_mule', 'orders', null]],
                StandIns.rows('scanMetrics') { it.scanProfileId == 'sp-coverage' }.collect { [it.metricId, it.target, it.numValue as Double] })
        // The report's overall 66.666 is stored rounded to two places, as 66.67.
        assertEquals(66.67d, StandIns.SERVICE.find('scanStats', 'sp-coverage').codeCoverage as Double)

        // With no report file, the parse still records 0 coverage and a zero aggregate metric
        // instead of leaving them out.
        new MuleMunitCodeCoverage(StandIns.context(scanProfileId: 'sp-no-report')).parse(StandIns.project([:]))
        assertEquals(0, StandIns.SERVICE.find('scanStats', 'sp-no-report').codeCoverage)
        assertEquals(0, StandIns.rows('scanAggMetrics') { it.scanProfileId == 'sp-no-report' }[0].numValue)
    }

    // The latch counts down once, so only the first run of RecordingJob is seen. Because it is
    // static, it is not reset if the test runs again in the same JVM.
    static CountDownLatch fired = new CountDownLatch(1)
    static String firedWith

    // Quartz builds the job itself from its class, so this is a static nested class with a
    // no-argument constructor that reports through static fields.
    static class RecordingJob implements org.quartz.Job {
        void execute(JobExecutionContext context) {
            firedWith = context.mergedJobDataMap.getString('appId')
            fired.countDown()
        }
    }

    @Test
    void jobUtilSchedulesACronJobThatRunsAtOnceWhenAsked() {
        // The cron expression's next firing lies far beyond the 10-second wait. The run observed
        // must therefore be the immediate one requested by the final true, carrying appId from the
        // job data map.
        def schedule = JobUtil.createJobSchedule('scan-orders', '0 0 0 1 1 ? 2099', [appId: 'orders'], RecordingJob, true)
        assertTrue(fired.await(10, TimeUnit.SECONDS))
        assertEquals('orders', firedWith)
        // the one-off trigger is removed by the scheduler after the run; deleting before then races it
        for (int i = 0; i < 100 && schedule.scheduler.getTriggersOfJob(schedule.jobDetail.key).size() > 1; i++) Thread.sleep(50)
        JobUtil.deleteScheduler(schedule)
        assertFalse(schedule.scheduler.checkExists(schedule.jobDetail.key))
    }
}
