/*
 * Names and paths the WSO2 scanner uses to find a project's configuration, plus the rule map
 * passed to the rules evaluator.
 */
package com.obmevan.analyzer.core.scanner.wso2

import com.obmevan.analyzer.core.dto.Rule

class WSO2Constants {

    public static def final METADATA_FILE = "pom.xml"
    /**
     * The first file found with this name fixes the directory the two relative paths below resolve
     * from.
     */
    public static def final CONFIGS_SRC_DIR_IDENTIFIER = "artifact.xml"
    public static def final CONFIGS_SRC_DIR = "src/main/synapse-config"
    public static def final CONFIGS_RESOURCES_DIR = "src/main/resources"
    public static final Map<String, Rule> WSO2_BUILT_IN_RULES = [:]
}
