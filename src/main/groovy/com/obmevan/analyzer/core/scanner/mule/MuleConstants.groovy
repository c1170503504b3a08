/*
 * Fixed relative paths and keys that IZMuleScanner resolves against a project root to tell Mule
 * 4.x (checked first) from 3.x projects. It also holds the shared maps for built-in rules and
 * metrics.
 */
package com.obmevan.analyzer.core.scanner.mule

import com.obmevan.analyzer.core.dto.Metric
import com.obmevan.analyzer.core.dto.Rule

class MuleConstants {
    // metadata
    public static final def MULE_3X_METADATA_FILE       = "mule-project.xml"
    public static final def MULE_3X_SRC_DIR             = "src/main/app"
    /**
     * Both versions use the same test directory.
     */
    public static final def MULE_3X_TEST_DIR            = "src/test/munit"
    /**
     * Points to a JSON coverage report file, not a directory.
     */
    public static final def MULE_3X_COVERAGE_DIR        = "target/munit-reports/coverage-json/report.json"
    public static final def MULE_4X_METADATA_FILE       = "mule-artifact.json"
    public static final def MULE_4X_SRC_DIR             = "src/main/mule"
    public static final def MULE_4X_TEST_DIR            = "src/test/munit"
    public static final def MULE_4X_COVERAGE_DIR        = "target/site/munit/coverage/munit-coverage.json"
    public static final def YAML_KEY                    = "yaml"
    public static final def PROPERTIES_KEY              = "properties"
    /**
     * Becomes srcResourcesDirectory for either version.
     */
    public static final def MULE_SRC_RESOURCES_DIR      = "src"
    public static final def MULE_PROPERTY_TYPES         = [PROPERTIES_KEY, YAML_KEY]
    public static final def MULE_PROPERTY_EXTENSIONS    = [PROPERTIES_KEY, "props"]
    public static final def MULE_YAML_EXTENSIONS        = [YAML_KEY, "yml"]

    // rules and metrics
    public static final Map<String, Rule> MULE_BUILT_IN_RULES   = [:]
    /**
     * The final modifier fixes only the reference, so these maps start empty and stay mutable and
     * shared by every user of the class.
     */
    public static final Map<String, Metric> MULE_METRICS = [:]

}
