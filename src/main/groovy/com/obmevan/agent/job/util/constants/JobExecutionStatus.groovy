/*
 * States of one job execution; executions start Pending and a logged exception marks them Failed.
 */
package com.obmevan.agent.job.util.constants

enum JobExecutionStatus {
    Pending, Running, Completed, Failed
}
