/*
 * Provides shared constants for API scanning: file-type keys, accepted extensions and project
 * types, the includes file name, and global registries for built-in rules and metrics. The maps
 * are static and final but still mutable, so all users share the same contents.
 */
package com.obmevan.analyzer.core.scanner.api

import com.obmevan.analyzer.core.dto.Metric
import com.obmevan.analyzer.core.dto.Rule

import java.util.concurrent.locks.ReentrantLock

class ApiConstants {
    public static final Map<String, Rule> API_BUILT_IN_RULES = [:]
    public static final Map<String, Metric> API_METRICS = [:]
    public static final String RAML_KEY = "raml"
    public static final String SWAGGER_KEY = "swagger"
    public static final String YAML_KEY = "yaml"
    public static final List API_FILE_EXTENSION_TYPES = ["raml", "yaml", "json"]
    public static final List VALID_API_PROJECT_TYPES = ["raml", "swagger", "openapi"]
    public static final String API_INCLUDES_FILE_NAME = "analyzer-apis.json"
    /**
     * getWebApi holds this lock while parsing, so only one thread there parses a specification at
     * a time.
     */
    public static final ReentrantLock API_MUTEX = new ReentrantLock()
}
