/*
 * Implements Logger by forwarding messages to JobAPIService.updateLogs, keyed by the id of the job
 * execution given at construction and passing the shared Context on each call.
 */
package com.obmevan.agent.job.util.services

import com.obmevan.agent.job.util.constants.JobExecutionStatus
import com.obmevan.agent.job.util.dto.Context
import com.obmevan.agent.job.util.dto.JobExecution

import org.apache.commons.lang3.exception.ExceptionUtils

class JobExecutionLogger implements Logger {

    Context context
    JobExecution jobExecution

    JobExecutionLogger(Context context, JobExecution jobExecution) {
        this.context = context
        this.jobExecution = jobExecution
    }

    @Override
    void log(String message, String severity) {
        JobAPIService.updateLogs(jobExecution.id, message, context)
    }

    @Override
    void log(String message, String severity, String status) {
        JobAPIService.updateLogs(jobExecution.id, message, status, context)
    }

    @Override
    void log(String message, String severity, Exception e) {
        JobAPIService.updateLogs(jobExecution.id, message + '\n' + ExceptionUtils.getStackTrace(e), JobExecutionStatus.Failed.toString(), context)
    }
}
