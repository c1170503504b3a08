/*
 * Builds one application registration record from a scan context and the detected project
 * language, then submits it through the application API. configureApplications gets the record
 * from getApplicationRequest and sends it as a one-element list together with the context's
 * request context. getApplicationRequest also lower-cases the context's projectKey in place, so
 * code that reads the context after this call sees the lower-cased key.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.agent.job.util.dto.Application
import com.obmevan.agent.job.util.dto.ApplicationType
import com.obmevan.agent.job.util.services.ApplicationAPIService
import com.obmevan.falcon.scan.core.dto.ScanContext
import com.obmevan.falcon.scan.core.scan.Language

class ApplicationService {

    static def configureApplications(ScanContext scanContext, Language scanAppType) {
        def app = getApplicationRequest(scanContext, scanAppType)
        return ApplicationAPIService.configureApplications([app], scanContext.getContext())
    }

    static def getApplicationRequest(ScanContext scanContext, Language scanAppType) {
        // A null or otherwise falsy language aborts before any context field is touched.
        if (!scanAppType) throw new Exception("No Mule / API projects found  ")
        // The branch name takes precedence, and the pull request is used only when no branch is
        // set; one of them must be non-null for the lower-casing below to succeed.
        String branchPullReqName = scanContext.branchName ?: scanContext.pullRequest
        // This write changes the shared context, not a local copy.
        scanContext.projectKey = scanContext.projectKey.toLowerCase()
        branchPullReqName = branchPullReqName.toLowerCase()
        // For example, project key "MyProj" and branch "Feature/X" give name "feature/x", extId
        // "myproj-feature/x" and branchType "BRANCH".
        return Application.builder()
                .name(branchPullReqName)
                .extId(scanContext.projectKey + "-" + branchPullReqName)
                .forceScan(false)
                .moduleKey(scanAppType.licenseModule)
                .applicationType(ApplicationType.builder()
                        .id(scanAppType.appTypeId)
                        .build())
                .updatedDt(new Date().getTime())
                .branchType(scanContext.branchName ? "BRANCH" : "PULL_REQUEST")
                .mainAppName(scanContext.projectName ?: scanContext.projectKey)
                .appIdentifier(scanContext.projectKey)
                .lastScanId(scanContext.config.scanId)
                .build()
    }
}
