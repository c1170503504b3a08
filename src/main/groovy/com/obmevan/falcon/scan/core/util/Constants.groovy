/*
 * Holds shared values for the scan module. Most are set in a static initializer that runs once,
 * when the class is first loaded. The notification maps are keyed by module key, so
 * NOTIFICATION_EVENT_IDS[FALCON_SCAN_MODULE_KEY] gives 1009, and the quality-gate-failure map
 * gives 1012 for the same key. The fields are static but not final, so other code can reassign
 * them.
 */
package com.obmevan.falcon.scan.core.util

class Constants {
    static String DEFAULT_BRANCH_NAME
    static String DEFAULT_ORG_ID
    static String FALCON_SCAN_MODULE_KEY
    /**
     * Unlike the other fields, this one is set at its declaration rather than in the static block.
     */
    static String FALCON_SCAN_SETTINGS_ID = "1064"
    static def NOTIFICATION_EVENT_IDS
    static def QG_FAILED_NOTIFICATION_EVENT_IDS
    static def INTERNAL_METRIC_KEYS

    static{
        FALCON_SCAN_MODULE_KEY = "falcon_scan"
        DEFAULT_ORG_ID = "clpblj8q50042y3023zn7epsp"
        DEFAULT_BRANCH_NAME = "master"
        NOTIFICATION_EVENT_IDS = [
                falcon_scan: "1009",
                falcon_eye: "1001"
        ]
        QG_FAILED_NOTIFICATION_EVENT_IDS = [
                falcon_scan: "1012",
                falcon_eye: "1011"
        ]
        // Twenty keys: a total, five severity counts and four type counts, then the same ten again
        // with an _api suffix.
        INTERNAL_METRIC_KEYS = [
                "iz_total_issues",
                "iz_minor_issues",
                "iz_info_issues",
                "iz_major_issues",
                "iz_blocker_issues",
                "iz_critical_issues",
                "iz_total_vulnerabilities",
                "iz_total_bugs",
                "iz_total_code_smells",
                "iz_total_security_hotspots",
                "iz_total_issues_api",
                "iz_minor_issues_api",
                "iz_info_issues_api",
                "iz_major_issues_api",
                "iz_blocker_issues_api",
                "iz_critical_issues_api",
                "iz_total_vulnerabilities_api",
                "iz_total_bugs_api",
                "iz_total_code_smells_api",
                "iz_total_security_hotspots_api"
        ]
    }
}
