/*
 * Severity of a notification.
 */
package com.obmevan.agent.job.util.constants

enum NotificationSeverity {
    INFO, WARN, ERROR
}
