/*
 * How a job is scheduled, sent by its name in Job.getAPIRequest.
 */
package com.obmevan.agent.job.util.constants

enum ScheduleType {
    Once, Cron
}
