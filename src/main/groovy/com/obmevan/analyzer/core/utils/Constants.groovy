/*
 * Shared string constants for platform types, license suffix and application keys, API paths and a
 * display separator.
 */
package com.obmevan.analyzer.core.utils

class Constants {
    /**
     * Declared with def, so these two fields are typed Object, not String.
     */
    public static final def ANALYZER_PLATFORM_TYPE_PAAS = "PAAS"
    public static final def ANALYZER_PLATFORM_TYPE_PREMISE = "PREMISE"

    public static final String ANALYZER_PAAS_LICENSE_SUFFIX =  ".analyzer-paas.example"
    /**
     * The value is a URL path starting with a slash.
     */
    public static final String IZ_LICENSE_SERVER_GET_PRIVILEGES_HOST = "/p/api/v2/license/privileges"
    public static final String IZ_LICENSE_SERVER_PAAS_APPLICATION_KEY = "iz_sonarqube_cloud"
    public static final String IZ_LICENSE_SERVER_PREMISE_APPLICATION_KEY = "iz_sonarqube_premise"

    /**
     * Spaces on both sides of the tilde are part of the separator.
     */
    public static final String IZ_QUALITY_PROFILE_DISPLAY_SEPARATOR = " ~   "
    public static final String SONARQUBE_SEARCH_PROJECTS = "/api/components/search_projects"
    public static final String FALCON_MODULE_KEY = "FALCON_MODULE"

}
