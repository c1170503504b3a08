/*
 * Helper for measuring whole seconds elapsed since a given date.
 */
package com.obmevan.agent.job.util

class DateUtil {

    static final int MILLI_SEC = 1000

    static final String DEFAULT_DATE = "2023-06-27T00:00:00.000Z"

    // seconds elapsed since the given date; a missing date yields MILLI_SEC
    static int getTimeDiff(Date date) {
        // A date 90,000 ms in the past gives 90.
        date ? (new Date().getTime() - date.getTime()) / MILLI_SEC : MILLI_SEC
    }
}
