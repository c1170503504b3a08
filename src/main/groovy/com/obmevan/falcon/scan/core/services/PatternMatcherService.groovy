/*
 * Decides whether a project may be scanned by checking its project key against include and exclude
 * name patterns from the scan context's scanSettings config. The patterns and key are turned into
 * two JSON documents and matched by PatternMatcher.matchPatternConfig, whose result is returned.
 */
package com.obmevan.falcon.scan.core.services

import com.obmevan.agent.job.util.util.PatternMatcher
import com.obmevan.falcon.scan.core.dto.ScanContext
import groovy.json.JsonSlurper

class PatternMatcherService {
    static boolean isProjectAllowed(ScanContext scanContext){

        try{
            def scanSettings = scanContext.config.get("scanSettings")
            if(scanSettings){
                String includePattern = scanSettings.PROJECT_NAME_INCLUDE_PATTERN
                String excludePattern = scanSettings.PROJECT_NAME_EXCLUDE_PATTERN
                // The patterns are spliced in unquoted, so each setting must already be JSON text
                // such as a quoted string or array; a null setting becomes the JSON literal null.
                String patternConfig = """
                    {
                      "config": {
                        "name": {
                          "includePattern": ${includePattern},
                          "excludePattern": ${excludePattern}
                        }
                      }
                    }
                """
                String applicationData = """
                    {
                        "name": ["${scanContext.projectKey}"]
                    }
                """
                return PatternMatcher.matchPatternConfig(new JsonSlurper().parseText(patternConfig), new JsonSlurper().parseText(applicationData))
            }

        }
        catch (Exception e){
            // turn on the scanner by default
            return true
        }
        // Reached only when scanSettings is missing or empty, so a project is then refused, while
        // any exception above lets it be scanned.
        return false
    }
}
