/*
 * Carries the inputs for fixing one rule at one file and line; preview defaults to false.
 */
package com.obmevan.analyzer.core.dto

class FixRequest {
    String ruleKey
    String lineNumber
    String fileLocation
    String projectRootDirectory
    String projectType
    String projectVersion
    String logLocation
    String id
    Map<String,String> projectSettings
    Boolean preview = false
    Rule rule
    String fixDefinition
}
