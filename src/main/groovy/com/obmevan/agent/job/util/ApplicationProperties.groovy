/*
 * Loads application.properties from the classpath root once per instance and returns its values by
 * key, with null for unknown keys.
 */
package com.obmevan.agent.job.util

/**
 *  Read the application properties file
 *
 */
class ApplicationProperties {

    private final Properties properties = new Properties()

    ApplicationProperties() {
        getClass().classLoader.getResourceAsStream("application.properties").withCloseable { this.properties.load(it) }
    }

    String get(String keyName) {
        properties.getProperty(keyName)
    }

}
