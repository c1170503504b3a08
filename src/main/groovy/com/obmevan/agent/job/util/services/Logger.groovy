package com.obmevan.agent.job.util.services

/**
 * Logging contract for job code: a message with severity, status or exception.
 */
interface Logger {

    void log(String logData, String severity)
    void log(String logData, String severity, String status)
    void log(String logData, String severity, Exception exception)
}
