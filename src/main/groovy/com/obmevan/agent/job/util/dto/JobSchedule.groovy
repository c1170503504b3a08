/*
 * Holds a Quartz JobDetail together with a Scheduler in one object.
 */
package com.obmevan.agent.job.util.dto

import org.quartz.JobDetail
import org.quartz.Scheduler

class JobSchedule {
    JobDetail jobDetail
    Scheduler scheduler
}
