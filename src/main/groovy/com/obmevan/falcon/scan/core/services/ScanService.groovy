/*
 * Turns analyzer findings into issue maps and posts them to the scan API in batches of fifty. Each
 * issue's target is made relative to a Mule source root. getMulePaths builds the root URIs once
 * per publish, and getRelativeMulePath picks the root whose folder name appears in the finding's
 * path.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.agent.job.util.services.ScanAPIService
import com.obmevan.analyzer.core.dto.Analysis
import com.obmevan.falcon.scan.core.dto.ScanContext

class ScanService {

    static def publishIssues(Analysis analysis, File projectDir, ScanContext scanContext) {
        def fileUris = getMulePaths(projectDir)
        def issues = []
        Integer batchSize = 50
        // All per-key result lists are merged into one stream. A null scanResults map publishes
        // nothing.
        analysis.scanResults?.values()?.flatten()?.each {
            def issue = [:]
            issue.put("ruleId", it.rule.ruleKey)
            issue.put("scanProfileId", scanContext.config.scanProfileId)
            issue.put("severityId", it.rule.severity)
            issue.put("categoryId", it.rule.ruleType)
            issue.put("status", "OPEN")
            issue.put("lineNo", it.lineNumber)
            issue.put("target", getRelativeMulePath(fileUris, it.filePath).toString())
            issues.add(issue)
            // Publish in batches and start a new batch
            if (issues.size() == batchSize) {
                ScanAPIService.publishIssues(issues, scanContext.getContext())
                issues = []
            }
        }
        // With 120 findings, two posts of 50 happen in the loop and this returns the result of the
        // final post of 20. With exactly 100 findings, or with none, the method returns null.
        if (!issues.isEmpty()) {
            return ScanAPIService.publishIssues(issues, scanContext.getContext())
        }

    }

    // Relativizes the file against the Mule source root it lies in, accepting either path separator
    static def getRelativeMulePath(fileUris, String filePath) {
        def fileUri = new File(filePath).toURI()
        // Folders are checked in this order, so a path under src/main/mule is relativized against
        // the Mule 4 root. For example, /proj/src/main/mule/flows/a.xml becomes flows/a.xml.
        if (fileUri.toString().contains("src/main/mule") || fileUri.toString().contains("src\\main\\mule")) {
            return fileUris.get("mule4Src").relativize(fileUri)
        } else if (fileUri.toString().contains("src/main/app") || fileUri.toString().contains("src\\main\\app")) {
            return fileUris.get("mule3Src").relativize(fileUri)
        } else if (fileUri.toString().contains("src/main/resources") || fileUri.toString().contains("src\\main\\resources")) {
            return fileUris.get("muleResources").relativize(fileUri)
        }
        // A path under none of the three folders is made relative to the project root.
        return fileUris.get("projectRoot").relativize(fileUri)
    }

    /**
     * The keys built here are the exact ones getRelativeMulePath looks up.
     */
    static def getMulePaths(File projectDir) {
        def fileUris = [:]
        fileUris.put("mule4Src", new File(projectDir, "src/main/mule").toURI())
        fileUris.put("mule3Src", new File(projectDir, "src/main/app").toURI())
        fileUris.put("muleResources", new File(projectDir, "src/main/resources").toURI())
        fileUris.put("projectRoot", projectDir.toURI())
        return fileUris
    }
}
