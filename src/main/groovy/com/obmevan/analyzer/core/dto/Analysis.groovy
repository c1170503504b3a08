/*
 * Holds one project's analysis state: the version, type and directories, the coverage file, a
 * class loader, the parsed configuration and scan results grouped by key. A project counts as
 * valid only once its version is set.
 */
package com.obmevan.analyzer.core.dto

class Analysis {
    String projectVersion
    String projectType
    File srcDirectory
    File testDirectory
    File projectHandlerFile
    File projectDir //root directory of the project
    File srcResourcesDirectory
    File coverageReportFile
    String component
    ClassLoader classLoader // class loader for the current project
    Boolean isTest = false
    String languageIdentifierScript
    Map<String, List<ScanResult>> scanResults = [:]

    Map<String, Object> parsedConfiguration = [:] //parsed configuration attributes

    Boolean isValidProject(){
        return projectVersion != null
    }
}
