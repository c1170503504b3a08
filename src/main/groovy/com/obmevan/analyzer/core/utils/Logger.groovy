package com.obmevan.analyzer.core.utils

/**
 * Logger interface used by the analyzer.
 */
public interface Logger {

    /**
     * Logs a message
     * @param projectKey the project key
     * @param message the message to log
     */
    public void log(String projectKey, String message)

    /**
     * Logs a message for a source location
     * @param projectKey the project key
     * @param srcLocation the source location
     * @param message the message to log
     */
    public void log(String projectKey, String srcLocation, String message)

    /**
     * Logs an exception for a source location
     * @param projectKey the project key
     * @param srcLocation the source location
     * @param ex the exception to log
     */
    public void log(String projectKey, String srcLocation, Exception ex)
}
