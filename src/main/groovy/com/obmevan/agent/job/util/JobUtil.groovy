/*
 * Builds and removes Quartz jobs on one scheduler, which is created and started by the first
 * schedule request and then shared by every later call. createJobSchedule copies the given data
 * into the job's data map and attaches either a cron trigger or a one-shot trigger five seconds
 * out. It returns the job detail together with the scheduler as a JobSchedule. deleteScheduler
 * takes that returned object and removes the job by its key. The class also builds a fallback
 * binary download URL from a software type and version.
 */
package com.obmevan.agent.job.util

import com.obmevan.agent.job.util.dto.JobSchedule
import com.obmevan.agent.job.util.util.Constants

import groovy.util.logging.Slf4j
import org.quartz.CronScheduleBuilder
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobDetail
import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.impl.StdSchedulerFactory

@Slf4j
class JobUtil {

    static final String TRIGGER_KEY = "-trigger"
    static final String GROUP_KEY = "-group"
    /**
     * Shared by all calls and null until createJobSchedule first runs, so deleteScheduler only
     * acts on schedules that method returned.
     */
    private static Scheduler SCHEDULER

    /**
     * Generate URL for software not having proper download URL
     *
     * @param type software type
     * @param version version of software
     * @param url software binary URL
     *
     * @return
     *      software download URL
     */
    static String formatBinaryDownloadURL(String type, String version, String url) {
        if (!url && !version) {
            return null
        }
        // For example, type app with version 1.2 and no URL gives prefix/app/1.2/app-1.2.jar.
        url
                ?: "${Constants.S3_BINARY_DOWNLOAD_PREFIX_URL}/${type}/${version}/${type}-${version}.jar"
    }

    /**
     * Schedule job by Schedule Builder
     *
     * @param key unique job identifier
     * @param cron cron representation
     * @param jobData job data
     * @param jobClass job execute class
     * @param triggerNow run the job immediately
     *
     * @return
     *      Job schedule details
     */
    static JobSchedule createJobSchedule(
            String key,
            String cron,
            Map jobData,
            Class<? extends Job> jobClass,
            boolean triggerNow = false) {

        if (!SCHEDULER) {
            SCHEDULER = new StdSchedulerFactory().getScheduler()
            SCHEDULER.start()
        }

        //job creation
        JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(key, "$key${GROUP_KEY}").build()
        JobDataMap jobDataMap = jobDetail.getJobDataMap()
        jobDataMap.putAll(jobData)

        Trigger trigger = null

        // Missed cron fires are skipped rather than replayed; without a cron, the job runs once,
        // five seconds after scheduling.
        if (cron) {
            //job trigger creation by cron
            trigger = TriggerBuilder.newTrigger()
                    .withIdentity("$key${TRIGGER_KEY}", "$key${GROUP_KEY}")
                    .withSchedule(CronScheduleBuilder.cronSchedule(cron)
                            .withMisfireHandlingInstructionDoNothing())
                    .build()
        }else{
            //job trigger creation by date
            trigger = TriggerBuilder.newTrigger()
                    .withIdentity("$key${TRIGGER_KEY}", "$key${GROUP_KEY}")
                    .startAt(Date.from(new Date().toInstant().plusSeconds(5)))
                    .forJob(key, "$key${GROUP_KEY}")
                    .build()
        }

        //schedule it
        SCHEDULER.scheduleJob(jobDetail, trigger)

        JobSchedule jobSchedule = new JobSchedule()
        jobSchedule.setJobDetail(jobDetail)
        jobSchedule.setScheduler(SCHEDULER)

        //a cron job can additionally be run once right away
        if (triggerNow && cron) jobSchedule.scheduler.triggerJob(jobSchedule.jobDetail.getKey())
        jobSchedule
    }

    /**
     * Delete an existing job
     *
     * @param jobSchedule job to be deleted
     */
    static deleteScheduler(JobSchedule jobSchedule) {
        // Returns null for a null schedule, otherwise the Quartz result of deleting the job by its
        // key.
        jobSchedule ? jobSchedule.scheduler.deleteJob(jobSchedule.jobDetail.getKey()) : null
    }



}
