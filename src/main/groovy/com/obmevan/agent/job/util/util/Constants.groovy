/*
 * Shared static values for agent jobs: notification event ids and quality-gate-failure event ids
 * keyed by job kind, license module keys, a job type id and release version codes.
 */
package com.obmevan.agent.job.util.util

class Constants {
    static def NOTIFICATION_EVENT_IDS = ['falcon_scan': '1009', 'falcon_eye': '1001']
    static def DEFAULT_ORG_ID = 'clpblj8q50042y3023zn7epsp'
    static def QG_FAILED_NOTIFICATION_EVENT_IDS = ['falcon_scan': '1012', 'falcon_eye': '1011']
    static def LICENSE_MODULES = ['falcon_eye_mule', 'falcon_eye_api', 'falcon_eye_apimgr']
    static String ANYPOINT_ACCESS_MANAGEMENT_JOB_TYPE_ID = "1005"
    static String FALCON_COMPLIANCE_LICENSE_MODULE_KEY = "falcon_compliance"
    static String S3_BINARY_DOWNLOAD_PREFIX_URL = "https://artifacts.vendor.example/releases/com/vendor/agent"
    static def RELEASE_VERSION_DETAILS = ['INITIAL_RELEASE': 100, 'APPLICATION_SETTINGS':101]
    /**
     * This mutable map is shared by all code in the process and starts empty.
     */
    static Map WORKER_EXTERNAL_PROCESS = [:]
}
