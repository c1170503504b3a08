/*
 * Runs each supported language's scanner over a project directory and publishes the issues it
 * finds. Runs under the scan module key are gated by license: the licensed module list is fetched
 * once into a field and checked again for each language. For each language that can be scanned,
 * the active rule profile is written into the shared scan context config before the scan runs.
 */
package com.obmevan.falcon.scan.core.scan

import com.obmevan.agent.job.util.services.CompatibleAPIsService
import com.obmevan.agent.job.util.services.LicenseAPIService
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.falcon.scan.core.dto.ExecutionResult
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.services.ScanService
import com.obmevan.falcon.scan.core.util.Constants

class DryRun {
    ScanContext scanContext

    DryRun(ScanContext scanContext) {
        this.scanContext = scanContext
    }

    /**
     * Filled only when the module key is the scan module key; otherwise it stays empty and the
     * per-language license check is skipped.
     */
    def licenseModules = []

    /**
     * Returns null when no licensed module name starts with "falcon_scan_". Otherwise it returns
     * an empty built result, however many languages were scanned.
     */
    ExecutionResult run(File projectDir) {
        def executionResult = ExecutionResult.builder().build()

        // A scan module run needs at least one licensed scan module
        if (scanContext.moduleKey == Constants.FALCON_SCAN_MODULE_KEY) {
            licenseModules = LicenseAPIService.getLicenseModules(scanContext.getContext())
            def scanModules = licenseModules.findAll { e -> e.startsWith("falcon_scan_") }
            if (scanModules.isEmpty()) {
                scanContext.logger.log("Invalid License. Contact support@vendor.example to get a valid license", "ERROR")
                return null
            }
        }

        for (Language language in Language.values()) {
            if ((scanContext.moduleKey == Constants.FALCON_SCAN_MODULE_KEY && !licenseModules.contains(language.licenseModule))) {
                scanContext.logger.log("No license available to scan " + language.name + " applications. Contact support@vendor.example to get a valid license", "DEBUG")
                continue
            }

            Scanner scanner = new Scanner(scanContext, projectDir, language)
            if (!scanner.canScan()) {
                continue
            }

            def activeProfile = CompatibleAPIsService.getActiveProfile(scanContext.getContext(), language.id)
            // Set before the profile id is checked, so the config keeps the latest fetched profile
            // even for a language that is then skipped.
            scanContext.config.activeProfiles = activeProfile
            if (!activeProfile.ruleProfileId) {
                scanContext.logger.log("No rule profile found for :" + language.name, "WARN")
                continue
            }
            scanContext.logger.log("Found active rule profile :" + activeProfile.ruleProfileId + ", for language :: " + language.name, "INFO")

            // Reached only when the language passed the license check (if one applies), the
            // scanner accepted the directory and a rule profile id exists.
            Analysis analysis = scanner.scan()
            ScanService.publishIssues(analysis, projectDir, scanContext)
        }
        return executionResult
    }

}
