/*
 * Bundles the settings for one scan: project and scanner maps defaulting to null, plus path, class
 * loader, context, a per-instance empty shared-data map, and source defaulting to "scanner".
 */
package com.obmevan.analyzer.core.dto

import com.obmevan.agent.job.util.dto.Context

class ScanRequest {
     Map<String,String> projectSettings
     Map<String,String> scannerSettings

     Map sharedData = [:]
     String source = "scanner"
     File projectPath
     ClassLoader classLoader
     Context context
     boolean isTest
     String languageIdentifierScript

    public ScanRequest(Map<String,String> projectSettings = null, Map<String,String> scannerSettings = null){
        this.projectSettings = projectSettings
        this.scannerSettings = scannerSettings
    }

}
