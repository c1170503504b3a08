/*
 * Lifecycle states of a scheduled job, held by Job.status.
 */
package com.obmevan.agent.job.util.constants

enum JobStatus {
    Active, Inactive
}
