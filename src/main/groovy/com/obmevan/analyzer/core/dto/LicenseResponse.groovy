/*
 * Carries a license check result: enabled modules, allowed and current project counts, and
 * validity flags.
 */
package com.obmevan.analyzer.core.dto

class LicenseResponse {
    List<String> modules
    int allowedProjects
    int currentProjects
    boolean allowToExceed = false
    boolean licenseValid = false
    /**
     * Starts true, so an unfilled response reports projects as exceeded.
     */
    boolean projectsExceeded = true

    @Override
    String toString() {
        return """Allowed Projects: $allowedProjects, Current Projects: $currentProjects,
                  Allow To Exceed: $allowToExceed, Is License Valid: $licenseValid,
                  Has Projects Exceeded: $projectsExceeded, Modules: $modules"""
    }
}
